package xdcl.schema.ast

/** A property inside a `record` body. */
data class PropertyDecl(
    val docs: List<DocComment>,
    val name: Identifier,
    val type: TypeExpr,
    val optional: Boolean,
    val default: LiteralValue?,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
