package xdcl.conventions

/** Java names of what the host generates for a schema. */
object JavaNames {
    /**
     * The Java simple name of the facade class for the schema simple name [name]: its first letter
     * upper-cased (`tcp` gives `Tcp`), which no Java keyword is; a lone `_`, not a legal Java
     * name, gives `__`.
     */
    fun javaName(name: String): String = if (name == "_") "__" else name.replaceFirstChar { it.uppercaseChar() }
}
