package xdcl.schema.ast

/** Dotted package name as plain strings; empty if no package. */
val SchemaFile.packageParts: List<String>
    get() = pkg?.name?.parts?.map { it.name } ?: emptyList()

/** Dotted package name joined with `.`; empty string if there is no package. */
val SchemaFile.packageName: String
    get() = packageParts.joinToString(".")

/** Dotted package name joined with `.`, or `null` if there is no package declaration. */
val SchemaFile.packageNameOrNull: String?
    get() = pkg?.name?.parts?.joinToString(".") { it.name }
