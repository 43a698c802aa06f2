package xdcl.classpath

import java.io.File

import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileCollection

/**
 * Enumerates the `.xdsl` schema sources that contribute to a classpath.
 *
 * Schema jars arrive through an artifact-transform view (`xdcl-schema-directory`), so each is
 * extracted by [SchemaExtractionTransform] and schema discovery reads those directories instead
 * of walking jar entries.
 */
object SchemaArtifacts {
    fun registerTransform(dependencies: DependencyHandler) {
        // Every JAR artifact requested as the schema-directory type is turned into a directory by
        // SchemaExtractionTransform.
        dependencies.registerTransform(SchemaExtractionTransform::class.java) { spec ->
            spec.from.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ArtifactTypeDefinition.JAR_TYPE)
            spec.to.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, SCHEMA_DIRECTORY_TYPE)
        }
    }

    /**
     * Schema source roots across all dependencies of [classpath] — one per jar (its
     * [SchemaExtractionTransform] output directory) and one per project dependency. [SchemaRoot.owner] is a human label of the source component and
     * [SchemaRoot.project] the structured identity of a project dependency (`null` for external jars).
     */
    fun schemaRoots(classpath: Configuration): List<SchemaRoot> {
        return schemaDirectoryView(classpath)
            .artifacts
            .map { artifact ->
                val id = artifact.id.componentIdentifier
                // Only project dependencies get a ProjectOwner; external components get null.
                val project = (id as? ProjectComponentIdentifier)?.let { ProjectOwner(it.build.buildPath, it.projectPath) }
                // The component display name becomes the owner that disambiguatedNames uses when
                // directory names clash.
                SchemaRoot(artifact.file, id.displayName, project)
            }
    }

    /**
     * A single lazy collection of every schema directory across [classpath]'s dependencies.
     */
    fun schemaDirectories(classpath: Configuration): FileCollection =
        schemaDirectoryView(classpath).files

    /**
     * Files of the external artifacts of [classpath]; project dependencies are left out.
     */
    fun externalJars(classpath: Configuration): List<File> =
        classpath.incoming.artifacts.artifacts
            .filter { it.id.componentIdentifier !is ProjectComponentIdentifier }
            .map { it.file }

    private fun schemaDirectoryView(classpath: Configuration): ArtifactView =
        classpath.incoming.artifactView {
            // Asking for this artifact type is what makes Gradle select the registered transform's
            // output.
            it.attributes.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, SCHEMA_DIRECTORY_TYPE)
        }

    private const val SCHEMA_DIRECTORY_TYPE = "xdcl-schema-directory"
}
