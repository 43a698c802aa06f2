package xdcl.data.ast

/** `name = value`. */
data class PropertyAssignment(
    val name: Identifier,
    val value: DataValue,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
