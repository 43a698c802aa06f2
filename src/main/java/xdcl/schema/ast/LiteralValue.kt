/*
 * Sealed root of the literal nodes, so a when expression over it can be exhaustive.
 */
package xdcl.schema.ast

public sealed interface LiteralValue : SchemaNode
