package xdcl.defaults

import xdcl.eval.DefaultsEnvironment
import xdcl.eval.ExtensibleScope

// An evaluated source-level prefab declaration entry: a derived (composed)
// prefab layer. Its [scope] carries the evaluated entries of the layer, and
// [environment] resolves the layer's raw terms.
//
// [loc] and [endLoc] are the document span of the layer's prefab declaration and
// [documentName] its source document, so failures can be reported at the
// declaration span rather than at a single point. [stratum] records the
// stratum of the layer. [shadowedBy] names the entry that shadows this one, if
// any.
class PrefabLayer(
    override val name: String,
    val scope: ExtensibleScope,
    val environment: DefaultsEnvironment,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    override val shadowedBy: String? = null,
    val doc: String? = null,
    // The layered contributions the entry's scope composes, recorded as
    // stratum -> owning contributor document.
    internal val contributingStrata: Map<StratumId, String> = emptyMap(),
    // The evaluated scope of each contributing stratum.
    internal val flooredScopes: Map<StratumId, ExtensibleScope> = emptyMap(),
) : PrefabEntry
