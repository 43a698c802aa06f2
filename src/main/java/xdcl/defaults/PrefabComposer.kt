package xdcl.defaults

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.PoisonContributor
import xdcl.eval.RegistryWarning
import xdcl.eval.SchemaRegistry
import xdcl.eval.relatedLocations
import xdcl.eval.scopeLabel

/**
 * Composes the prefab rules drawn from every contribution into a finished
 * [PrefabTable].
 *
 * Prefabs are discovered by name, folded in reference-graph order, and each
 * prefab's head is resolved against the prefabs already folded. The winning
 * providers are chosen by stratum precedence and authority; their bodies are
 * merged through a nested [DefaultsEngine] run. Reference cycles, conflicting
 * heads and references to poisoned prefabs poison the entry.
 */
object PrefabComposer {
    private val PREFAB_KEY_PATTERN = Regex("^[a-zA-Z_][a-zA-Z0-9_-]*$")

    /** One prefab rule seen across the contributions. */
    private class Point(
        val stratum: StratumId,
        val contributor: ContributorId,
        val documentName: String,
        val keyLoc: Int,
        val keyEndLoc: Int,
        val rule: NamedBlock,
        val doc: String?
    )

    /** A point whose prefab head resolved. */
    private class Candidate(val point: Point, val head: DefaultsEntryResolver.HeadResolution) {
        /** The first scope of the head's fan-out. */
        val scope get() = head.fanOut.first()
    }

