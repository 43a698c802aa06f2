/*
 * Import declaration node that wraps a QualifiedName, along with loc and endLoc.
 */
package xdcl.schema.ast

public data class ImportDecl(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
