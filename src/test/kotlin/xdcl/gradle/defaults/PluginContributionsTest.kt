/*
 * Tests that plugin contributions are read from @PluginDefaults on the given classes, in the order
 * the classes are passed.
 */
package xdcl.gradle.defaults

import kotlin.test.assertEquals
import org.gradle.api.xdcl.PluginDefaults
import org.junit.jupiter.api.Test

class PluginContributionsTest {
    @PluginDefaults(pluginId = "acme.app", defaults = "app {}", dependsOn = ["acme.base"], prefabs = "prefab {}")
    private class App

    @PluginDefaults(pluginId = "acme.base", defaults = "base {}")
    private class Base

    private class Plain

    @Test
    fun `annotated carriers contribute in order, others are skipped`() {
        // Plain has no annotation and is skipped. Base omits dependsOn and prefabs, which default
        // to an empty list and "".
        assertEquals(
            listOf(
                PluginContribution("acme.app", "app {}", listOf("acme.base"), "prefab {}"),
                PluginContribution("acme.base", "base {}", emptyList(), ""),
            ),
            PluginContributions.extract(listOf(App::class.java, Plain::class.java, Base::class.java)),
        )
    }
}
