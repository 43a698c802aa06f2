package xdcl.defaults

import xdcl.eval.PoisonContributor

/**
 * A prefab name whose definitions conflict, carrying the conflicting
 * [contributors] and a [detail] describing the conflict.
 */

class PoisonedPrefab(
    override val name: String,
    val contributors: List<PoisonContributor>,
    val detail: String,
    override val shadowedBy: String? = null,
) : PrefabEntry
