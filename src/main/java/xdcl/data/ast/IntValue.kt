package xdcl.data.ast

/** A Int literal. */
data class IntValue(
    val value: Long,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
