/*
 * Compares a predicate subject against a literal value using one comparison operator.
 */
package xdcl.schema.ast

data class ComparisonPredicate(
    val subject: PredicateSubject,
    val op: ComparisonOp,
    val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate
