package xdcl.defaults

/**
 * Transitive closure: returns a map from each node to its full
 * reachable-set under [edges], restricted to [nodes]. Used by
 * [AuthorityOrder.reachability].
 */
fun <N> transitiveClosure(nodes: Set<N>, edges: Map<N, Set<N>>): Map<N, Set<N>> {
    return nodes.associateWith { start ->
        val acc = LinkedHashSet<N>()
        // Edges to nodes outside the given set are ignored.
        val stack = ArrayDeque(edges[start].orEmpty().filter { it in nodes })
        while (stack.isNotEmpty()) {
            val d = stack.removeLast()
            // A node already seen is not expanded again, so cycles terminate; start is included
            // only if a cycle leads back to it.
            if (acc.add(d)) {
                stack.addAll(edges[d].orEmpty().filter { it in nodes })
            }
        }
        acc
    }
}

/**
 * Keep the [items] of the highest stratum precedence, group them
 * by [contributorOf], refine each group through [refineGroup],
 * then return the entries of every contributor that no other
 * contributor is above. Throws if [items] is empty.
 */
inline fun <T> maximalAntichain(
    items: List<T>,
    stratumOf: (T) -> StratumId,
    contributorOf: (T) -> ContributorId,
    strata: Strata,
    authority: AuthorityOrder,
    refineGroup: (List<T>) -> List<T> = { it }
): List<T> {
    // maxOf throws on an empty list.
    val topPrec = items.maxOf { strata.precedence(stratumOf(it)) }
    val top = items.filter { strata.precedence(stratumOf(it)) == topPrec }
    val perContributor = top.groupBy(contributorOf).mapValues { refineGroup(it.value) }
    val keys = perContributor.keys
    // Refinement runs first, so a contributor whose group refines to empty still removes
    // contributors it is above.
    val kept = keys.filter { c ->
        keys.none { d -> d != c && authority.compare(d, c) == Authority.ABOVE }
    }
    return kept.flatMap { perContributor.getValue(it) }
}
