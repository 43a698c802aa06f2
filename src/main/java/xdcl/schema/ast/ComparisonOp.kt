/*
 * Enumerates the six operators a comparison predicate can place between subject and value.
 */
package xdcl.schema.ast

enum class ComparisonOp { EQ, NEQ, LT, LE, GT, GE }
