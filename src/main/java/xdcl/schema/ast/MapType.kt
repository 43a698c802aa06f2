/*
 * Map type expression that pairs a key TypeExpr with a value TypeExpr, and both can nest.
 */
package xdcl.schema.ast

public data class MapType(
    val key: TypeExpr,
    val value: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
