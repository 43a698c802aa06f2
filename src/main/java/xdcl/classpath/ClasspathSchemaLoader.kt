package xdcl.classpath

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile

import xdcl.eval.NamedSchema

const val PACKED_ROOT: String = "META-INF/xdcl"

/**
 * Discovers and loads xdcl schemas: `*.xdsl` under the [PREFIX] tree, from
 * JARs or from directories.
 *
 * Output is a flat list of [NamedSchema], each renamed with a `<root>!` prefix
 * (a root being a JAR or a directory); the per-root prefix keeps names from
 * different roots apart.
 */
object ClasspathSchemaLoader {

    private const val PREFIX = "META-INF/xdcl/"
    private const val SUFFIX = ".xdsl"

    /**
     * Names of every plugin known to the artifacts: both `.xdcl` defaults
     * entries under [PREFIX] and Gradle plugin descriptors under
     * `META-INF/gradle-plugins/`.
     */
    fun allPluginIdsFromJars(jars: List<File>): Set<String> {
        // A linked set drops ids that several JARs declare and keeps first-seen order.
        val ids = linkedSetOf<String>()
        for (jar in jars) {
            // Directories and missing paths are skipped because JarFile can only open a regular
            // file.
            if (!jar.isFile) continue
            JarFile(jar).use { jf ->
                for (entry in jf.entries().asSequence()) {
                    if (entry.isDirectory) continue
                    when {
                        isDefaultsEntry(entry.name) ->
                            ids += entry.name.substringAfterLast('/').removeSuffix(DEFAULTS_SUFFIX)
                        isGradlePluginDescriptor(entry.name) ->
                            ids += entry.name.substringAfterLast('/').removeSuffix(PROPERTIES_SUFFIX)
                    }
                }
            }
        }
        return ids
    }

    /** `.xdsl` schemas under a set of directory roots, in directory order. */
    fun loadDirectories(roots: List<SchemaRoot>): List<NamedSchema> =
        toNamedSchemas(roots.map { directoryRoot(it) })

    private const val DEFAULTS_SUFFIX = ".xdcl"
    private const val GRADLE_PLUGINS_PREFIX = "META-INF/gradle-plugins/"
    private const val PROPERTIES_SUFFIX = ".properties"

    /**
     * Plugin defaults (`.xdcl`) shipped in the dependency JARs. Each file's name,
     * without the extension, is the plugin id.
     */
    fun defaultsDocsFromJars(jars: List<File>): List<PluginDefaultsDoc> {
        val roots = jars
            .filter { it.isFile }
            .map { jar ->
                jarRoot(jar, isEntry = ClasspathSchemaLoader::isDefaultsEntry)
            }
        // The names are indexed in step with roots, so names[i] is the prefix of roots[i].
        val names = disambiguatedNames(roots)
        return roots.flatMapIndexed { i, root ->
            root.entries.map { (path, source) ->
                PluginDefaultsDoc(
                    path.substringAfterLast('/').removeSuffix(DEFAULTS_SUFFIX),
                    "${names[i]}!$path",
                    source,
                )
            }
        }
    }

    /**
     * Copies schema entries from [jar]. The destination root is resolved lazily
     * through [into] — it is only consulted when the JAR carries schemas at all.
     * Paths are kept verbatim (all metadata entries live under the namespaced
     * [PREFIX]) and traversal entries are rejected. Returns the number of files
     * written.
     */
    fun extract(jar: File, into: () -> File): Int {
        var count = 0
        JarFile(jar).use { jf ->
            val root by lazy(into)
            for (entry in jf.schemaEntries()) {
                // Entry names keep their PREFIX path under root, and isSchemaEntry has already
                // rejected any ".." segment, so targets stay inside root.
                val target = File(root, entry.name)
                // Entries may sit in nested folders, so parent directories are created before each
                // write.
                target.parentFile.mkdirs()
                jf.getInputStream(entry).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                count++
            }
        }
        return count
    }

