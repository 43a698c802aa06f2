package xdcl.data.ast

/** `{ … }`: a block without a head. */
data class AnonymousBlock(
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
