package xdcl.data.ast

/** A String literal. */
data class StringValue(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
