package xdcl.schema.ast

/** A predicate that accepts a value only if it is one of a set of literal values. */
data class SetMembershipPredicate(
    val values: List<LiteralValue>,
    val inLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate
