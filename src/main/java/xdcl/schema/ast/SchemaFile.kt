package xdcl.schema.ast

/** A whole `.xdcl` file. */
data class SchemaFile(
    val pkg: PackageDecl?,
    val imports: List<ImportDecl>,
    val decls: List<TopLevelDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
