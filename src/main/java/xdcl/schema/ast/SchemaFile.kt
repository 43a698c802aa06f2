package xdcl.schema.ast

/** A whole `.xdsl` file. */
data class SchemaFile(
    val pkg: PackageDecl?,
    val imports: List<ImportDecl>,
    val decls: List<TopLevelDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
