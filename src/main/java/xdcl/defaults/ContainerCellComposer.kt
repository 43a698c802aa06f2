/*
 * Turns the contributions to one list or map cell into either a composed cell or a poison.
 * resolveList and resolveMap follow the same path: merge agreeing, mutually incomparable points;
 * search for seed conflicts; order the rest topologically, with a canonical tie-break; compute the
 * seal window; then fold the ordered descriptors. The relation matrix built once by
 * topologicalOrder is reused by position for window reachability, the sticky check and the per-key
 * leaf scan. Every poison names two points in identity-key order and attaches escape text that
 * says how the conflict could be dissolved.
 */
package xdcl.defaults

import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.LeafPoison
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.ListFoldResult
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.MapFoldResult
import xdcl.eval.MapImage
import xdcl.eval.MapValueContribution
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonPathStep
import xdcl.eval.ResolvedType
import xdcl.eval.ScopeKey
import xdcl.eval.SealVerdict
import xdcl.eval.SealWindow
import xdcl.eval.SeedOp
import xdcl.eval.configSourceLiteral
import xdcl.eval.consultsReaches
import xdcl.eval.consultsReachesMap
import xdcl.eval.foldList
import xdcl.eval.foldMap
import xdcl.eval.imagesEqual
import xdcl.eval.isLoneSeed
import xdcl.eval.mapEntriesEqual
import xdcl.eval.mapEntriesMatch
import xdcl.eval.mapImageFor
import xdcl.eval.poisonPathKey
import xdcl.eval.reachesOf
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName
import xdcl.eval.sameElements
import xdcl.eval.sameFullDescriptor
import xdcl.eval.sealWindowOf
import xdcl.eval.valueEquals
import xdcl.eval.valueKey

/**
 * Composes list and map container cells. The contributions are ordered by
 * stratum precedence, then same-stratum specificity or authority; pairs that
 * stay INCOMPARABLE and disagree are poisoned. Surviving contributions are
 * folded via [foldList] / [foldMap].
 */
object ContainerCellComposer {

    // Escape-condition texts, woven into poison detail so a diagnostic names the
    // escapes that would resolve it.
    private const val RESET_ESCAPE = "a reset at a strictly higher point"
    /**
     * Joined by detailFor into the human-readable escape sentence; each has a matching machine tag
     * in the escapes list there.
     */
    private const val AUTHORITY_ESCAPE = "an authority edge between them"
    private const val PLANE_ESCAPE = "switching one side to the opposite plane (prepend/append)"
    private const val RANK_ESCAPE = "a differentiating specificity rank"

    /**
     * Used by windowInversionPoison when foldList or foldMap reports a poisoned fold without a
     * restrict collision; it is structural, so it carries no escape tags.
     */
    private const val WINDOW_INVERSION_DETAIL =
        "a reset sits above a restrict — the floor discards the lock, the lock forbids the floor; this is a genuine ordering, not an incomparability — drop one of the two ops, or change which one ends up on top (reverse the dependency, or move one to a different stratum)"
    /**
     * Chosen wherever a SeedConflict or fold result carries restrictCollision: in seedDetail, in
     * the leaf seed checks of scanLeaf and in windowInversionPoison.
     */
    private const val RESTRICT_COLLISION_DETAIL =
        "a restrict sits above another restrict with a different value — the lower lock forbids everything above it, the higher lock asserts otherwise; this is a genuine ordering, not an incomparability, and neither a reset nor an authority edge dissolves it — drop one of the two restricts, or make their values agree"

    /**
     * Compares two backer groups: one group is below the other iff every member
     * of it is below some member of the other, and not vice versa.
     */
    private fun <D> compareBackers(
        a: ContainerPoint<D>,
        b: ContainerPoint<D>,
        strata: Strata,
        authority: AuthorityOrder,
    ): Rel {
        // Each direction is tested separately, so two groups that each dominate the other, or
        // neither, come out INCOMPARABLE. For example, with a = {x1, x2} and b = {y}: if x1 and x2
        // are both below y and y is below neither, the result is BELOW.
        val aBelowB = allDominatedByAny(a.backerGroup, b.backerGroup, strata, authority)
        val bBelowA = allDominatedByAny(b.backerGroup, a.backerGroup, strata, authority)
        return when {
            aBelowB && !bBelowA -> Rel.BELOW
            bBelowA && !aBelowB -> Rel.ABOVE
            else -> Rel.INCOMPARABLE
        }
    }

    /**
     * Members are compared with compareSingle, so backers are positioned as plain points and never
     * by their own backers. Every x needs some y strictly above it.
     */
    private fun <D> allDominatedByAny(
        xs: List<ContainerPoint<D>>,
        ys: List<ContainerPoint<D>>,
        strata: Strata,
        authority: AuthorityOrder,
    ): Boolean = xs.all { x ->
        ys.any { y -> compareSingle(x, y, strata, authority) == Rel.BELOW }
    }

    /** Point order — algebra position, never iteration position. */
    private fun <D> compare(
        a: ContainerPoint<D>,
        b: ContainerPoint<D>,
        strata: Strata,
        authority: AuthorityOrder,
    ): Rel {
        // Grouping applies if either side has backers; the other side then counts as the
        // one-element group holding just itself.
        if (a.backers != null || b.backers != null) {
            // A point standing in for a deduplicated group is positioned by its backers.
            return compareBackers(a, b, strata, authority)
        }
        return compareSingle(a, b, strata, authority)
    }

    /** Cross-plane compare: the Written side is above. */
    private fun <D> planeRel(
        a: ContainerPoint<D>,
        b: ContainerPoint<D>,
    ): Rel = if (a.plane == Plane.Written) Rel.ABOVE else Rel.BELOW

    /**
     * The order is stratum precedence, then plane and rank for the same contributor, then
     * authority or plane for different contributors. The result is the position of a relative to
     * b.
     */
    private fun <D> compareSingle(
        a: ContainerPoint<D>,
        b: ContainerPoint<D>,
        strata: Strata,
        authority: AuthorityOrder,
    ): Rel {
        val pa = strata.precedence(a.stratum)
        val pb = strata.precedence(b.stratum)
        // The higher precedence is above. For example, precedences 3 and 1 give ABOVE for a.
        if (pa != pb) return if (pa > pb) Rel.ABOVE else Rel.BELOW
        // Same stratum, same contributor: plane first, then specificity rank
        // (a lower rank is above); equal ranks stay incomparable.
        if (a.contributor == b.contributor) {
            // planeRel is reached only when the planes differ, and it treats the Written side as
            // above.
            if (a.plane != b.plane) return planeRel(a, b)
            // Equal ranks from the same contributor on the same plane cannot be ordered; conflicts
            // between them are reported with the specificity-rank escape.
            if (a.rank == b.rank) return Rel.INCOMPARABLE
            // A lower rank wins. For example, rank 1 against rank 3 gives ABOVE.
            return if (a.rank < b.rank) Rel.ABOVE else Rel.BELOW
        }
        // Distinct contributors: only an authority edge orders them; without one,
        // the only remaining escape is across planes.
        return when (authority.compare(a.contributor, b.contributor)) {
            Authority.ABOVE -> Rel.ABOVE
            Authority.BELOW -> Rel.BELOW
            // Without an authority edge, only differing planes order two contributors; on the same
            // plane they stay incomparable.
            Authority.INCOMPARABLE -> if (a.plane != b.plane) planeRel(a, b) else Rel.INCOMPARABLE
        }
    }

