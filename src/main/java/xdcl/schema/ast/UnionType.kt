/*
 * Type expression made of an ordered list of union branches, with loc and endLoc positions.
 */
package xdcl.schema.ast

data class UnionType(
    val branches: List<UnionBranch>,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
