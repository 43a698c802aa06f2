package xdcl.schema.ast

/** `a.b.c` qualified reference. */
data class QualifiedName(
    val parts: List<Identifier>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
