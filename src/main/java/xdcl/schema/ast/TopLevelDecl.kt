package xdcl.schema.ast

/** A top-level declaration: an extension, record, template, trait or type alias. */
sealed interface TopLevelDecl : SchemaNode {
    val docs: List<DocComment>
    /**
     * Every sealed implementation must supply a name, so callers need no casting.
     */
    val name: Identifier
}
