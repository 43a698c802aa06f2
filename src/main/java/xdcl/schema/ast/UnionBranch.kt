/*
 * One union alternative: its type expression plus attached doc comments.
 */
package xdcl.schema.ast

data class UnionBranch(
    val docs: List<DocComment>,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