    /**
     * Tie-break key for the canonical order of points: (seed rank, contributor id,
     * document name, source offset).
     */
    private fun <D> canonicalKey(
        p: ContainerPoint<D>,
        seedRank: (D) -> Int,
    ): List<Comparable<*>> = listOf(seedRank(p.descriptor), p.contributor.id, p.documentName, p.loc)

    /** Position-free identity of a point: contributor, key label, document name, source offset. */
    private fun <D> identityKey(p: ContainerPoint<D>): List<Comparable<*>> = listOf(p.contributor.id, p.keyLabel, p.documentName, p.loc)

    /** Result of a topological sort. `ordered` is the linear extension; [rel] reports the
     *  relation between two ordered points by POSITION. See [topologicalOrder]. */
    private class RelMatrix<D>(
        val ordered: List<ContainerPoint<D>>,
        private val n: Int,
        private val table: Array<Rel>,
        private val perm: IntArray,
    ) {
        /** Relation of ordered[i] to ordered[j]. */
        fun rel(
            i: Int,
            j: Int,
        ): Rel = table[perm[i] * n + perm[j]]
    }

    /**
     * Orders [points] into a linear extension of [compare] — a contribution below another
     * precedes it. Among unrelated points, Kahn's algorithm takes the ready point with the
     * minimal [key].
     */
    private fun <D> topologicalOrder(
        points: List<ContainerPoint<D>>,
        strata: Strata,
        authority: AuthorityOrder,
        key: (ContainerPoint<D>) -> List<Comparable<*>>,
    ): RelMatrix<D> {
        // Relations are computed between original indices; RelMatrix later translates ordered
        // positions back through perm.
        val n = points.size
        // The relation matrix, computed once.
        val rels = Array(n * n) { idx ->
            val i = idx / n
            val j = idx % n
            // The diagonal is INCOMPARABLE, so a point never blocks itself. Each off-diagonal pair
            // costs one compare call, and compare(i, j) and compare(j, i) are evaluated
            // independently.
            if (i == j) Rel.INCOMPARABLE else compare(points[i], points[j], strata, authority)
        }

        // in-degree[j] = number of points that must precede points[j].
        val indegree = IntArray(n)
        for (i in 0 until n) {
            for (j in 0 until n) {
                // A BELOW entry at (i, j) means points[i] must come before points[j], so j waits
                // on it.
                if (i != j && rels[i * n + j] == Rel.BELOW) indegree[j]++
            }
        }

        // placed marks points already emitted; perm records original indices in emission order and
        // becomes the RelMatrix translation.
        val placed = BooleanArray(n)
        val perm = IntArray(n) // perm[k] = original index of the k-th ordered point
        // One point is emitted per step, so perm is filled completely after n steps.
        for (step in 0 until n) {
            // Pick the ready point with the minimal key, strictly — ties keep the
            // lowest original index.
            var best = -1
            var bestKey: List<Comparable<*>>? = null
            for (i in 0 until n) {
                // Only unplaced points with no remaining predecessors are candidates.
                if (placed[i] || indegree[i] != 0) continue
                val k = key(points[i])
                // The strict less-than keeps the earlier index on equal keys, which makes the
                // order independent of anything but keys and input order.
                if (bestKey == null || ComparableListComparator.compare(k, bestKey) < 0) {
                    best = i
                    bestKey = k
                }
            }
            // The chosen point is fixed at the next ordered position.
            placed[best] = true
            perm[step] = best
            // Release everything `best` precedes.
            for (j in 0 until n) {
                // Points that best was below lose one pending predecessor; any that reach zero
                // become candidates next step.
                if (!placed[j] && rels[best * n + j] == Rel.BELOW) indegree[j]--
            }
        }
        // Ordered is the input reordered by perm; its positions are what RelMatrix.rel, the seal
        // window and LeafMention.index address.
        val ordered = perm.map { points[it] }
        return RelMatrix(ordered, n, rels, perm)
    }

    /** [SealWindow] over an ordered carrier, addressing its items by position. */
    private fun <T> sealWindow(
        ordered: List<T>,
        seed: (T) -> SeedOp?,
        agree: (T, T) -> Boolean,
        reaches: (Int, Int) -> Boolean,
    ): SealWindow = sealWindowOf(
        ordered.size,
        { seed(ordered[it]) },
        { a, b -> agree(ordered[a], ordered[b]) },
        reaches,
    )

    /**
     * Collapses points whose descriptors agree and that are mutually incomparable into one
     * point carrying the whole group as its backers. Returns [points] unchanged when
     * nothing groups.
     */
    private fun <D> dedupeAgreeing(
        points: List<ContainerPoint<D>>,
        strata: Strata,
        authority: AuthorityOrder,
        agrees: (D, D) -> Boolean,
    ): List<ContainerPoint<D>> {
        // Group in identity-key order so each group's survivor does not depend on
        // the input's iteration order.
        val canonical = points.sortedWith(Comparator { a, b ->
            ComparableListComparator.compare(identityKey(a), identityKey(b))
        })
        // kept holds each group's survivor, which is the first member in identity-key order;
        // backersOf is parallel to it.
        val kept = ArrayList<ContainerPoint<D>>()
        // Per surviving group: its members, the survivor first.
        val backersOf = ArrayList<MutableList<ContainerPoint<D>>>()
        // ContainerPoint does not override equals, so this map is keyed by instance; two points
        // with equal fields stay distinct.
        val groupOf = HashMap<ContainerPoint<D>, Int>(points.size)
        // anyGrouped is set once a point joins an existing group; if it stays false, no merging
        // happened.
        var anyGrouped = false
        // Each point joins the first existing group whose survivor's descriptor agrees with it and
        // whose members are all incomparable to it; otherwise it starts a group.
        outer@ for (p in canonical) {
            for (idx in kept.indices) {
                val k = kept[idx]
                val group = backersOf[idx]
                // Agreement is checked only against the survivor, not against every member.
                if (agrees(k.descriptor, p.descriptor)) {
                    // A point above or below any member is kept apart, because merging it would
                    // lose an ordering.
                    if (group.all { compareSingle(it, p, strata, authority) == Rel.INCOMPARABLE }) {
                        group.add(p)
                        // The group index is recorded so the emit pass can find the group from any
                        // member.
                        groupOf[p] = idx
                        anyGrouped = true
                        continue@outer
                    }
                }
            }
            // A new group gets the next index, and its survivor is this point.
            groupOf[p] = kept.size
            kept.add(p)
            backersOf.add(mutableListOf(p))
        }
        // The same list instance is returned, so callers see no backers at all when nothing
        // merged.
        if (!anyGrouped) return points
        // Emit in the input's order, each group once at its first member; a singleton
        // keeps the bare point.
        val emittedGroups = HashSet<Int>(kept.size)
        val result = ArrayList<ContainerPoint<D>>(kept.size)
        // Groups are emitted in input order at their first input member, which need not be the
        // survivor.
        for (p in points) {
            val idx = groupOf.getValue(p)
            if (emittedGroups.add(idx)) {
                val backers = backersOf[idx]
                // The survivor's fields are used even at another member's slot. For example, with
                // input [p, q] where q sorts first by identity key, the slot of p gets
                // withBackers(q, [q, p]).
                result += if (backers.size == 1) kept[idx] else withBackers(kept[idx], backers)
            }
        }
        return result
    }