    /**
     * Compose the prefab table.
     *
     * @param contributions one entry per contributing document, in any order
     *   ([ReferenceGraph] orders the fold; the table is re-emitted in
     *   discovery order).
     * @param strata the stratum precedence.
     * @param authority the contributor authority order.
     * @param registry the schema registry heads are resolved against.
     */
    fun compose(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry
    ): PrefabResult {
        // 1. Discover by name, in contribution order.
        val byName = LinkedHashMap<String, MutableList<Point>>()
        for (c in contributions) for (nr in c.prefabRules) {
            byName.getOrPut(nr.name) { ArrayList() }.add(
                Point(c.stratum, c.contributor, c.documentName, nr.keyLoc, nr.keyEndLoc, nr.rule, nr.doc)
            )
        }
        if (byName.isEmpty()) {
            return PrefabResult(PrefabTable.EMPTY, emptyList(), emptyList())
        }

        val errors = mutableListOf<EvalError>()
        val warnings = mutableListOf<RegistryWarning>()
        val entries = LinkedHashMap<String, PrefabEntry>()
        val effectiveByRule = identityMapOf<NamedBlock, EffectiveDefaultsEntry>()
        // Resolves defaults entries against the schema with no prefab table yet.
        val headResolver = DefaultsEntryResolver(registry)
        val tableNames = byName.keys

        // 2. Order the fold by the prefab reference graph.
        val sitesByPoint = HashMap<Point, List<PrefabReferenceSite>>()
        // Also fills sitesByPoint as a side effect; the interposition check reads it later. Edges
        // for a name are the union over all its definitions.
        val edges: Map<String, Set<String>> = byName.mapValues { (_, points) ->
            buildSet {
                for (p in points) {
                    // Names shadowed by a concrete schema match add no edge, so they never order
                    // the fold or form cycles.
                    val sites = referenceSites(p.rule, tableNames, headResolver)
                    sitesByPoint[p] = sites
                    for (s in sites) add(s.name)
                }
            }
        }
        val graph = ReferenceGraph.analyze(tableNames, edges)
        val cycleWarned = HashSet<String>()

        for (name in graph.order) {
            val points = byName.getValue(name)

            // A name that isn't an invocable identifier can't be invoked or
            // referenced: report an error per definition and skip it.
            if (!PREFAB_KEY_PATTERN.matches(name)) {
                for (p in points) errors += EvalError(
                    p.keyLoc,
                    p.documentName,
                    "prefab name '$name' is not an invocable identifier",
                    p.keyEndLoc
                )
                continue
            }

            // A shadowed prefab is still composed; the shadow is only warned about and recorded on
            // the entry.
            val shadow = headResolver.firstConcreteMatchLabel(name)
            if (shadow != null) {
                val first = points.first()
                warnings += RegistryWarning(
                    first.keyLoc,
                    first.documentName,
                    "prefab '$name' is shadowed by $shadow and can never be invoked or referenced",
                    first.keyEndLoc
                )
            }

            // A reference cycle poisons every prefab in it.
            if (name in graph.cyclic) {
                val members = graph.sccOf.getValue(name)
                val chain = witnessCycle(members, edges)
                val detail = "prefab reference cycle: ${chain.joinToString(" → ")}"
                // Sorted by member name for stable output. Each member is represented by its first
                // definition.
                val contributors = members.sorted().map { m ->
                    val p = byName.getValue(m).first()
                    PoisonContributor(m, p.documentName, p.keyLoc, p.keyEndLoc)
                }
                entries[name] = PoisonedPrefab(name, contributors, detail, shadow)
                // One warning per cycle; poison stays per prefab.
                val sccKey = members.min()
                if (cycleWarned.add(sccKey)) {
                    val anchor = byName.getValue(sccKey).first()
                    warnings += RegistryWarning(
                        anchor.keyLoc,
                        anchor.documentName,
                        detail,
                        anchor.keyEndLoc,
                        "W-DEFAULT-CONFLICT",
                        relatedLocations(contributors)
                    )
                }
                continue
            }

            // Resolve heads against the prefabs folded so far.
            val referenceResolver = prefabResolverFor(
                PrefabTable.of(entries),
                DefaultsEnvironment.EMPTY,
                strata,
                authority,
                invokingStratum = "compose"
            )
            val nameHeadResolver = DefaultsEntryResolver(registry, prefabResolver = referenceResolver)

            val candidates = ArrayList<Candidate>(points.size)
            for (p in points) {
                // A head that fails to resolve records its errors and drops that definition.
                val resolution = nameHeadResolver.resolvePrefabHead(p.documentName, p.rule.head, errors) ?: continue
                candidates += Candidate(p, resolution)
            }
            if (candidates.isEmpty()) {
                // Every head failed and its errors are already recorded. The name gets an entry
                // only if a referenced prefab is poisoned; otherwise it is left out of the table.
                propagatePoison(entries, edges, byName, name, shadow)
                continue
            }

            val antichain = antichain(candidates, strata, authority)
            val distinctHeads = antichain.map { it.scope }.distinct()
            if (distinctHeads.size > 1) {
                entries[name] = wholePoison(name, antichain, warnings, shadow)
                continue
            }

            // 3. Merge the candidates with the winning head that no
            //    differently-headed candidate dominates.
            val winningScope = distinctHeads.first()
            // Keeps every winning-head candidate that no differently-headed candidate outranks.
            // For example, a lower-stratum rule with the winning head is merged, but one sitting
            // below a higher differently-headed rule is dropped.
            val mergeable = candidates.filter { p ->
                p.scope == winningScope &&
                    candidates.none { q -> q.scope != winningScope && dominates(q, p, strata, authority) }
            }
            // Fold the mergeable rules as synthetic contributions, one per
            // (stratum, contributor, document).
            val batched = mergeable.groupBy { Triple(it.point.stratum, it.point.contributor, it.point.documentName) }
            // groupBy keeps first-seen key order, so the synthetic contributions follow discovery
            // order.
            val syntheticContributions = batched.map { (key, cs) ->
                Contribution(
                    key.first,
                    key.second,
                    key.third,
                    cs.map { it.point.rule }
                )
            }
            // The nested run resolves against the prefabs folded so far; its
            // diagnostics are kept.
            val nested = DefaultsEngine(registry, strata, authority, referenceResolver)
                .run(syntheticContributions)
            errors += nested.environment.errors
            warnings += nested.environment.warnings
            effectiveByRule.putAll(nested.effectiveByRule)

            // A poisoned referenced prefab poisons this one too; no
            // W-DEFAULT-CONFLICT is raised for it.
            if (propagatePoison(entries, edges, byName, name, shadow)) continue

            // All antichain members share the winning head here. The first one, from the strongest
            // stratum, supplies location, stratum and doc.
            val definition = antichain.first() // supplies provenance and doc
            val contributingStrata = LinkedHashMap<StratumId, String>()
            // First document per stratum, in discovery order among the merged rules.
            for (m in mergeable) contributingStrata.getOrPut(m.point.stratum) { m.point.documentName }
            // First differing head per stratum, for the head-flip clause.
            val flooredScopes = LinkedHashMap<StratumId, ExtensibleScope>()
            // Only heads other than the winner are recorded, one per stratum; the first seen wins.
            for (c in candidates) if (c.scope != winningScope) flooredScopes.getOrPut(c.point.stratum) { c.scope }
            entries[name] = PrefabLayer(
                name = name,
                scope = winningScope,
                environment = nested.environment,
                documentName = definition.point.documentName,
                loc = definition.point.keyLoc,
                endLoc = definition.point.keyEndLoc,
                stratum = definition.point.stratum.label,
                shadowedBy = shadow,
                doc = definition.point.doc,
                contributingStrata = contributingStrata,
                flooredScopes = flooredScopes
            )

            // Interposition: warn when a referenced prefab is redefined by a
            // stratum above this contribution's, once per referenced name per
            // contribution, citing the highest such stratum.
            if (edges.getValue(name).isNotEmpty()) for (p in mergeable) {
                val sites = sitesByPoint[p.point] ?: continue
                if (sites.isEmpty()) continue
                val ownPrecedence = strata.precedence(p.point.stratum)
                val warnedForPoint = HashSet<String>()
                // One warning per referenced name per contribution, even if it is referenced at
                // several sites.
                for (site in sites) if (warnedForPoint.add(site.name)) {
                    // Poisoned or absent references raise no interposition warning.
                    val refLayer = entries[site.name] as? PrefabLayer ?: continue
                    val higher = refLayer.contributingStrata.entries
                        .filter { strata.precedence(it.key) > ownPrecedence }
                    val interposing = higher.maxByOrNull { strata.precedence(it.key) } ?: continue
                    warnings += RegistryWarning(
                        site.loc,
                        p.point.documentName,
                        "prefab '$name' references '${site.name}', which a higher " +
                            "'${interposing.key.label}' stratum contribution (${interposing.value}) " +
                            "redefines${headFlipClause(refLayer, ownPrecedence, strata)}",
                        site.endLoc,
                        "W-PREFAB-INTERPOSITION"
                    )
                }
            }
        }

        // Re-emit in discovery order.
        val ordered = LinkedHashMap<String, PrefabEntry>(entries.size)
        // Names with no entry, such as invalid identifiers or all-failed heads, are omitted.
        for (name in byName.keys) entries[name]?.let { ordered[name] = it }
        return PrefabResult(PrefabTable.of(ordered), errors, warnings, effectiveByRule)
    }

