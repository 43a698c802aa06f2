/*
 * Top-level extension declaration holding doc lines, a name, two trait lists and a constrained
 * body root.
 */
package xdcl.schema.ast

data class ExtensionDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val targetTraits: List<TypeRef>,
    val root: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
