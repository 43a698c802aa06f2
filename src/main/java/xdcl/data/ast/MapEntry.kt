package xdcl.data.ast

/** `key: value` inside a [MapValue], with the doc comment preceding it. */
data class MapEntry(
    val key: DataValue,
    val value: DataValue,
    val docComment: DocComment?,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