    /**
     * The "head-flip" clause of an interposition warning: names the head of
     * the highest floored scope at or below the contribution's stratum and
     * the referenced prefab's winning head, e.g.
     * `, redefining its head from Entity to Terrain`. Empty when no such
     * floored scope exists.
     */
    private fun headFlipClause(refLayer: PrefabLayer, ownPrecedence: Int, strata: Strata): String {
        // Only floored heads at or below the referencing contribution's stratum count. A higher
        // stratum's differing head did not flip what this contribution saw.
        val floored = refLayer.flooredScopes.entries
            .filter { strata.precedence(it.key) <= ownPrecedence }
            .maxByOrNull { strata.precedence(it.key) } ?: return ""
        return ", redefining its head from ${floored.value.scopeLabel} to ${refLayer.scope.scopeLabel}"
    }

    /**
     * Poison [name] when any prefab it references is poisoned, returning
     * whether it did.
     */
    private fun propagatePoison(
        entries: MutableMap<String, PrefabEntry>,
        edges: Map<String, Set<String>>,
        byName: Map<String, List<Point>>,
        name: String,
        shadow: String?
    ): Boolean {
        // Sorted, so the poisoned reference named in the detail does not depend on set order.
        val (refName, refPoison) = edges.getValue(name).sorted()
            .firstNotNullOfOrNull { r -> (entries[r] as? PoisonedPrefab)?.let { r to it } }
            ?: return false
        val first = byName.getValue(name).first()
        entries[name] = PoisonedPrefab(
            name,
            listOf(PoisonContributor(name, first.documentName, first.keyLoc, first.keyEndLoc)),
            "references poisoned prefab '$refName' (via ${refPoison.detail})",
            shadow
        )
        return true
    }

    /** The whole intra-layer antichain is poisoned; contributors are the conflicting definitions. */
    private fun wholePoison(
        name: String,
        antichain: List<Candidate>,
        warnings: MutableList<RegistryWarning>,
        shadow: String?
    ): PoisonedPrefab {
        // Labels use contributor ids when the conflict spans contributors, and document names when
        // it is within one contributor.
        val crossContributor = antichain.distinctBy { it.point.contributor }.size > 1
        val detail = if (crossContributor) "incomparable — neither depends on the other"
        else "defined at the same specificity"
        val contributors = antichain.map { c ->
            val who = if (crossContributor) c.point.contributor.id else c.point.documentName
            PoisonContributor(
                "$who = ${c.scope.scopeLabel}",
                c.point.documentName,
                c.point.keyLoc,
                c.point.keyEndLoc
            )
        }
        // Indexing [1] is in bounds: this is only called when the antichain has more than one
        // distinct head, so it holds at least two candidates.
        val anchor = antichain[1] // anchored at the second conflicting definition
        warnings += RegistryWarning(
            anchor.point.keyLoc,
            anchor.point.documentName,
            "conflicting prefab '$name': ${contributors.joinToString(" and ") { it.label }} ($detail)",
            anchor.point.keyEndLoc,
            "W-DEFAULT-CONFLICT",
            relatedLocations(contributors)
        )
        return PoisonedPrefab(name, contributors, detail, shadow)
    }

