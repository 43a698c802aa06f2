package xdcl.schema.ast

/** A record declaration with its traits and properties. */
data class RecordDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
