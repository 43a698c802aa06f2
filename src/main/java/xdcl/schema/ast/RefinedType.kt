package xdcl.schema.ast

/** `T where P`. */
data class RefinedType(
    val base: TypeExpr,
    val predicate: Predicate,
    val whereLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
