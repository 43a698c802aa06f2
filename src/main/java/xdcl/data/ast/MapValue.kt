package xdcl.data.ast

/** `[k: v, …]`. */
data class MapValue(
    val entries: List<MapEntry>,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
