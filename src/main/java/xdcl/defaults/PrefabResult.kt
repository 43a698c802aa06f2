package xdcl.defaults

import xdcl.data.ast.NamedBlock
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EvalError
import xdcl.eval.RegistryWarning

// The product of evaluating one prefab-object list. [table] is what
// composition/interpretation resolves against. [errors] and [warnings] are
// handed back to the caller.
class PrefabResult(
    val table: PrefabTable,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
    // Each layered rule's effective per-key contributions.
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry> = emptyMap(),
)
