package xdcl.defaults

import xdcl.data.ast.NamedBlock
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveDefaultsEntry

/**
 * The resolved defaults [environment], the [EffectiveDefaultsEntry] of every
 * named block in [effectiveByRule], and the [prefabs] table.
 */

class EnvironmentResult(
    val environment: DefaultsEnvironment,
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry>,
    val prefabs: PrefabTable = PrefabTable.EMPTY,
)
