/*
 * Floating-point literal node that stores its value as a Double, along with loc and endLoc.
 */
package xdcl.schema.ast

public data class FloatLiteral(
    val value: Double,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
