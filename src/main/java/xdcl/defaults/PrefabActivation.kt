package xdcl.defaults

import xdcl.eval.ActivationOrigin
import xdcl.eval.ComposedCell
import xdcl.eval.ContainerOrigin
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.UnionCell
import xdcl.eval.kindLabel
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
    // An empty table gets the shared inert resolver and never allocates a per-name merge cache.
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

/**
 * A [PrefabResolver] over a resolved [PrefabTable].
 * Lookups are presence reads; the per-prefab environment merge over the
 * activation's own environment is cached per name.
 */
internal class PrefabActivation(
    private val prefabs: PrefabTable,
    private val environment: DefaultsEnvironment,
    private val strata: Strata,
    private val authority: AuthorityOrder,
    private val invokingStratum: String,
) : PrefabResolver {

    /**
     * Holds only merges whose base is this activation's own environment. Under racing calls the
     * factory may run more than once for a name.
     */
    private val mergedByName = threadSafeMapOf<String, DefaultsEnvironment>()

    override fun topLevelNames(): List<String> =
        namesWhere { it is ResolvedTemplate }

    override fun valueNames(): List<String> =
        namesWhere { it is ResolvedRecord }

    override fun activationNames(): List<String> =
        namesWhere { it is ResolvedExtension }

    /**
     * Poisoned entries are not PrefabLayer, so they never appear in any name list; order follows
     * the table's entries map.
     */
    private fun namesWhere(predicate: (ExtensibleScope) -> Boolean): List<String> =
        prefabs.entries().values
            .filterIsInstance<PrefabLayer>()
            .filter { predicate(it.scope) }
            .map { it.name }

    /**
     * Always merges over this activation's own environment, so its results go through the cache.
     */
    fun resolveTopLevel(name: String): PrefabResolution? = when (val entry = prefabs.get(name)) {
        null -> null
        is PoisonedPrefab -> PrefabResolution.Poisoned(entry.contributors, entry.detail)
        is PrefabLayer -> when (val scope = entry.scope) {
            is ResolvedTemplate ->
                PrefabResolution.Found(scope, mergedFor(entry, environment), name)
            else -> PrefabResolution.WrongKind(scope.kindLabel, scope.qname.last)
        }
    }

    /**
     * Merges over the caller's environment; the result is cached only when that is the same
     * instance as this activation's environment.
     */
    override fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution? =
        when (val entry = prefabs.get(name)) {
            null -> null
            is PoisonedPrefab -> PrefabResolution.Poisoned(entry.contributors, entry.detail)
            is PrefabLayer -> when (val scope = entry.scope) {
                is ResolvedRecord ->
                    PrefabResolution.Found(scope, mergedFor(entry, current), name)
                else -> PrefabResolution.WrongKind(scope.kindLabel, scope.qname.last)
            }
        }

    override fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution? =
        when (val entry = prefabs.get(name)) {
            null -> null
            is PoisonedPrefab -> PrefabResolution.Poisoned(entry.contributors, entry.detail)
            is PrefabLayer -> when (val scope = entry.scope) {
                is ResolvedExtension ->
                    PrefabResolution.Found(scope, mergedFor(entry, current), name)
                else -> PrefabResolution.WrongKind(scope.kindLabel, scope.qname.last)
            }
        }

    /**
     * Accepts every scope kind, so this lookup never yields WrongKind, only Found, Poisoned or
     * null.
     */
    override fun resolveRuleHead(name: String): PrefabResolution? =
        resolvePositional(name, environment) { true }

    /** Shared positional resolution: a prefab whose scope is not accepted resolves to a wrong-kind result. */
    private inline fun resolvePositional(
        name: String,
        current: DefaultsEnvironment,
        acceptsScope: (ExtensibleScope) -> Boolean,
    ): PrefabResolution? = when (val entry = prefabs.get(name)) {
        null -> null
        is PoisonedPrefab -> PrefabResolution.Poisoned(entry.contributors, entry.detail)
        is PrefabLayer -> {
            val scope = entry.scope
            if (acceptsScope(scope))
                PrefabResolution.Found(scope, mergedFor(entry, current), name)
            else PrefabResolution.WrongKind(scope.kindLabel, scope.qname.last)
        }
    }

    /**
     * Identity comparison, not equals: an equal but distinct base is recomputed on every call. The
     * cache can be keyed by name alone because its base is fixed.
     */
    private fun mergedFor(layer: PrefabLayer, base: DefaultsEnvironment): DefaultsEnvironment =
        if (base === environment) mergedByName.getOrPut(layer.name) { mergedEnvironment(layer, base) }
        else mergedEnvironment(layer, base)

    /**
     * The active environment with [layer]'s environment overlaid. For every
     * scope the layer carries, the property cells of the two sides merge; on
     * an atomic clash the layer's cell wins unless the ambient cell's stratum
     * strictly outranks the invoking stratum.
     */
    private fun mergedEnvironment(layer: PrefabLayer, ambient: DefaultsEnvironment): DefaultsEnvironment {
        val layerEnv = layer.environment

        // Starts from every ambient scope. A scope the layer also carries is re-put and keeps its
        // ambient position; a layer-only scope is appended in layer order.
        val byScope = LinkedHashMap(ambient.entries())
        for (scope in layerEnv.entries().keys) {
            byScope[scope] = mergeProps(
                ambientProps = ambient.forScope(scope),
                layerProps = layerEnv.forScope(scope),
                prefabName = layer.name,
            )
        }

        // Extension activations, per carrier: the ambient carriers first, then
        // every carrier the layer activates, merged over the ambient side.
        val perTargetExtensions = LinkedHashMap<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>()
        val perTargetActivationOrigins = LinkedHashMap<ExtensibleScope, Map<ResolvedExtension, List<ActivationOrigin>>>()
        // Copies every ambient carrier first, so a carrier the layer does not activate keeps its
        // activations and origins unchanged; the next loop overwrites the carriers the layer
        // touches.
        for (carrier in ambient.extensionActivationCarriers()) {
            val ambientExts = ambient.activatedExtensionsFor(carrier)
            perTargetExtensions[carrier] = ambientExts
            perTargetActivationOrigins[carrier] = ambientExts.keys.associateWith { ext ->
                ambient.activationOriginsFor(carrier, ext)
            }
        }
        for (carrier in layerEnv.extensionActivationCarriers()) {
            val ambientExts = ambient.activatedExtensionsFor(carrier)
            val layerExts = layerEnv.activatedExtensionsFor(carrier)
            // Extension order is the ambient extensions first, then those only the layer
            // activates.
            val exts = LinkedHashSet<ResolvedExtension>().apply {
                addAll(ambientExts.keys); addAll(layerExts.keys)
            }
            perTargetExtensions[carrier] = exts.associateWith { ext ->
                mergeProps(ambientExts[ext] ?: emptyMap(), layerExts[ext] ?: emptyMap(), layer.name)
            }
            perTargetActivationOrigins[carrier] = exts.associateWith { ext ->
                // The merged activation's attachment loci: both sides' loci
                // (ambient-then-layer).
                val ambientOrigins = ambient.activationOriginsFor(carrier, ext)
                val layerOrigins = layerEnv.activationOriginsFor(carrier, ext)
                // Either side's list is reused as is when the other is empty. Otherwise both are
                // concatenated, ambient first, and duplicates are kept.
                when {
                    layerOrigins.isEmpty() -> ambientOrigins
                    ambientOrigins.isEmpty() -> layerOrigins
                    else -> ambientOrigins + layerOrigins
                }
            }
        }

        return DefaultsEnvironment.of(
            byScope,
            emptyList(),
            emptyList(),
            perTargetExtensions,
            perTargetActivationOrigins,
        )
    }

    /** Union the per-name cells of two property maps, merging clashes cell by cell. */
    private fun mergeProps(
        ambientProps: Map<String, DefaultsCell>,
        layerProps: Map<String, DefaultsCell>,
        prefabName: String,
    ): Map<String, DefaultsCell> {
        // Returns the ambient map itself, so a scope the layer carries without properties keeps
        // the ambient cells unstamped.
        if (layerProps.isEmpty()) return ambientProps
        val names = LinkedHashSet<String>().apply { addAll(ambientProps.keys); addAll(layerProps.keys) }
        val merged = LinkedHashMap<String, DefaultsCell>(names.size)
        for (name in names) {
            // mergeCell returns null only when both sides are absent. Names come from the union of
            // the key sets and values are non-null, so that case cannot occur.
            mergeCell(ambientProps[name], layerProps[name], prefabName)?.let { merged[name] = it }
        }
        return merged
    }

    private fun mergeCell(ambient: DefaultsCell?, layer: DefaultsCell?, prefabName: String): DefaultsCell? {
        // Only cells coming from the layer are stamped with the prefab name; an ambient-only cell
        // passes through untouched.
        if (ambient == null) return if (layer != null) layer.stampPrefab(prefabName) else null
        if (layer == null) return ambient

        // Container vs container: re-run the container composer over the
        // contributing points of both sides.
        if (ambient is ListComposedCell && layer is ListComposedCell) {
            return refoldList(ambient, layer, prefabName)
        }
        if (ambient is MapComposedCell && layer is MapComposedCell) {
            return refoldMap(ambient, layer, prefabName)
        }
        // A container cell facing another kind is an internal invariant violation.
        check(ambient !is ComposedCell && layer !is ComposedCell) {
            "mixed container cell kinds at one property (list vs. map) should be impossible by construction"
        }

        // Atomic clash: the layer's cell wins unless the ambient stratum
        // strictly outranks the invoking stratum; an ambient cell without a
        // stratum label or with an unranked stratum never wins.
        val ambientStratum = ambient.stratumLabelOrNull() ?: return layer.stampPrefab(prefabName)
        // A missing precedence on either side makes the layer win. For example, ambient 3 against
        // invoking 2 keeps the ambient cell, while ambient 2 against invoking 2 takes the layer,
        // since only a strict outrank keeps ambient. A kept ambient cell is not stamped, and a
        // poisoned ambient cell can survive this way.
        val ambientPrecedence = strata.precedenceOrNull(StratumId(ambientStratum))
        val invokingPrecedence = strata.precedenceOrNull(StratumId(invokingStratum))
        return if (ambientPrecedence != null && invokingPrecedence != null
            && ambientPrecedence > invokingPrecedence
        ) ambient else layer.stampPrefab(prefabName)
    }

    /**
     * Re-run the container composer over both sides' contributing points: the
     * ambient side's points at their own stratum and rank, the prefab layer's
     * points at the invoking stratum with rank -1. Layer origins are then
     * restored by descriptor.
     */
    private fun refoldList(
        ambient: ListComposedCell,
        layer: ListComposedCell,
        prefabName: String,
    ): ListComposedCell {
        // Ambient points keep the stratum and rank recorded in their own origins.
        val ambientPoints = ambient.origins.indices.map { i ->
            pointFrom(ambient.origins[i], ambient.descriptors[i])
        }
        // Every layer point gets the invoking stratum and the prefab-activation rank, regardless
        // of the stratum its origin recorded.
        val layerPoints = layer.origins.indices.map { i ->
            // Layer points take the invoking stratum and the synthetic -1 rank.
            pointFrom(layer.origins[i], layer.descriptors[i], invokingRank = true)
        }
        // Key the carried origins by descriptor identity rather than by
        // position in the composer output.
        val layerOriginByDescriptor = identityMap(
            layerPoints.indices.map { i -> layerPoints[i].descriptor to layer.origins[i] },
        )
        // The composer receives the ambient points first, followed by the layer points.
        val cell = ContainerCellComposer.resolveList(ambientPoints + layerPoints, strata, authority)
        val origins = restoreLayerOrigins(cell.origins, cell.descriptors, layerOriginByDescriptor, prefabName)
        return cell.copy(origins = origins)
    }

    /** Map analog of [refoldList]. */
    private fun refoldMap(
        ambient: MapComposedCell,
        layer: MapComposedCell,
        prefabName: String,
    ): MapComposedCell {
        val ambientPoints = ambient.origins.indices.map { i ->
            pointFrom(ambient.origins[i], ambient.descriptors[i])
        }
        val layerPoints = layer.origins.indices.map { i ->
            // Layer points take the invoking stratum and the synthetic -1 rank.
            pointFrom(layer.origins[i], layer.descriptors[i], invokingRank = true)
        }
        val layerOriginByDescriptor = identityMap(
            layerPoints.indices.map { i -> layerPoints[i].descriptor to layer.origins[i] },
        )
        val cell = ContainerCellComposer.resolveMap(ambientPoints + layerPoints, strata, authority)
        val origins = restoreLayerOrigins(cell.origins, cell.descriptors, layerOriginByDescriptor, prefabName)
        return cell.copy(origins = origins)
    }

    /**
     * For each resolved element, the layer origin it carried into the prefab
     * merge, matched by descriptor identity and stamped with [prefabName] if
     * it names no prefab yet; elements without a layer origin keep their own.
     */
    private fun <D> restoreLayerOrigins(
        origins: List<ContainerOrigin>,
        descriptors: List<D>,
        layerOriginByDescriptor: Map<D, ContainerOrigin>,
        prefabName: String,
    ): List<ContainerOrigin> =
        origins.indices.map { i ->
            val layerOrigin = layerOriginByDescriptor[descriptors[i]]
                ?: return@map origins[i]
            // An origin that already names a prefab keeps it, so the attribution from an earlier
            // prefab is not overwritten by this one.
            if (layerOrigin.prefab == null) layerOrigin.copy(prefab = prefabName) else layerOrigin
        }

    /** Reference-identity map keyed by descriptor. */
    private fun <D> identityMap(pairs: List<Pair<D, ContainerOrigin>>): Map<D, ContainerOrigin> {
        // The pair count is only a capacity hint. If the same descriptor instance appears twice,
        // the later pair wins.
        val map = identityMapOf<D, ContainerOrigin>(pairs.size)
        for ((k, v) in pairs) map[k] = v
        return map
    }

    /**
     * With invokingRank set, the origin's own stratum and rank are ignored; every other field is
     * copied from the origin.
     */
    private fun <D> pointFrom(
        origin: ContainerOrigin,
        descriptor: D,
        invokingRank: Boolean = false,
    ): ContainerCellComposer.ContainerPoint<D> =
        ContainerCellComposer.ContainerPoint(
            stratum = if (invokingRank) StratumId(invokingStratum) else StratumId(origin.stratum),
            contributor = ContributorId(origin.contributorId),
            rank = if (invokingRank) DefaultsEntryResolver.RANK_PREFAB_ACTIVATION else origin.rank,
            descriptor = descriptor,
            documentName = origin.documentName,
            loc = origin.loc,
            endLoc = origin.endLoc,
            keyLabel = origin.label,
            scope = origin.scope,
        )

    /**
     * mergeCell has already routed or rejected container cells before calling this, so the
     * composed arm is not reached from there; it keeps the when exhaustive.
     */
    private fun DefaultsCell.stratumLabelOrNull(): String? = when (this) {
        is ResolvedDefault -> stratum
        is PoisonedCell -> stratum
        is RecordPresenceCell -> stratum
        is UnionCell -> stratum
        is ListComposedCell, is MapComposedCell -> null
    }
}
