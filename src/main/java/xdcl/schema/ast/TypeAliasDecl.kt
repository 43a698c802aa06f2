package xdcl.schema.ast

/** A type alias declaration naming a [TypeExpr]. */
data class TypeAliasDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