    /**
     * The candidates of the strongest stratum, narrowed to the contributors
     * that no other contributor there ranks above.
     */
    private fun antichain(cands: List<Candidate>, strata: Strata, authority: AuthorityOrder): List<Candidate> {
        // Throws on an empty list; the only caller passes a non-empty candidate list.
        val topPrec = cands.maxOf { strata.precedence(it.point.stratum) }
        val top = cands.filter { strata.precedence(it.point.stratum) == topPrec }
        val perContributor = top.groupBy { it.point.contributor }
        // Contributors the authority order cannot compare are both kept, which is what lets the
        // antichain hold conflicting heads.
        val kept = perContributor.keys.filter { c ->
            perContributor.keys.none { d -> d != c && authority.compare(d, c) == Authority.ABOVE }
        }
        return kept.flatMap { perContributor.getValue(it) }
    }

    /** `true` if [q] outranks [p]: higher stratum precedence, or the same stratum and higher authority. */
    private fun dominates(q: Candidate, p: Candidate, strata: Strata, authority: AuthorityOrder): Boolean {
        val sq = strata.precedence(q.point.stratum)
        val sp = strata.precedence(p.point.stratum)
        return when {
            // Stratum precedence decides first. Authority only breaks ties within one stratum.
            sq != sp -> sq > sp
            else -> authority.compare(q.point.contributor, p.point.contributor) == Authority.ABOVE
        }
    }

    /**
     * The sites in [rule] that name a prefab in [tableNames] not shadowed by
     * a concrete schema match: the simple names of the rule and of nested
     * named blocks, and property names, at any depth.
     */
    internal fun referenceSites(
        rule: NamedBlock,
        tableNames: Set<String>,
        headResolver: DefaultsEntryResolver
    ): List<PrefabReferenceSite> {
        val found = ArrayList<PrefabReferenceSite>()
        fun isReference(candidate: String) =
            candidate in tableNames && headResolver.firstConcreteMatchLabel(candidate) == null

        fun walk(props: List<PropertyAssignment>) {
            for (p in props) {
                if (isReference(p.name.name)) {
                    found += PrefabReferenceSite(p.name.name, p.name.loc, p.name.endLoc)
                }
                when (val v = p.value) {
                    is NamedBlock -> {
                        v.simpleName?.let {
                            if (isReference(it.name)) {
                                found += PrefabReferenceSite(it.name, it.loc, it.endLoc)
                            }
                        }
                        walk(v.properties)
                    }
                    is AnonymousBlock -> walk(v.properties)
                    else -> {}
                }
            }
        }
        rule.simpleName?.let {
            if (isReference(it.name)) found += PrefabReferenceSite(it.name, it.loc, it.endLoc)
        }
        walk(rule.properties)
        return found
    }

    /**
     * A cycle through the smallest of [members], found by a depth-first
     * search over the edges within [members] in sorted order. Falls back to a
     * self-loop on that member when no cycle is found.
     */
    private fun witnessCycle(members: Set<String>, edges: Map<String, Set<String>>): List<String> {
        val start = members.min()
        fun dfs(current: String, path: MutableList<String>, visited: MutableSet<String>): List<String>? {
            // Follows only edges inside the component, in sorted order, so the reported chain is
            // deterministic.
            for (n in edges[current].orEmpty().filter { it in members }.sorted()) {
                // Closes the cycle back at the start, e.g. [a, b, a]; a self-reference yields [a,
                // a].
                if (n == start) return path + start
                if (n !in visited) {
                    visited.add(n)
                    path.add(n)
                    dfs(n, path, visited)?.let { return it }
                    path.removeAt(path.size - 1)
                    // Undone on backtrack so a node can still lie on a later path.
                    visited.remove(n)
                }
            }
            return null
        }
        return dfs(start, mutableListOf(start), mutableSetOf(start)) ?: listOf(start, start)
    }
}
