package xdcl.schema.ast

/**
 * A deterministic, single-line *surface* form of a [TypeExpr]: equal types give
 * equal strings. A type reference is rendered as its full dotted name when
 * [qualified] is true and as the bare final segment when false. The `where …`
 * predicate of a refined type is elided.
 */
fun TypeExpr.surfaceString(qualified: Boolean = true): String = when (this) {
    is PrimitiveType -> kind.name
    is TypeRef -> if (qualified) name.parts.joinToString(".") { it.name } else name.parts.last().name
    is ListType -> "[${element.surfaceString(qualified)}]"
    is MapType -> "[${key.surfaceString(qualified)}: ${value.surfaceString(qualified)}]"
    is UnionType -> branches.joinToString(" | ") { it.type.surfaceString(qualified) }
    is RefinedType -> base.surfaceString(qualified) + " where …"
}
