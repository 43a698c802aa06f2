/*
 * Type expression naming another type by its qualified name, with loc and endLoc positions.
 */
package xdcl.schema.ast

data class TypeRef(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
