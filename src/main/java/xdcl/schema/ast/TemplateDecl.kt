package xdcl.schema.ast

/** A `template` declaration: its traits and a root body block. */
data class TemplateDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val root: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
