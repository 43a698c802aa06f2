package xdcl.gradle

import xdcl.eval.NamedSchema

/**
 * Loads the XDCL Gradle plugin's bootstrap schema documents from classpath resources.
 */
object BootstrapSchemas {
    private const val RESOURCE = "xdcl-bootstrap/settings-bootstrap.xdsl"

    /**
     * Documents are registered under the bare file name, not the resource path.
     */
    private const val DOCUMENT_NAME = "settings-bootstrap.xdsl"

    /** The bootstrap documents in registration order (a single document). */
    fun all(): List<NamedSchema> = listOf(NamedSchema(DOCUMENT_NAME, read(RESOURCE)))

    /**
     * Classloader lookup takes the path without a leading slash; a missing resource throws
     * IllegalStateException instead of returning null.
     */
    private fun read(resource: String): String =
        javaClass.classLoader.getResourceAsStream(resource)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("bootstrap schema resource not found on the classpath: $resource")
}
