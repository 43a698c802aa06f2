/*
 * Resolves real jars through a Gradle test project and a file-based Maven repository, then checks
 * that the schema transform, the root listing and registry assembly agree. Jars holding
 * META-INF/xdcl schemas become roots and other jars do not. The records those schemas declare
 * reach the assembled registry.
 */
package xdcl.classpath

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import xdcl.gradle.AppliedBuildRef
import xdcl.gradle.AssemblyResult
import xdcl.gradle.SettingsRegistryAssembler
import xdcl.gradle.UniverseComposer

class SchemaArtifactsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `schema jars of a Gradle classpath assemble into a registry`() {
        val repo = dir.resolve("repo")
        // The path follows the Maven layout group/module/version/module-version.jar, so the
        // coordinates acme:widgets:1.0 resolve to this file.
        writeJar(repo.resolve("acme/widgets/1.0/widgets-1.0.jar"), "META-INF/xdcl/acme/widgets.xdsl" to "package acme\nrecord Widget { name: String }")
        writeJar(repo.resolve("acme/plain/1.0/plain-1.0.jar"), "acme/Plain.class" to "")
        writeJar(repo.resolve("acme/gears/1.0/gears-1.0.jar"), "META-INF/xdcl/gears.xdsl" to "package gears\nrecord Gear { teeth: Int }")

        val project = ProjectBuilder.builder().withProjectDir(dir.resolve("app")).withName("app").build()
        // artifact() lets Gradle resolve a module from its jar alone, since the repository holds
        // no metadata files.
        project.repositories.maven { it.setUrl(repo); it.metadataSources { sources -> sources.artifact() } }
        val classpath = project.configurations.create("classpath")
        for (module in listOf("widgets", "plain", "gears")) project.dependencies.add(classpath.name, "acme:$module:1.0")
        // The transform is registered before the configuration is first resolved below.
        SchemaArtifacts.registerTransform(project.dependencies)

        val roots = SchemaArtifacts.schemaRoots(classpath)
        // The plain jar holds no schema entry, so only two roots appear. Each is named after its
        // jar and owned by its coordinates, with no project.
        assertEquals(
            listOf(Triple("widgets-1.0.jar", "acme:widgets:1.0", null), Triple("gears-1.0.jar", "acme:gears:1.0", null)),
            roots.map { Triple(it.directory.name, it.owner, it.project) },
        )
        assertEquals(roots.map { it.directory }, SchemaArtifacts.schemaDirectories(classpath).files.toList())
        // externalJars keeps every resolved jar, the plain one included, in declaration order.
        assertEquals(listOf("widgets-1.0.jar", "plain-1.0.jar", "gears-1.0.jar"), SchemaArtifacts.externalJars(classpath).map { it.name })
        // The only project component is the resolving project itself (the root component).
        val builds = UniverseComposer.appliedBuildRefs(classpath)
        assertEquals(listOf(AppliedBuildRef(":", ":")), builds)

        val result = SettingsRegistryAssembler.assemble(UniverseComposer.compose(roots, builds))
        val registry = assertIs<AssemblyResult.Assembled>(result).registry
        // Each record, declared in a different package in a different jar, resolves exactly once.
        assertEquals(listOf(1, 1), listOf("Widget", "Gear").map { registry.recordsWithSimpleName(it).size })
    }
}
