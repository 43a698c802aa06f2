/*
 * Identifier node that carries a name string together with its loc and endLoc.
 */
package xdcl.schema.ast

public data class Identifier(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
