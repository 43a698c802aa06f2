package xdcl.classpath

/** Function reference to [ClasspathSchemaLoader.isSchemaEntry], bound to [receiver]. */
internal class ClasspathSchemaLoaderSchemaEntriesClosure(private val receiver: Any) : (String) -> Boolean {
    /**
     * A receiver other than ClasspathSchemaLoader throws ClassCastException here.
     */
    override fun invoke(entryName: String): Boolean = (receiver as ClasspathSchemaLoader).isSchemaEntry(entryName)
}
