package xdcl.gradle.defaults

import org.gradle.api.xdcl.PluginDefaults

/**
 * Extraction of plugin contributions from annotated carrier classes. Only classes with a
 * `@PluginDefaults` annotation contribute.
 */
object PluginContributions {
    /**
     * The contribution for each annotated carrier in [carriers], in iteration order. Carriers
     * without the annotation contribute nothing.
     */
    fun extract(carriers: Iterable<Class<*>>): List<PluginContribution> =
        carriers.mapNotNull { carrier ->
            carrier.getAnnotation(PluginDefaults::class.java)?.let {
                // Turning the dependsOn array into a List makes contribution equality compare
                // dependencies by content rather than by array identity.
                PluginContribution(it.pluginId, it.defaults, it.dependsOn.toList(), it.prefabs)
            }
        }
}
