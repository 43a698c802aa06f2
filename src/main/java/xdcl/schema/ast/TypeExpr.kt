package xdcl.schema.ast

/** A type expression. */
sealed interface TypeExpr : SchemaNode
