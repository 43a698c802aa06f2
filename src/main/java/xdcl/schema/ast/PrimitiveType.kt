/*
 * Type expression for a primitive type, which is set by exactly one PrimitiveKind entry.
 */
package xdcl.schema.ast

public data class PrimitiveType(
    val kind: PrimitiveKind,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
