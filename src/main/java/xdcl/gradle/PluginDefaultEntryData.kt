package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition

/** A plugin's defaults and prefabs contribution together with the plugins it depends on. */
internal data class PluginDefaultEntryData(
    override val pluginId: String,
    override val defaults: String,
    override val prefabs: String,
    override val dependsOn: List<String>,
) : UniverseComposition.PluginDefaultEntry
