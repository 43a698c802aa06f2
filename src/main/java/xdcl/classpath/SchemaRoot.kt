package xdcl.classpath

import java.io.File

/** A source root of bundled `.xdsl` schemas. [owner] is a human label; [project] is the structured
 * identity for a project source (`null` for extracted jars). */
data class SchemaRoot(val directory: File, val owner: String?, val project: ProjectOwner? = null)
