/*
 * Holds a boolean literal's value with its start and end positions.
 */
package xdcl.schema.ast

data class BoolLiteral(val value: Boolean, override val loc: Int, override val endLoc: Int) : LiteralValue
