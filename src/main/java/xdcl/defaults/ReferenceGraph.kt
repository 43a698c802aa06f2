package xdcl.defaults

/**
 * The **reference graph** and its derived ordering — the SCC decomposition and
 * the free cross-file evaluation order.
 *
 * The graph is generic: callers supply the node set and a precomputed adjacency
 * map ([edges]`[n]` = the nodes `n` references).
 *
 * Everything here is deterministic: SCC ids, the order they are emitted in, and
 * the tie-break within an SCC are all fixed functions of `(nodes, edges)`.
 *
 * Edges to names that are not in [nodes] are ignored for the ordering.
 * Self-loops count as cycles.
 */
internal object ReferenceGraph {

    /**
     * @param sccOf the strongly-connected component containing each node.
     * @param cyclic nodes involved in any reference cycle (self-reference or a
     *   member of an SCC with more than one node).
     * @param order the cross-file evaluation order: SCCs in dependency order
     *   (acyclic references resolve before the nodes that use them), the nodes
     *   inside each SCC expanded in deterministic order.
     */
    class Analysis(
        val sccOf: Map<String, Set<String>>,
        val cyclic: Set<String>,
        val order: List<String>,
    )

    fun analyze(nodes: Set<String>, edges: Map<String, Set<String>>): Analysis {
        if (nodes.isEmpty()) return Analysis(emptyMap(), emptySet(), emptyList())

        val reach = transitiveClosure(nodes, edges)

        // A node is cyclic iff it is in a self-reference or a multi-node SCC.
        val cyclic = nodes.filterTo(LinkedHashSet()) { it in reach.getValue(it) }

        // Canonical SCC partition, identified by its minimum member: a node plus
        // every node it reaches that reaches it back.
        val sccOf = LinkedHashMap<String, Set<String>>()
        for (n in nodes) {
            // Adding n itself keeps an acyclic node in a singleton component even though it does
            // not reach itself.
            sccOf[n] = setOf(n) + reach.getValue(n).filter { m -> n in reach.getValue(m) }
        }
        /**
         * Ids compare as strings, so each component's id is its lexicographically smallest member,
         * the same whichever member it is computed from.
         */
        fun sccId(n: String) = sccOf.getValue(n).min()
        /**
         * Sorting members fixes the tie-break inside a component.
         */
        val members: Map<String, List<String>> = nodes.groupBy(::sccId).mapValues { it.value.sorted() }

        // Condensation: successor SCCs = SCCs of outgoing edges.
        val successors: Map<String, Set<String>> = members.mapValues { (id, ns) ->
            ns.flatMapTo(LinkedHashSet()) { n ->
                (edges[n] ?: emptySet<String>()).filter { it in nodes }.map { sccId(it) }
            }.apply { remove(id) }
        }

        // Precedence ordering: repeatedly place the smallest SCC whose successors
        // are all placed already, falling back to the smallest remaining SCC.
        val placed = LinkedHashSet<String>()
        val remaining = members.keys.toMutableList()
        while (remaining.isNotEmpty()) {
            // A component is placed only after every component it references. For example, A↔B and
            // C→A give ids A and C, C waits for A, and the order is [A, B, C].
            val ready = remaining.filter { id -> successors.getValue(id).all { it in placed } }
            val next = ready.ifEmpty { remaining }.min()
            placed.add(next)
            remaining.remove(next)
        }

        val order = placed.flatMap { members.getValue(it) }
        return Analysis(sccOf, cyclic, order)
    }
}
