/*
 * Predicate node that holds a StringLiteral pattern and keeps matchesLoc separate from loc and
 * endLoc.
 */
package xdcl.schema.ast

public data class MatchesPredicate(
    val pattern: StringLiteral,
    val matchesLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate
