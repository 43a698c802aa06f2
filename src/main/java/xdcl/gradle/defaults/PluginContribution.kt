package xdcl.gradle.defaults

/**
 * A plugin-contributed default or prefab, as carried into the `pluginDefaults` entries of
 * [org.gradle.api.xdcl.internal.UniverseComposition].
 *
 * [dependsOn] holds the plugin dependencies declared on the `@PluginDefaults` carrier.
 * [prefabs] is `""` when the plugin contributes no prefab block.
 */
data class PluginContribution(
    val pluginId: String,
    val defaults: String,
    val dependsOn: List<String>,
    val prefabs: String = "",
)
