/*
 * Tests the classpath schema loader against real temporary directories and jars. Directory roots
 * must yield schema documents named after root and owner. Jars must yield plugin ids, plugin
 * defaults documents and an extraction of their schemas, with entries that climb out through ".."
 * left out. writeJar is also used by the artifacts test in this package.
 */
package xdcl.classpath

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import xdcl.eval.NamedSchema

/** Writes a jar at [file] holding each entry's name and text. */
internal fun writeJar(file: File, vararg entries: Pair<String, String>): File {
    file.parentFile.mkdirs()
    JarOutputStream(file.outputStream()).use { out ->
        for ((name, text) in entries) {
            out.putNextEntry(JarEntry(name))
            // Each entry's text becomes its bytes, so an empty text gives an empty entry.
            out.write(text.toByteArray())
        }
    }
    return file
}

class ClasspathSchemaLoaderTest {
    @TempDir
    lateinit var dir: File

    private fun root(path: String, owner: String?, vararg files: String): SchemaRoot {
        val directory = dir.resolve(path)
        // Each file's text is its own relative path, so an expected document shows which file it
        // came from.
        for (file in files) directory.resolve(file).apply { parentFile.mkdirs() }.writeText(file)
        return SchemaRoot(directory, owner)
    }

    @Test
    fun `directories give their schemas under disambiguated root names`() {
        val a = root("a/schemas", "x", "META-INF/xdcl/b.xdsl", "META-INF/xdcl/p/a.xdsl", "META-INF/xdcl/d.xdcl", "c.xdsl")
        val b = root("b/schemas", "y", "META-INF/xdcl/b.xdsl")
        val c = root("c/schemas", "y", "META-INF/xdcl/c.xdsl")
        val other = root("other", null, "META-INF/xdcl/o.xdsl")
        // Only .xdsl files under META-INF/xdcl count, so d.xdcl and the top-level c.xdsl are
        // absent. Owner y is shared by two roots, so those names carry the absolute directory
        // instead; a null owner leaves the bare directory name.
        assertEquals(
            listOf(
                NamedSchema("schemas@x!META-INF/xdcl/b.xdsl", "META-INF/xdcl/b.xdsl"),
                NamedSchema("schemas@x!META-INF/xdcl/p/a.xdsl", "META-INF/xdcl/p/a.xdsl"),
                NamedSchema("schemas@${b.directory.absolutePath}!META-INF/xdcl/b.xdsl", "META-INF/xdcl/b.xdsl"),
                NamedSchema("schemas@${c.directory.absolutePath}!META-INF/xdcl/c.xdsl", "META-INF/xdcl/c.xdsl"),
                NamedSchema("other!META-INF/xdcl/o.xdsl", "META-INF/xdcl/o.xdsl"),
            ),
            ClasspathSchemaLoader.loadDirectories(listOf(a, b, c, other)),
        )
    }

    @Test
    fun `jars give plugin ids, defaults and extracted schemas, refusing traversal`() {
        val jar = writeJar(
            dir.resolve("lib.jar"),
            "META-INF/xdcl/p/a.xdsl" to "schema",
            "META-INF/xdcl/../evil.xdsl" to "evil",
            "META-INF/xdcl/acme.app.xdcl" to "defaults",
            "META-INF/xdcl/../acme.evil.xdcl" to "evil",
            "META-INF/gradle-plugins/acme.gradle.properties" to "",
        )
        val plain = writeJar(dir.resolve("plain.jar"), "Plain.class" to "")
        // Ids come from both the .xdcl defaults name and the gradle-plugins properties name. The
        // traversing entry, the plain jar and the missing file add none, and the missing file
        // raises nothing.
        assertEquals(
            setOf("acme.app", "acme.gradle"),
            ClasspathSchemaLoader.allPluginIdsFromJars(listOf(jar, plain, dir.resolve("missing.jar"))),
        )
        assertEquals(
            listOf(PluginDefaultsDoc("acme.app", "lib.jar!META-INF/xdcl/acme.app.xdcl", "defaults")),
            ClasspathSchemaLoader.defaultsDocsFromJars(listOf(jar, plain)),
        )
        val out = dir.resolve("out")
        // The result is the count of schemas written: the nested one is extracted and the
        // traversing one is not.
        assertEquals(1, ClasspathSchemaLoader.extract(jar) { out })
        assertEquals(listOf(out.resolve("META-INF/xdcl/p/a.xdsl")), out.walk().filter { it.isFile }.toList())
        // The lambda throws if called, so this proves no output directory is asked for when a jar
        // holds no schemas.
        assertEquals(0, ClasspathSchemaLoader.extract(plain) { error("no schemas, no directory") })
    }
}
