package xdcl.defaults

import xdcl.eval.ContainerOrigin
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolver
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.UnionCell
import xdcl.eval.noPrefabs

/**
 * Builds the [PrefabResolver] for prefab activation from the stratum
 * [invokingStratum]. An empty table yields the inert [noPrefabs].
 */

fun DefaultsResolution.prefabResolver(invokingStratum: String): PrefabResolver =
    prefabResolverFor(prefabs, environment, strata, authority, invokingStratum)

fun prefabResolverFor(
    prefabs: PrefabTable,
    environment: DefaultsEnvironment,
    strata: Strata,
    authority: AuthorityOrder,
    invokingStratum: String,
): PrefabResolver {
    if (prefabs.isEmpty()) return noPrefabs
    return PrefabActivation(prefabs, environment, strata, authority, invokingStratum)
}

/**
 * Records [name] as the prefab of this cell, or of each origin of a composed
 * cell; a cell or origin that already carries a prefab keeps it, and a
 * poisoned cell is returned unchanged.
 */
fun DefaultsCell.stampPrefab(name: String): DefaultsCell = when (this) {
    is ResolvedDefault ->
        if (prefab == null) copy(prefab = name) else this
    is ListComposedCell ->
        copy(origins = origins.map { if (it.prefab == null) it.copy(prefab = name) else it })
    is MapComposedCell ->
        copy(origins = origins.map { if (it.prefab == null) it.copy(prefab = name) else it })
    is RecordPresenceCell ->
        if (prefab == null) copy(prefab = name) else this
    is UnionCell ->
        if (prefab == null) copy(prefab = name) else this
    is PoisonedCell -> this
}
