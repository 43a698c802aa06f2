/*
 * A name written in a data document, with its start and end locations.
 */
package xdcl.data.ast

public data class Identifier(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
