/*
 * Holds the four entry lists of a universe composition as an immutable value; withPluginDefaults
 * returns a copy where only the plugin defaults change, built one-to-one from contributions, while
 * the other three lists are kept.
 */
package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.gradle.defaults.PluginContribution

/**
 * Data implementation of [UniverseComposition].
 */
data class UniverseCompositionData(
    override val bootstrapSchemas: List<UniverseComposition.BootstrapSchema>,
    override val classpathRoots: List<UniverseComposition.ClasspathRootEntry>,
    override val appliedBuilds: List<UniverseComposition.AppliedBuildEntry>,
    override val pluginDefaults: List<UniverseComposition.PluginDefaultEntry>,
) : UniverseComposition {
    /**
     * A copy whose [pluginDefaults] are replaced by one entry per contribution, in order.
     */
    fun withPluginDefaults(
        contributions: List<PluginContribution>,
    ): UniverseCompositionData =
        copy(
            pluginDefaults = contributions.map {
                // Each entry copies one contribution's fields, so an empty list yields no defaults
                // and duplicate plugin ids stay separate.
                PluginDefaultEntryData(
                    pluginId = it.pluginId,
                    defaults = it.defaults,
                    prefabs = it.prefabs,
                    dependsOn = it.dependsOn,
                )
            },
        )
}