    /** The matching entries of one JAR, sorted by name, with their UTF-8 contents. */
    private fun jarRoot(jar: File, isEntry: (String) -> Boolean): Root {
        // toList() runs inside use, so every stream is read before the JarFile closes; a lazy
        // sequence would be read after close.
        val entries = JarFile(jar).use { jf ->
            jf.entriesMatching(isEntry)
                .sortedBy { it.name }
                .map { entry -> entry.name to jf.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) } }
                .toList()
        }
        return Root(jar.name, owner = null, jar.absolutePath, entries)
    }

    private fun directoryRoot(source: SchemaRoot): Root {
        // Relative paths use '/' on every OS, so the PREFIX check and the sorted order match JAR
        // entry names.
        val entries = source.directory.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(source.directory).invariantSeparatorsPath }
            .filter { isSchemaEntry(it) }
            .sorted()
            .map { it to source.directory.resolve(it).readText() }
            .toList()
        return Root(source.directory.name, source.owner, source.directory.absolutePath, entries)
    }

    /**
     * name is the default prefix, owner and path break ties, and entries pairs each relative path
     * with its text.
     */
    private class Root(
        val name: String,
        val owner: String?,
        val path: String,
        val entries: List<Pair<String, String>>,
    )

    /**
     * Renames each entry to `<root>!<entry-path>` (see [disambiguatedNames]).
     * Name collisions across the overall flat namespace are impossible by
     * construction: the names inside one root are unique, and distinct roots
     * have distinct prefixes.
     */
    private fun toNamedSchemas(roots: List<Root>): List<NamedSchema> {
        val names = disambiguatedNames(roots)
        return roots.flatMapIndexed { i, root ->
            root.entries.map { (path, source) -> NamedSchema("${names[i]}!$path", source) }
        }
    }

    /**
     * Root prefixes for the `<root>!<name>` form, chosen per root: the bare
     * name if it is unique, else `name@owner` if that is unique, else
     * `name@path`.
     */
    private fun disambiguatedNames(roots: List<Root>): List<String> {
        // Example: two "lib" roots owned by A and B become "lib@A" and "lib@B". If both are owned
        // by A, or have no owner as JAR roots do, each gets "lib@<absolute path>".
        val byName = roots.groupingBy { it.name }.eachCount()
        val byNameAndOwner = roots.groupingBy { it.name to it.owner }.eachCount()
        return roots.map {
            when {
                // Every root was counted above, so getValue cannot miss.
                byName.getValue(it.name) == 1 -> it.name
                it.owner != null && byNameAndOwner.getValue(it.name to it.owner) == 1 ->
                    "${it.name}@${it.owner}"
                else -> "${it.name}@${it.path}"
            }
        }
    }

    private fun JarFile.schemaEntries(): Sequence<JarEntry> = entriesMatching(::isSchemaEntry)

    private fun JarFile.entriesMatching(predicate: (String) -> Boolean): Sequence<JarEntry> =
        entries().asSequence().filter { !it.isDirectory && predicate(it.name) }

    /** True for a `.xdsl` schema entry safely placed under [PREFIX]. */
    internal fun isSchemaEntry(name: String): Boolean = isEntry(name, SUFFIX)

    /** True for an `.xdcl` defaults entry safely placed under [PREFIX]. */
    internal fun isDefaultsEntry(name: String): Boolean = isEntry(name, DEFAULTS_SUFFIX)

    /**
     * True for a Gradle plugin descriptor `META-INF/gradle-plugins/<id>.properties`
     * without `..` path segments.
     */
    private fun isGradlePluginDescriptor(name: String): Boolean {
        if (!name.startsWith(GRADLE_PLUGINS_PREFIX) || !name.endsWith(PROPERTIES_SUFFIX)) return false
        return name.splitToSequence('/').none { it == ".." }
    }

    private fun isEntry(name: String, suffix: String): Boolean {
        if (!name.startsWith(PREFIX) || !name.endsWith(suffix)) return false
        // A prefix check alone would pass "META-INF/xdcl/../x.xdsl", so any ".." segment is
        // refused.
        return name.splitToSequence('/').none { it == ".." }
    }
}
