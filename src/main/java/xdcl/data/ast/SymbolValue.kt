package xdcl.data.ast

/** A Symbol literal. */
data class SymbolValue(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
