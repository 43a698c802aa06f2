package xdcl.schema.ast

/**
 * A constrained record body: a [rootName] then property lines.
 * Used by `extension` roots.
 */
data class BodyBlock(
    val rootName: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
