package xdcl.schema.ast

/** A string literal. */
data class StringLiteral(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
