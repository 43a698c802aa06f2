package xdcl.schema.ast

/** Predicate that [subject] lies `in` the range from [lo] to [hi]. */
data class RangeMembershipPredicate(
    val subject: PredicateSubject,
    val lo: LiteralValue,
    val hi: LiteralValue,
    val inLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate
