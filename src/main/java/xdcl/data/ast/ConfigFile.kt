package xdcl.data.ast

/** A parsed data document: its top-level bodies, in source order. */
data class ConfigFile(
    val bodies: List<NamedBlock>,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
