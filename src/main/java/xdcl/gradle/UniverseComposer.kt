package xdcl.gradle

import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.classpath.SchemaRoot
import xdcl.gradle.defaults.PluginContribution

/**
 * Builds the [UniverseCompositionData] POJO from its inputs, and converts a
 * runtime [org.gradle.api.xdcl.internal.UniverseComposition] into that POJO.
 *
 * [compose] reads the bundled bootstrap schemas from [BootstrapSchemas].
 */
object UniverseComposer {

    /**
     * Materializes the [UniverseCompositionData] POJO from the bundled bootstrap
     * schemas and the supplied [schemaRoots], [appliedBuilds] and [pluginDefaults].
     */
    fun compose(
        schemaRoots: List<SchemaRoot> = emptyList(),
        appliedBuilds: List<AppliedBuildRef> = emptyList(),
        pluginDefaults: List<PluginContribution> = emptyList(),
    ): UniverseCompositionData = UniverseCompositionData(
        bootstrapSchemas = BootstrapSchemas.all().map {
            // Only the document name and source are carried over from each bundled schema.
            BootstrapSchemaData(documentName = it.documentName, source = it.source)
        },
        classpathRoots = schemaRoots.map {
            // Both owning paths come from the same optional project, so they are null together
            // when a root has no project.
            ClasspathRootData(
                directory = it.directory,
                owner = it.owner,
                owningBuildPath = it.project?.buildPath,
                owningProjectPath = it.project?.projectPath,
            )
        },
        appliedBuilds = appliedBuilds.toList(),
        pluginDefaults = pluginDefaults.map {
            // Field-by-field copy. A field added to PluginContribution is dropped here until it is
            // mapped, and materialize must map it the same way.
            PluginDefaultEntryData(
                pluginId = it.pluginId,
                defaults = it.defaults,
                prefabs = it.prefabs,
                dependsOn = it.dependsOn,
            )
        },
    )

    /**
     * Resolves the applied build set by walking `<configuration>.incoming
     * .resolutionResult.allComponents` and recording each
     * [ProjectComponentIdentifier]'s `build.buildPath` + `projectPath`. The
     * returned list is suitable for [compose]'s `appliedBuilds` argument.
     */
    fun appliedBuildRefs(classpath: Configuration): List<AppliedBuildRef> =
        classpath.incoming.resolutionResult.allComponents
            .mapNotNull { component ->
                when (val id = component.id) {
                    is ProjectComponentIdentifier -> AppliedBuildRef(
                        buildPath = id.build.buildPath,
                        projectPath = id.projectPath,
                    )
                    else -> null
                }
            }
            .distinct()

    /**
     * Converts a runtime [UniverseComposition] into the boundary
     * [UniverseCompositionData] POJO.
     */
    fun materialize(composition: UniverseComposition): UniverseCompositionData =
        UniverseCompositionData(
            bootstrapSchemas = composition.bootstrapSchemas.map {
                // Same mapping as compose, so both paths produce the same data shape.
                BootstrapSchemaData(documentName = it.documentName, source = it.source)
            },
            classpathRoots = composition.classpathRoots.map {
                // Owning paths are copied as they stand, so a null pair stays null.
                ClasspathRootData(
                    directory = it.directory,
                    owner = it.owner,
                    owningBuildPath = it.owningBuildPath,
                    owningProjectPath = it.owningProjectPath,
                )
            },
            appliedBuilds = composition.appliedBuilds.map {
                // Entries are rebuilt as given. Unlike appliedBuildRefs, which applies distinct,
                // nothing removes duplicates here.
                AppliedBuildRef(buildPath = it.buildPath, projectPath = it.projectPath)
            },
            pluginDefaults = composition.pluginDefaults.map {
                // Same field mapping as compose; keep the two in step.
                PluginDefaultEntryData(
                    pluginId = it.pluginId,
                    defaults = it.defaults,
                    prefabs = it.prefabs,
                    dependsOn = it.dependsOn,
                )
            },
        )
}
