package xdcl.data.ast

/** A Float literal. */
data class FloatValue(
    val value: Double,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
