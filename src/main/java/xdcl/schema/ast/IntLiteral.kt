/*
 * Integer literal node that stores its value as a 64-bit Long, along with loc and endLoc.
 */
package xdcl.schema.ast

public data class IntLiteral(
    val value: Long,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