    /**
     * Copies every field of the survivor and attaches the whole group as backers; compare then
     * positions the copy by that group.
     */
    private fun <D> withBackers(survivor: ContainerPoint<D>, backers: List<ContainerPoint<D>>): ContainerPoint<D> =
        ContainerPoint(
            survivor.stratum,
            survivor.contributor,
            survivor.rank,
            survivor.descriptor,
            survivor.documentName,
            survivor.loc,
            survivor.endLoc,
            survivor.keyLabel,
            survivor.scope,
            survivor.plane,
            survivor.displayOrigin,
            backers,
        )

    /** Map entries match when keys line up and their values do not conflict. */
    private fun sameMapEntries(
        a: List<Pair<EffectiveValue, MapValueContribution>>,
        b: List<Pair<EffectiveValue, MapValueContribution>>,
    ): Boolean = mapEntriesMatch(a, b) { va, vb -> conflictKind(va, vb) == null }

    /**
     * Only the seeded element lists are compared; which seed op each side uses plays no part here.
     */
    private fun listSeedConflicts(
        a: ListDescriptor,
        b: ListDescriptor,
    ): Boolean = a.seed != null &&
        b.seed != null &&
        !sameElements(a.seedElements, b.seedElements)

    /** Two non-empty prepends, or two non-empty appends, with different elements conflict. */
    private fun listStickyConflicts(
        a: ListDescriptor,
        b: ListDescriptor,
    ): Boolean {
        // An empty prepend on either side never conflicts. For example, [1] against [] is fine,
        // but [1] against [2] conflicts.
        if (a.prepend.isNotEmpty() && b.prepend.isNotEmpty() &&
            !sameElements(a.prepend, b.prepend)
        ) return true
        // Appends follow the same rule, independently of prepends.
        if (a.append.isNotEmpty() && b.append.isNotEmpty() &&
            !sameElements(a.append, b.append)
        ) return true
        return false
    }

    /**
     * A seed clash is reported before a sticky one when both apply.
     */
    private fun listConflictKind(
        a: ListDescriptor,
        b: ListDescriptor,
    ): ConflictKind? = when {
        listSeedConflicts(a, b) -> ConflictKind.SEED
        listStickyConflicts(a, b) -> ConflictKind.STICKY
        else -> null
    }

    /**
     * SEED and STICKY come from list or map descriptors; PLAIN marks differing scalars or
     * differing union branches.
     */
    internal enum class ConflictKind { SEED, STICKY, PLAIN }

    /**
     * The entries are compared with sameMapEntries, so the keys must line up and each value pair
     * must not conflict by conflictKind.
     */
    private fun mapSeedConflicts(
        a: MapDescriptor,
        b: MapDescriptor,
    ): Boolean = a.seed != null && b.seed != null && !sameMapEntries(a.seedEntries, b.seedEntries)

    /**
     * Stricter than mapSeedConflicts: it requires equal entries through mapEntriesEqual, not only
     * non-conflicting ones.
     */
    internal fun mapSeedPayloadsAgree(
        a: MapDescriptor,
        b: MapDescriptor,
    ): Boolean = mapEntriesEqual(a.seedEntries, b.seedEntries)

    /** Kind of conflict between two values written at the same map key, or null if they agree. */
    private fun conflictKind(
        a: MapValueContribution,
        b: MapValueContribution,
    ): ConflictKind? = when {
        // Scalars conflict exactly when valueEquals rejects them.
        a is MapValueContribution.Scalar && b is MapValueContribution.Scalar ->
            if (!valueEquals(a.value, b.value)) ConflictKind.PLAIN else null
        // Different branches are a PLAIN conflict; on the same branch the inner values decide.
        a is MapValueContribution.UnionValue && b is MapValueContribution.UnionValue ->
            if (a.branch != b.branch) ConflictKind.PLAIN else conflictKind(a.inner, b.inner)
        // Nested lists reuse the list rules, so the result is SEED, STICKY or null.
        a is MapValueContribution.NestedList && b is MapValueContribution.NestedList ->
            listConflictKind(a.descriptor, b.descriptor)
        // For nested maps a seed clash wins; otherwise the first shared key, in a's order, whose
        // values conflict decides. Keys present on only one side never conflict.
        a is MapValueContribution.NestedMap && b is MapValueContribution.NestedMap -> {
            if (mapSeedConflicts(a.descriptor, b.descriptor)) {
                ConflictKind.SEED
            } else {
                // The !! below holds because sharedMapKeys returns only keys present in both
                // descriptors.
                sharedMapKeys(a.descriptor, b.descriptor)
                    .firstNotNullOfOrNull { k ->
                        conflictKind(valueAt(a.descriptor, k)!!, valueAt(b.descriptor, k)!!)
                    }
            }
        }
        // Fields present in only one record are ignored.
        a is MapValueContribution.NestedRecord && b is MapValueContribution.NestedRecord -> {
            // Only fields both records carry are compared, field by field.
            val bLeaves = b.leaves.associateBy({ it.name }, { it.contribution })
            // The first conflicting shared field in a's order gives the kind. Any other pairing of
            // shapes, such as a scalar against a nested list, falls through to null.
            a.leaves.firstNotNullOfOrNull { la ->
                bLeaves[la.name]?.let { lb -> conflictKind(la.contribution, lb) }
            }
        }
        else -> null
    }

    /**
     * Recursive leaf scan over the values several points write at one map path.
     * Records recurse per field, nested maps per key inside their seed window,
     * nested lists and scalars are compared pairwise, and a union descends only into
     * its winning branch (plus record-valued branches). Each path poisons at most once.
     */
    private fun scanLeaf(
        relMatrix: RelMatrix<MapDescriptor>,
        mentions: List<LeafMention>,
        prefix: List<PoisonPathStep>,
        seen: MutableSet<List<Any>>,
        out: MutableList<LeafPoison>,
    ) {
        // A single writer cannot conflict with anything.
        if (mentions.size < 2) return
        // The first mention's shape picks the branch, and the other mentions are read as that
        // shape.
        when (mentions.first().value) {
            is MapValueContribution.NestedRecord -> {
                // The LinkedHashMap keeps fields in first-seen order, so recursion, and therefore
                // which conflict is reported first, is deterministic.
                val byName = LinkedHashMap<String, MutableList<LeafMention>>()
                for (m in mentions) {
                    // Mentions that are not records are skipped here.
                    val rec = m.value as? MapValueContribution.NestedRecord ?: continue
                    for (leaf in rec.leaves) {
                        // Each field's value keeps the ordered position of its writer, so rel
                        // still works one level down.
                        byName.getOrPut(leaf.name) { ArrayList() } += LeafMention(m.index, leaf.contribution)
                    }
                }
                for ((name, sub) in byName) {
                    // Each field is scanned as its own path, one Leaf step deeper.
                    scanLeaf(relMatrix, sub, prefix + PoisonPathStep.Leaf(name), seen, out)
                }
            }
            is MapValueContribution.NestedMap -> {
                // Mentions that are not nested maps have no seed op, so the seed search leaves
                // them out.
                val seedOf: (MapValueContribution) -> SeedOp? =
                    { v -> (v as? MapValueContribution.NestedMap)?.descriptor?.seed }
                // Mentions of other shapes count as agreeing, so only map payloads that really
                // differ are reported.
                leafSeedConflict(
                    relMatrix,
                    mentions,
                    seedOf,
                ) { a, b ->
                    val da = (a as? MapValueContribution.NestedMap)?.descriptor
                    val db = (b as? MapValueContribution.NestedMap)?.descriptor
                    // Seed payloads must be exactly equal here, per mapSeedPayloadsAgree.
                    da == null || db == null || mapSeedPayloadsAgree(da, db)
                }?.let { seedConflict ->
                    emitConflict(
                        relMatrix.ordered,
                        mentions[seedConflict.i],
                        mentions[seedConflict.j],
                        ConflictKind.SEED,
                        prefix,
                        seen,
                        out,
                        if (seedConflict.restrictCollision) RESTRICT_COLLISION_DETAIL else null,
                    )
                    // After a seed conflict the keys below this path are not scanned.
                    return
                }
                // Only mentions inside a clean seed window are compared key by key; if the window
                // is not clean, all mentions are used.
                val window = leafWindow(relMatrix, mentions, seedOf)
                // Each key written by two or more of those mentions recurses with a Key step.
                for ((k, sub) in subKeyMentions(window)) {
                    scanLeaf(relMatrix, sub, prefix + PoisonPathStep.Key(k), seen, out)
                }
            }
            is MapValueContribution.NestedList -> {
                val seedOf: (MapValueContribution) -> SeedOp? =
                    { v -> (v as? MapValueContribution.NestedList)?.descriptor?.seed }
                // Nested lists run the same seed check, with element equality as agreement.
                leafSeedConflict(
                    relMatrix,
                    mentions,
                    seedOf,
                ) { a, b ->
                    val da = (a as? MapValueContribution.NestedList)?.descriptor
                    val db = (b as? MapValueContribution.NestedList)?.descriptor
                    da == null || db == null || sameElements(da.seedElements, db.seedElements)
                }?.let { seedConflict ->
                    emitConflict(
                        relMatrix.ordered,
                        mentions[seedConflict.i],
                        mentions[seedConflict.j],
                        ConflictKind.SEED,
                        prefix,
                        seen,
                        out,
                        if (seedConflict.restrictCollision) RESTRICT_COLLISION_DETAIL else null,
                    )
                    return
                }
                // Unlike scalars, every incomparable pair inside the window is compared, not only
                // the maximal front.
                emitPairwise(
                    relMatrix,
                    leafWindow(relMatrix, mentions, seedOf),
                    prefix,
                    seen,
                    out,
                    ::terminalConflictKind,
                )
            }
            is MapValueContribution.UnionValue -> {
                // A maximal front spanning several branches is itself a conflict, and
                // then no branch wins; otherwise the front's single branch is the winner.
                val front = maximalFrontBy(mentions) { a, b -> relMatrix.rel(a.index, b.index) }
                // Front members carrying two or more distinct branches make a multi-branch front.
                val multiBranchFront = front.map { (it.value as MapValueContribution.UnionValue).branch }.distinct().size > 1
                // On a multi-branch front, differing branches show up as PLAIN conflicts in this
                // call.
                if (multiBranchFront) emitPairwise(
                    relMatrix,
                    front,
                    prefix,
                    seen,
                    out,
                    ::terminalConflictKind,
                )
                // With no winner, only record-valued branches are scanned below.
                val winning = if (multiBranchFront) null
                    else (front.first().value as MapValueContribution.UnionValue).branch
                // Mentions are grouped by branch, with their inner values and their original
                // positions.
                val byBranch = LinkedHashMap<ResolvedType, MutableList<LeafMention>>()
                for (m in mentions) {
                    val u = m.value as MapValueContribution.UnionValue
                    byBranch.getOrPut(u.branch) { ArrayList() } += LeafMention(m.index, u.inner)
                }
                for ((branch, group) in byBranch) {
                    // The winning branch is scanned, and so is any branch whose first inner value
                    // is a record; other losing branches are skipped.
                    if (branch == winning || group.first().value is MapValueContribution.NestedRecord) {
                        scanLeaf(relMatrix, group, prefix, seen, out)
                    }
                }
            }
            is MapValueContribution.Scalar -> {
                // Only the maximal front matters, since a lower scalar is overridden. For example,
                // if A is above B and C is incomparable to both, the front is {A, C}, and A = 1
                // against C = 2 is a conflict.
                val front = maximalFrontBy(mentions) { a, b -> relMatrix.rel(a.index, b.index) }
                emitPairwise(
                    relMatrix,
                    front,
                    prefix,
                    seen,
                    out,
                    ::terminalConflictKind,
                )
            }
        }
    }

    /**
     * An internal entry point to the private conflictKind; it is also passed by reference to
     * emitPairwise.
     */
    internal fun terminalConflictKind(
        a: MapValueContribution,
        b: MapValueContribution,
    ): ConflictKind? = conflictKind(a, b)

    /**
     * Runs the shared seed search over mentions, with rel taken through their ordered positions.
     * The returned i and j index into mentions, not into ordered.
     */
    private fun leafSeedConflict(
        relMatrix: RelMatrix<MapDescriptor>,
        mentions: List<LeafMention>,
        seed: (MapValueContribution) -> SeedOp?,
        agrees: (MapValueContribution, MapValueContribution) -> Boolean,
    ): SeedConflict? = findSeedConflictBy(
        mentions,
        { a, b -> relMatrix.rel(a.index, b.index) },
        { seed(it.value) },
        { a, b -> agrees(a.value, b.value) },
    )

    /** Records a leaf poison at [prefix], once per path. */
    private fun emitConflict(
        ordered: List<ContainerPoint<MapDescriptor>>,
        a: LeafMention,
        b: LeafMention,
        kind: ConflictKind,
        prefix: List<PoisonPathStep>,
        seen: MutableSet<List<Any>>,
        out: MutableList<LeafPoison>,
        detailOverride: String? = null,
    ) {
        // poisonPathKey(prefix) identifies the path, so the first conflict reported at a path wins
        // and later ones are dropped.
        if (!seen.add(poisonPathKey(prefix))) return
        // An override becomes a structural detail with no escapes; otherwise the escapes depend on
        // whether the contributors differ and whether the kind is STICKY.
        val detail = detailOverride?.let { structuralDetail(it) }
            ?: detailFor(
                ordered[a.index].contributor != ordered[b.index].contributor,
                kind == ConflictKind.STICKY,
            )
        // The mention indices are ordered positions, which pairPoison uses to pick the points and
        // their source spans.
        out += LeafPoison(prefix, poisonFromKeyValue(ordered, a.index, b.index, detail, a.value, b.value))
    }

    /** Emits the first incomparable conflicting pair among [mentions], if any. */
    private fun emitPairwise(
        relMatrix: RelMatrix<MapDescriptor>,
        mentions: List<LeafMention>,
        prefix: List<PoisonPathStep>,
        seen: MutableSet<List<Any>>,
        out: MutableList<LeafPoison>,
        conflict: (MapValueContribution, MapValueContribution) -> ConflictKind?,
    ) {
        // Pairs are tried in mention order, i before j.
        for (i in mentions.indices) {
            for (j in i + 1 until mentions.size) {
                // Pairs that the order ranks are already settled by it and cannot conflict.
                if (relMatrix.rel(mentions[i].index, mentions[j].index) != Rel.INCOMPARABLE) continue
                // conflict returns null for agreeing values or mismatched shapes, so only real
                // disagreements continue.
                conflict(mentions[i].value, mentions[j].value)?.let { kind ->
                    emitConflict(relMatrix.ordered, mentions[i], mentions[j], kind, prefix, seen, out)
                    // Only the first conflicting pair is reported, matching the one-per-path rule
                    // in emitConflict.
                    return
                }
            }
        }
    }

    /** The mentions inside the seed window; all of them when the window is not clean. */
    private fun leafWindow(
        relMatrix: RelMatrix<MapDescriptor>,
        mentions: List<LeafMention>,
        seed: (MapValueContribution) -> SeedOp?,
    ): List<LeafMention> = sealWindowOf(
        mentions.size,
        { seed(mentions[it].value) },
        { _, _ -> true },
        { remover, origin -> relMatrix.rel(mentions[origin].index, mentions[remover].index) == Rel.BELOW },
    ).takeIf { it.verdict == SealVerdict.CLEAN }
        ?.let { window -> mentions.filterIndexed { i, _ -> window.includes(i) } }
        ?: mentions

    /** Groups the nested-map mentions' entries by key, last write per mention winning. */
    private fun subKeyMentions(mentions: List<LeafMention>): List<Pair<EffectiveValue, List<LeafMention>>> {
        // The first EffectiveValue seen for each key is kept as its displayed key.
        val byKey = LinkedHashMap<Any, Pair<EffectiveValue, MutableList<LeafMention>>>()
        for (m in mentions) {
            val d = (m.value as? MapValueContribution.NestedMap)?.descriptor ?: continue
            // Within one mention, a put replaces a seed entry at the same key.
            val image = LinkedHashMap<Any, Pair<EffectiveValue, MapValueContribution>>(d.seedEntries.size + d.put.size)
            for ((k, v) in d.seedEntries) image[k.valueKey()] = k to v
            for ((k, v) in d.put) image[k.valueKey()] = k to v
            for ((vk, kv) in image) {
                // Each mention adds at most one value per key, tagged with its ordered position.
                byKey.getOrPut(vk) { kv.first to ArrayList() }.second += LeafMention(m.index, kv.second)
            }
        }
        return byKey.values.toList()
    }

    /** Keys present in both descriptors, in [a]'s order, each once. */
    private fun sharedMapKeys(
        a: MapDescriptor,
        b: MapDescriptor,
    ): List<EffectiveValue> {
        // Keys are compared by valueKey, not by the EffectiveValue objects themselves.
        val bKeys = (b.seedEntries + b.put).mapTo(HashSet()) { it.first.valueKey() }
        val seen = HashSet<Any>()
        // The seen set drops a key that appears in both a's seed entries and a's puts.
        return (a.seedEntries + a.put).mapNotNull { (k, _) ->
            val kk = k.valueKey()
            if (bKeys.contains(kk) && seen.add(kk)) k else null
        }
    }

    /** Items not below any other item. */
    private fun <T> maximalFrontBy(
        items: List<T>,
        rel: (T, T) -> Rel,
    ): List<T> = items.filter { p -> items.none { q -> q !== p && rel(p, q) == Rel.BELOW } }

    /** Items not above any other item. */
    private fun <T> minimalFrontBy(
        items: List<T>,
        rel: (T, T) -> Rel,
    ): List<T> = maximalFrontBy(items) { a, b -> rel(b, a) }

    /**
     * front holds the same instances as points, and indexOfIdentity maps the pair back to
     * positions in points.
     */
    private fun <T> pairwiseSeedPoison(
        points: List<T>,
        front: List<T>,
        agrees: (T, T) -> Boolean,
    ): SeedConflict? {
        // The first disagreeing pair in front order is returned.
        for (a in front.indices) {
            for (b in a + 1 until front.size) {
                if (!agrees(front[a], front[b])) {
                    return SeedConflict(points.indexOfIdentity(front[a]), points.indexOfIdentity(front[b]))
                }
            }
        }
        return null
    }

    /**
     * Matches by instance, so equal but distinct elements are not confused.
     */
    private fun <T> List<T>.indexOfIdentity(x: T): Int = indexOfFirst { it === x }

    /**
     * Seed conflicts among [points]: disagreeing resets on the maximal reset front,
     * disagreeing restricts on the minimal restrict front, a disagreeing restrict above a
     * front restrict, disagreeing live seeds, and incomparable disagreeing pairs across kinds.
     */
    private fun <T> findSeedConflictBy(
        points: List<T>,
        rel: (T, T) -> Rel,
        seed: (T) -> SeedOp?,
        agrees: (T, T) -> Boolean,
    ): SeedConflict? {
        // Points are split by seed op; points with no seed op take no part in seed conflicts.
        val resets = ArrayList<T>()
        val restricts = ArrayList<T>()
        val seeds = ArrayList<T>()
        for (p in points) {
            when (seed(p)) {
                null -> continue
                SeedOp.RESET -> resets += p
                SeedOp.RESTRICT -> restricts += p
                SeedOp.SEED -> seeds += p
            }
        }
        // Resets not below other resets are the effective floors, and two of them that disagree
        // conflict. For example, incomparable resets to [1] and [2] conflict.
        val resetFront = maximalFrontBy(resets, rel)
        pairwiseSeedPoison(points, resetFront, agrees)?.let { return it }
        // Restricts not above other restricts are the lowest locks.
        val restrictFront = minimalFrontBy(restricts, rel)
        pairwiseSeedPoison(points, restrictFront, agrees)?.let { return it }
        // A disagreeing restrict above a lowest lock is marked as a restrict collision, which
        // gives the structural detail instead of escapes.
        for (lower in restrictFront) {
            for (higher in restricts) {
                if (higher !== lower && rel(higher, lower) == Rel.ABOVE && !agrees(lower, higher)) {
                    return SeedConflict(points.indexOfIdentity(lower), points.indexOfIdentity(higher), true)
                }
            }
        }
        // Seeds neither below a front reset nor above a front restrict.
        val liveSeeds = seeds.filter { s ->
            resetFront.none { r -> rel(s, r) == Rel.BELOW } && restrictFront.none { t -> rel(s, t) == Rel.ABOVE }
        }
        // Only the top live seeds are compared with one another.
        val seedFront = maximalFrontBy(liveSeeds, rel)
        pairwiseSeedPoison(points, seedFront, agrees)?.let { return it }
        // Each top live seed is then checked against the reset and restrict fronts, but only for
        // incomparable, disagreeing pairs.
        for (s in seedFront) {
            crossKindSeedPoison(points, s, resetFront, rel, agrees)?.let { return it }
            crossKindSeedPoison(points, s, restrictFront, rel, agrees)?.let { return it }
        }
        // Finally, resets and restricts that are incomparable and disagree conflict with each
        // other.
        for (r in resetFront) {
            crossKindSeedPoison(points, r, restrictFront, rel, agrees)?.let { return it }
        }
        return null
    }

    /**
     * Returns the first y in list order that is incomparable to x and disagrees with it.
     */
    private fun <T> crossKindSeedPoison(
        points: List<T>,
        x: T,
        ys: List<T>,
        rel: (T, T) -> Rel,
        agrees: (T, T) -> Boolean,
    ): SeedConflict? {
        for (y in ys) {
            if (rel(x, y) == Rel.INCOMPARABLE && !agrees(x, y)) {
                return SeedConflict(points.indexOfIdentity(x), points.indexOfIdentity(y))
            }
        }
        return null
    }

    /**
     * Adapts the generic search to container points, using the group-aware compare so merged
     * points are positioned by their backers.
     */
    private fun <D> findSeedConflict(
        points: List<ContainerPoint<D>>,
        strata: Strata,
        authority: AuthorityOrder,
        seed: (D) -> SeedOp?,
        agrees: (D, D) -> Boolean,
    ): SeedConflict? = findSeedConflictBy(
        points,
        { a, b -> compare(a, b, strata, authority) },
        { seed(it.descriptor) },
        { a, b -> agrees(a.descriptor, b.descriptor) },
    )

    /**
     * Structural texts carry no escape tags.
     */
    private fun structuralDetail(text: String): ConflictDetail = ConflictDetail(text, emptyList())

    /**
     * The text and the escape tags are built in parallel; plane switching is offered only for
     * sticky conflicts between different contributors.
     */
    private fun detailFor(
        crossContributor: Boolean,
        stickyPlane: Boolean,
    ): ConflictDetail =
        if (crossContributor) {
            val escapeText = if (stickyPlane) {
                "$RESET_ESCAPE, $AUTHORITY_ESCAPE, or $PLANE_ESCAPE"
            } else {
                "$RESET_ESCAPE, or $AUTHORITY_ESCAPE"
            }
            val escapes = if (stickyPlane) {
                listOf("reset-above", "authority-edge", "opposite-plane")
            } else {
                listOf("reset-above", "authority-edge")
            }
            ConflictDetail("incomparable — neither depends on the other; escapes: $escapeText", escapes)
        } else {
            ConflictDetail("defined at the same specificity; escape: $RANK_ESCAPE", listOf("specificity-rank"))
        }

    /**
     * True when a sorts after b by identity key; pairPoison uses it to order the pair.
     */
    private fun <D> canonicallyAfter(
        a: ContainerPoint<D>,
        b: ContainerPoint<D>,
    ): Boolean = ComparableListComparator.compare(identityKey(a), identityKey(b)) > 0

    /**
     * Only a lone seed is rendered as a literal; any other descriptor shape yields null.
     */
    private fun pureSeedLiteral(d: ListDescriptor): String? =
        if (isLoneSeed(d)) renderListLiteral(d.seedElements) else null

    private fun pureSeedLiteral(d: MapDescriptor): String? =
        if (isLoneSeed(d)) renderMapLiteral(d.seedEntries) else null

    /**
     * An empty list renders as "[]", and a single element with no source literal makes the whole
     * list null.
     */
    private fun renderListLiteral(elements: List<EffectiveValue>): String? {
        if (elements.isEmpty()) return "[]"
        val parts = ArrayList<String>(elements.size)
        for (e in elements) {
            parts += configSourceLiteral(e) ?: return null
        }
        return "[" + parts.joinToString(", ") + "]"
    }

    /**
     * An empty map renders as "[:]"; each entry becomes "key: value", and any entry that cannot be
     * rendered makes the result null.
     */
    private fun renderMapLiteral(entries: List<Pair<EffectiveValue, MapValueContribution>>): String? {
        if (entries.isEmpty()) return "[:]"
        val parts = ArrayList<String>(entries.size)
        for ((k, v) in entries) {
            val kl = configSourceLiteral(k) ?: return null
            val vl = mapValueContributionLiteral(v) ?: return null
            parts += "$kl: $vl"
        }
        return "[" + parts.joinToString(", ") + "]"
    }

    /**
     * Records never render; a union renders its inner value.
     */
    internal fun mapValueContributionLiteral(c: MapValueContribution): String? = when (c) {
        is MapValueContribution.Scalar -> configSourceLiteral(c.value)
        is MapValueContribution.NestedList -> pureSeedLiteral(c.descriptor)
        is MapValueContribution.NestedMap -> pureSeedLiteral(c.descriptor)
        is MapValueContribution.NestedRecord -> null
        is MapValueContribution.UnionValue -> mapValueContributionLiteral(c.inner)
    }

    /** Poison for a conflicting pair, listed in identity order; the later point is the anchor. */
    private fun <D, P> pairPoison(
        points: List<ContainerPoint<D>>,
        i0: Int,
        j0: Int,
        detail: ConflictDetail,
        pa0: P,
        pb0: P,
        labelFor: (ContainerPoint<D>, P, Boolean) -> String,
        literalOf: (P) -> String?,
    ): ContainerPoison {
        // The pair is put in identity-key order, so the report does not depend on which argument
        // came first.
        val swap = canonicallyAfter(points[i0], points[j0])
        val i = if (swap) j0 else i0
        val j = if (swap) i0 else j0
        // The payloads are swapped along with the indices, so each stays with its own point.
        val pa = if (swap) pb0 else pa0
        val pb = if (swap) pa0 else pb0
        // Labels are contributor ids when the contributors differ, and key labels otherwise.
        val crossContributor = points[i].contributor != points[j].contributor
        // The earlier point in identity order is listed first.
        val contributors = listOf(i to pa, j to pb).map { (k, p) ->
            val pt = points[k]
            PoisonContributor(labelFor(pt, p, crossContributor), pt.documentName, pt.loc, pt.endLoc, literalOf(p))
        }
        // The anchor, the span the poison is reported at, is the point later in identity order.
        val anchor = points[j]
        return ContainerPoison(contributors, detail.text, anchor.documentName, anchor.loc, anchor.endLoc, detail.escapes)
    }

    /**
     * Builds a poison from the descriptors themselves; labels need no payload, so the payload
     * argument is ignored.
     */
    private fun <D> poisonFrom(
        points: List<ContainerPoint<D>>,
        i0: Int,
        j0: Int,
        detail: ConflictDetail,
        literalOf: (D) -> String?,
    ): ContainerPoison = pairPoison(
        points,
        i0,
        j0,
        detail,
        points[i0].descriptor,
        points[j0].descriptor,
        { p, _, crossContributor -> if (crossContributor) p.contributor.id else p.keyLabel },
        literalOf,
    )

    /**
     * Labels include the written value where it can be shown, such as "id = 3".
     */
    private fun poisonFromKeyValue(
        ordered: List<ContainerPoint<MapDescriptor>>,
        i0: Int,
        j0: Int,
        detail: ConflictDetail,
        va0: MapValueContribution,
        vb0: MapValueContribution,
    ): ContainerPoison {
        // When the two values are union values on different branches, both labels show branch
        // names instead of values.
        val branchConflict = va0 is MapValueContribution.UnionValue &&
            vb0 is MapValueContribution.UnionValue &&
            va0.branch != vb0.branch
        return pairPoison(
            ordered,
            i0,
            j0,
            detail,
            va0,
            vb0,
            { p, v, crossContributor ->
                val id = if (crossContributor) p.contributor.id else p.keyLabel
                val what = if (branchConflict) {
                    "branch " + renderTypeName((v as MapValueContribution.UnionValue).branch)
                } else {
                    renderScalarContribution(v)
                }
                // If a value cannot be rendered, the label is the bare id.
                what?.let { "$id = $it" } ?: id
            },
            ::mapValueContributionLiteral,
        )
    }

    /**
     * Only primitives render; unions unwrap to their inner value, and every other shape is null.
     */
    private fun renderScalarContribution(c: MapValueContribution): String? = when (c) {
        is MapValueContribution.Scalar -> (c.value as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
        is MapValueContribution.UnionValue -> renderScalarContribution(c.inner)
        else -> null
    }

    /**
     * Cross-contributor pairs get reset and authority escapes; pairs from the same contributor get
     * the rank escape.
     */
    private fun <D> pairDetail(
        points: List<ContainerPoint<D>>,
        i: Int,
        j: Int,
        sticky: Boolean,
    ): ConflictDetail = detailFor(points[i].contributor != points[j].contributor, sticky)

    /**
     * Seed conflicts are never sticky, so the plane escape is not offered for them.
     */
    private fun <D> seedDetail(
        points: List<ContainerPoint<D>>,
        c: SeedConflict,
    ): ConflictDetail =
        if (c.restrictCollision) structuralDetail(RESTRICT_COLLISION_DETAIL) else pairDetail(points, c.i, c.j, false)

    /** Canonical-order rank of a seed op: reset < none/seed < restrict. */
    private fun seedRank(seed: SeedOp?): Int = when (seed) {
        // Among points the order leaves unrelated, resets come first and restricts last, with
        // unseeded and plainly seeded points between.
        null, SeedOp.SEED -> 1
        SeedOp.RESET -> 0
        SeedOp.RESTRICT -> 2
    }

    /** For each ordered position, the positions strictly below it. */
    private fun <D> computeReachableBelow(relMatrix: RelMatrix<D>): List<List<Int>> {
        // Results are indexed by ordered position, and each inner list holds positions.
        val ordered = relMatrix.ordered
        return ordered.indices.map { i ->
            val below = ArrayList<Int>(ordered.size)
            for (j in ordered.indices) {
                // The test is whether j is below i, not the other way round.
                if (j != i && relMatrix.rel(j, i) == Rel.BELOW) below += j
            }
            below.toList()
        }
    }

    /**
     * An explicit display origin takes precedence; otherwise one is built from the point's own
     * fields.
     */
    private fun <D> containerOrigins(ordered: List<ContainerPoint<D>>): List<ContainerOrigin> = ordered.map {
        it.displayOrigin ?: ContainerOrigin(
            it.documentName,
            it.loc,
            it.endLoc,
            it.stratum.label,
            it.keyLabel,
            it.rank,
            it.scope,
            contributorId = it.contributor.id,
        )
    }

    /**
     * window.conflictLower and window.conflictUpper are positions in ordered, so the poison names
     * those two points.
     */
    private fun <D> windowInversionPoison(
        ordered: List<ContainerPoint<D>>,
        window: SealWindow,
        restrictCollision: Boolean,
        literalOf: (D) -> String?,
    ): ContainerPoison {
        // restrictCollision comes from the fold result.
        val detail = if (restrictCollision) RESTRICT_COLLISION_DETAIL else WINDOW_INVERSION_DETAIL
        return poisonFrom(ordered, window.conflictLower, window.conflictUpper, structuralDetail(detail), literalOf)
    }

    /**
     * Puts come after seed entries in the scan, so a put wins over a seed entry with the same key.
     */
    private fun valueAt(
        d: MapDescriptor,
        key: EffectiveValue,
    ): MapValueContribution? = (d.seedEntries + d.put).lastOrNull { (k, _) ->
        k.valueKey() == key.valueKey()
    }?.second

    /**
     * Resolves a list cell: seed conflicts and incomparable sticky conflicts inside the
     * seed window poison it; otherwise the ordered descriptors are folded.
     */
    fun resolveList(
        points: List<ContainerPoint<ListDescriptor>>,
        strata: Strata,
        authority: AuthorityOrder,
    ): ListComposedCell {
        // Only points with fully equal descriptors are merged, and only when they are mutually
        // incomparable.
        val deduped = dedupeAgreeing(points, strata, authority) { a, b ->
            sameFullDescriptor(a, b)
        }
        // The seed search runs on the deduplicated points before any ordering is computed.
        val conflict = findSeedConflict(
            deduped,
            strata,
            authority,
            seed = { it.seed },
            agrees = { a, b -> sameElements(a.seedElements, b.seedElements) },
        )
        // A poisoned cell carries no origins and no descriptors.
        if (conflict != null) {
            return ListComposedCell(
                emptyList(),
                emptyList(),
                ListFoldResult.POISONED,
                poisonFrom(deduped, conflict.i, conflict.j, seedDetail(deduped, conflict)) { d -> pureSeedLiteral(d) },
            )
        }
        // The ordering breaks ties by seed rank, then by contributor, document and offset.
        val relMatrix = topologicalOrder(deduped, strata, authority) { canonicalKey(it) { d -> seedRank(d.seed) } }
        val ordered = relMatrix.ordered
        val descriptors = ordered.map { it.descriptor }
        // Reachability is computed only when the descriptors consult it, and it is returned with
        // the cell.
        val reachableBelow = if (consultsReaches(descriptors)) computeReachableBelow(relMatrix) else null
        val reaches = reachesOf(reachableBelow)
        // Two seeds agree here when their elements are the same.
        val window = sealWindow(
            ordered,
            seed = { it.descriptor.seed },
            agree = { a, b -> sameElements(a.descriptor.seedElements, b.descriptor.seedElements) },
            reaches,
        )
        // Within a clean seed window, the first incomparable pair whose sticky
        // prepends/appends disagree poisons the cell.
        if (window.verdict == SealVerdict.CLEAN) {
            // Only pairs inside the window are checked, each pair once with i before j.
            for (i in ordered.indices) {
                if (!window.includes(i)) continue
                for (j in (i + 1) until ordered.size) {
                    if (!window.includes(j)) continue
                    // Pairs the order ranks are skipped; this test uses the sticky rule alone.
                    if (relMatrix.rel(i, j) == Rel.INCOMPARABLE && listStickyConflicts(ordered[i].descriptor, ordered[j].descriptor)) {
                        return ListComposedCell(
                            emptyList(),
                            emptyList(),
                            ListFoldResult.POISONED,
                            poisonFrom(ordered, i, j, pairDetail(ordered, i, j, sticky = true)) { d -> pureSeedLiteral(d) },
                        )
                    }
                }
            }
        }
        // The fold runs only when no sticky conflict was found.
        val fold = foldList(descriptors, reaches)
        // A poisoned fold is reported through the window's conflict pair.
        if (fold.poisoned) {
            return ListComposedCell(
                emptyList(),
                emptyList(),
                fold,
                windowInversionPoison(ordered, window, fold.restrictCollision) { d -> pureSeedLiteral(d) },
            )
        }
        // The origins, the descriptors and reachableBelow all share the ordered positions.
        return ListComposedCell(containerOrigins(ordered), descriptors, fold, null, reachableBelow)
    }

    /**
     * Resolves a map cell over the same order, merged pointwise by key. Distinct keys
     * never conflict; values several window points write at one key are scanned for
     * leaf conflicts.
     */
    fun resolveMap(
        points: List<ContainerPoint<MapDescriptor>>,
        strata: Strata,
        authority: AuthorityOrder,
    ): MapComposedCell {
        // Images are cached per descriptor instance.
        val imageCache = identityMapOf<MapDescriptor, MapImage>(points.size)
        // Points merge when their images are equal; each descriptor's image is computed at most
        // once through the identity cache.
        val deduped = dedupeAgreeing(points, strata, authority) { a, b ->
            imageCache.getOrPut(a, a::mapImageFor).imagesEqual(imageCache.getOrPut(b, b::mapImageFor))
        }
        // Seed payloads must match exactly for two map seeds to agree.
        val conflict = findSeedConflict(
            deduped,
            strata,
            authority,
            seed = { it.seed },
            agrees = ::mapSeedPayloadsAgree,
        )
        if (conflict != null) {
            return MapComposedCell(
                emptyList(),
                emptyList(),
                MapFoldResult.POISONED,
                poisonFrom(deduped, conflict.i, conflict.j, seedDetail(deduped, conflict)) { d -> pureSeedLiteral(d) },
            )
        }
        // The order is built as in resolveList, with the same canonical tie-break.
        val relMatrix = topologicalOrder(deduped, strata, authority) { canonicalKey(it) { d -> seedRank(d.seed) } }
        val ordered = relMatrix.ordered
        val descriptors = ordered.map { it.descriptor }
        // Reachability is computed only when the map descriptors consult it.
        val reachableBelow = if (consultsReachesMap(descriptors)) computeReachableBelow(relMatrix) else null
        val reaches = reachesOf(reachableBelow)
        // The window uses exact seed-payload agreement, as the seed search did.
        val window = sealWindow(
            ordered,
            seed = { it.descriptor.seed },
            agree = { a, b -> mapSeedPayloadsAgree(a.descriptor, b.descriptor) },
            reaches,
        )
        // Maps have no sticky check; conflicts are found per key after the fold.
        val fold = foldMap(descriptors, reaches)
        // A poisoned fold reports the window's pair, as for lists.
        if (fold.poisoned) {
            return MapComposedCell(
                emptyList(),
                emptyList(),
                fold,
                windowInversionPoison(ordered, window, fold.restrictCollision) { d -> pureSeedLiteral(d) },
            )
        }

        // Positions whose entry for a key was removed by the fold do not count as mentioning it.
        val struckByKey = HashMap<Any, MutableSet<Int>>()
        // For each key, the positions whose entry the fold removed are recorded as struck.
        for (r in fold.removed) {
            struckByKey.getOrPut(r.key.valueKey()) { HashSet() } += r.addedByIndex
        }
        // Images are built only for positions inside the window.
        val windowImages = HashMap<Int, Map<Any, MapValueContribution>>(ordered.size)
        val mentionersByKey = HashMap<Any, MutableList<Int>>()
        for (i in ordered.indices) {
            if (!window.includes(i)) continue
            val image = descriptorImage(ordered[i].descriptor)
            windowImages[i] = image
            for (k in image.keys) {
                // A position whose entry at this key was struck does not count as mentioning the
                // key.
                if (struckByKey[k]?.contains(i) == true) continue
                mentionersByKey.getOrPut(k) { ArrayList() } += i
            }
        }
        val leafPoisons = ArrayList<LeafPoison>()
        val seenPaths = HashSet<List<Any>>()
        // Only keys that survive in the fold's entries are scanned.
        for (entry in fold.entries) {
            val keyVK = entry.key.valueKey()
            // A key with no unstruck writer inside the window is skipped.
            val mentioners = mentionersByKey[keyVK] ?: continue
            if (mentioners.size >= 2) {
                // Each mention is the value written at this key by that position.
                val mentions = mentioners.map { LeafMention(it, windowImages.getValue(it).getValue(keyVK)) }
                // The path starts with the top-level key; seenPaths limits the scan to one poison
                // per path across all keys.
                scanLeaf(relMatrix, mentions, listOf(PoisonPathStep.Key(entry.key)), seenPaths, leafPoisons)
            }
        }
        // Leaf poisons are returned alongside an unpoisoned fold rather than replacing it.
        return MapComposedCell(containerOrigins(ordered), descriptors, fold, null, leafPoisons, reachableBelow)
    }

    /** Keyed image of one descriptor: seed entries, then puts, last write per key winning. */
    private fun descriptorImage(d: MapDescriptor): Map<Any, MapValueContribution> {
        // Same layering as in subKeyMentions, but only the valueKey-keyed values are kept.
        val image = LinkedHashMap<Any, MapValueContribution>(d.seedEntries.size + d.put.size)
        for ((k, v) in d.seedEntries) image[k.valueKey()] = v
        for ((k, v) in d.put) image[k.valueKey()] = v
        return image
    }

    /** Lexicographic order over equally long lists of comparables. */
    private object ComparableListComparator : Comparator<List<Comparable<*>>> {
        /**
         * Both lists must have the same length. This holds for the four-part identity and
         * canonical keys that are its only inputs.
         */
        override fun compare(
            a: List<Comparable<*>>,
            b: List<Comparable<*>>,
        ): Int {
            // Elements at the same index must be mutually comparable, because the cast is
            // unchecked.
            for (i in a.indices) {
                @Suppress("UNCHECKED_CAST")
                val c = (a[i] as Comparable<Any>).compareTo(b[i])
                // The first differing element decides the order.
                if (c != 0) return c
            }
            return 0
        }
    }

    /**
     * The text goes into the poison's detail; escapes holds the matching machine tags.
     */
    private class ConflictDetail(
        val text: String,
        val escapes: List<String>,
    )

    /** One contribution to a container cell. */
    class ContainerPoint<D>(
        val stratum: StratumId,
        val contributor: ContributorId,
        val rank: Int,
        val descriptor: D,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val keyLabel: String,
        val scope: ScopeKey,
        val plane: Plane = Plane.Written,
        val displayOrigin: ContainerOrigin? = null,
        val backers: List<ContainerPoint<D>>? = null,
    ) {
        /** The deduplicated group this point stands for; just itself when it has no backers. */
        val backerGroup: List<ContainerPoint<D>>
            get() = backers ?: listOf(this)
    }

    /** A value written at one path by the point at [index] of the ordered list. */
    private class LeafMention(
        val index: Int,
        val value: MapValueContribution,
    )

    /**
     * ABOVE, BELOW and INCOMPARABLE describe the first argument relative to the second.
     */
    private enum class Rel { ABOVE, BELOW, INCOMPARABLE }

    /**
     * i and j index into whatever list the search ran over; restrictCollision selects the
     * structural detail over escapes.
     */
    private class SeedConflict(
        val i: Int,
        val j: Int,
        val restrictCollision: Boolean = false,
    )
}
