package xdcl.defaults

/**
 * A (possibly partial) order on [ContributorId]s. A comparison
 * answers strictly above, strictly below, or incomparable; the
 * order is never enumerated.
 */
fun interface AuthorityOrder {
    fun compare(a: ContributorId, b: ContributorId): Authority

    companion object {
        /**
         * The null order: every pair is incomparable.
         */
        val NONE = AuthorityOrder { _, _ -> Authority.INCOMPARABLE }

        /**
         * Build an [AuthorityOrder] from a declared `dependsOn`
         * relation: `a` is above `b` when `b` is reachable from
         * `a` via one or more `dependsOn` edges and not the other
         * way round. Mutually reachable pairs are incomparable.
         */
        fun reachability(dependsOn: Map<ContributorId, Set<ContributorId>>): AuthorityOrder {
            // Targets that never appear as keys are added so the closure keeps edges into them.
            val allIds = dependsOn.keys + dependsOn.values.flatten()
            val closure = transitiveClosure(allIds, dependsOn)
            return AuthorityOrder { a, b ->
                val aReachesB = closure[a]?.contains(b) ?: false
                // An id absent from the relation reaches nothing, so it is incomparable to every
                // id.
                val bReachesA = closure[b]?.contains(a) ?: false
                when {
                    // Ids on a shared cycle reach each other; they are treated as incomparable
                    // rather than each above the other.
                    aReachesB && bReachesA -> Authority.INCOMPARABLE
                    aReachesB -> Authority.ABOVE
                    bReachesA -> Authority.BELOW
                    else -> Authority.INCOMPARABLE
                }
            }
        }

        /**
         * Detect a cycle in the `dependsOn` graph. Returns a list
         * of nodes forming a cycle (first element repeated at the
         * end), or null if none exists.
         */
        fun findCycle(dependsOn: Map<ContributorId, Set<ContributorId>>): List<ContributorId>? {
            // Insertion order is the current DFS path, so the cycle can be sliced from it.
            val onStack = LinkedHashSet<ContributorId>()
            val done = HashSet<ContributorId>()

            fun visit(n: ContributorId): List<ContributorId>? {
                onStack.add(n)
                for (d in dependsOn[n] ?: emptySet()) {
                    // A back edge closes a cycle starting at d.
                    if (d in onStack) {
                        // With path A, B, C and an edge C→B, this yields [B, C, B].
                        return onStack.dropWhile { it != d } + d
                    }
                    if (d !in done) {
                        val c = visit(d)
                        if (c != null) return c
                    }
                }
                onStack.remove(n)
                // A finished node has no cycle reachable from it, so it is never visited again.
                done.add(n)
                return null
            }

            for (n in dependsOn.keys) {
                if (n !in done) {
                    val c = visit(n)
                    if (c != null) return c
                }
            }
            return null
        }
    }
}
