package xdcl.schema.ast

/** A `trait` declaration. */
data class TraitDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
