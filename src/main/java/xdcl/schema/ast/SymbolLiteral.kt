package xdcl.schema.ast

/** A symbol literal. */
data class SymbolLiteral(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
