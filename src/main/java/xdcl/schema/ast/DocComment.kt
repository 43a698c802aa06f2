package xdcl.schema.ast

/**
 * A `///` documentation line preceding a declaration.
 * [text] is the line content.
 */
data class DocComment(val text: String, override val loc: Int, override val endLoc: Int) : SchemaNode
