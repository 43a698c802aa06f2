package xdcl.defaults

/**
 * The shadowing **precedence** over strata — a totally ordered set.
 * `precedence(high) > precedence(low)` means `high` shadows `low`.
 *
 * It is built from an **explicitly lowest-to-highest** list of strata (no
 * presumed labels). A host supplies its own ordering via [of].
 */
public class Strata private constructor(
    private val rankByLabel: Map<String, Int>,
) {
    public companion object {
        /** Build a totally ordered [Strata] from a lowest-to-highest stratum list. */
        public fun of(lowestToHighest: List<StratumId>): Strata {
            // Rank is the list index, so [base, site, user] gives base 0 and user 2. A label
            // listed twice keeps its later, higher index, because associate lets the last pair
            // win.
            val ranks = lowestToHighest.withIndex().associate { (i, s) -> s.label to i }
            return Strata(ranks)
        }

        /** A set with a single stratum of any label. */
        public fun single(s: StratumId): Strata = of(listOf(s))
    }

    /** Precedence rank, or null if [s] is not part of this ordering. */
    public fun precedenceOrNull(s: StratumId): Int? = rankByLabel[s.label]

    /** Precedence rank; throws if [s] is not part of this ordering. */
    public fun precedence(s: StratumId): Int =
        precedenceOrNull(s)
            ?: error("stratum '${s.label}' is not part of this Strata order")
}
