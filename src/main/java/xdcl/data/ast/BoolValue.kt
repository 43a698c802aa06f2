package xdcl.data.ast

/** A Bool literal. */
data class BoolValue(
    val value: Boolean,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
