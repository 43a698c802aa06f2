/*
 * Tests that composing schema roots, applied builds and plugin contributions yields a universe. It
 * also checks that rebuilding that universe from its interface members alone gives an equal value,
 * and that replacing the plugin defaults gives the same result as composing with the new list from
 * scratch.
 */
package xdcl.gradle

import java.io.File
import kotlin.test.assertEquals
import org.gradle.api.xdcl.internal.UniverseComposition
import org.junit.jupiter.api.Test
import xdcl.classpath.ProjectOwner
import xdcl.classpath.SchemaRoot
import xdcl.gradle.defaults.PluginContribution

class UniverseComposerTest {
    /**
     * One root is owned by project :lib in build ':' and the jar root has no owner, so both shapes
     * of owner must round-trip.
     */
    private val roots = listOf(SchemaRoot(File("lib"), "project :lib", ProjectOwner(":", ":lib")), SchemaRoot(File("x.jar"), "acme:x:1"))
    private val builds = listOf(AppliedBuildRef(":", ":lib"))

    @Test
    fun `composes the bootstrap and inputs, materializes and replaces plugin defaults`() {
        val app = PluginContribution("acme.app", "app {}", listOf("acme.base"), "prefab {}")
        val composed = UniverseComposer.compose(roots, builds, listOf(app))
        assertEquals("settings-bootstrap.xdsl", composed.bootstrapSchemas.single().documentName)
        assertEquals(roots, composed.classpathRoots.map { it.toSchemaRoot() })
        assertEquals(builds, composed.appliedBuilds)
        assertEquals(
            listOf(listOf("acme.app", "app {}", "prefab {}", listOf("acme.base"))),
            composed.pluginDefaults.map { listOf(it.pluginId, it.defaults, it.prefabs, it.dependsOn) },
        )
        // The delegating anonymous object exposes only UniverseComposition's members, so
        // materialize must rebuild an equal composition from those members.
        assertEquals(composed, UniverseComposer.materialize(object : UniverseComposition by composed {}))
        val base = PluginContribution("acme.base", "base {}", emptyList())
        // The defaults are replaced, not appended: the result equals a composition made with base
        // alone.
        assertEquals(UniverseComposer.compose(roots, builds, listOf(base)), composed.withPluginDefaults(listOf(base)))
    }
}
