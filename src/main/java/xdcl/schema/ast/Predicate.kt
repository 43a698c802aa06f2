/*
 * Sealed root of the predicate nodes, such as MatchesPredicate, so a when expression over it can
 * be exhaustive.
 */
package xdcl.schema.ast

public sealed interface Predicate : SchemaNode
