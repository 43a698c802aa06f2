package xdcl.data.ast

/** `[a, b, …]`. */
data class ListValue(
    val elements: List<DataValue>,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
