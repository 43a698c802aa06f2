/*
 * List type expression whose element type can be any TypeExpr, so list types can nest.
 */
package xdcl.schema.ast

public data class ListType(
    val element: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
