package xdcl.defaults

import xdcl.data.ast.NamedBlock

/**
 * One defaults rule-block list content, tagged with its position in the composition lattice and
 * the source document it came from. `rules` is the raw rule list in `defaultRules` list order.
 */
class Contribution(
    val stratum: StratumId,
    val contributor: ContributorId,
    val documentName: String,
    val rules: List<NamedBlock>,
    val prefabRules: List<NamedRule> = emptyList(),
)
