package xdcl.data.ast

/**
 * A `///` documentation comment preceding a block or map entry.
 * [text] is its content.
 */
data class DocComment(val text: String, override val loc: Int, override val endLoc: Int) : DataNode
