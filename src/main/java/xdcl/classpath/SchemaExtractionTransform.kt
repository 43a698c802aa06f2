/*
 * Gradle artifact transform that copies a jar's `.xdsl` entries under META-INF/xdcl into an output
 * directory named after the jar, using ClasspathSchemaLoader.extract.
 */
package xdcl.classpath

import org.gradle.api.artifacts.transform.CacheableTransform
import org.gradle.api.artifacts.transform.InputArtifact
import org.gradle.api.artifacts.transform.TransformAction
import org.gradle.api.artifacts.transform.TransformOutputs
import org.gradle.api.artifacts.transform.TransformParameters
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

/** Extracts a jar's bundled `.xdsl` schema resources into a transform output directory named after the jar. */
@CacheableTransform
abstract class SchemaExtractionTransform : TransformAction<TransformParameters.None> {
    /**
     * Name-only path sensitivity keys the cache on the jar's file name and contents, not its
     * location; that name also names the output directory.
     */
    @get:InputArtifact
    @get:PathSensitive(PathSensitivity.NAME_ONLY)
    abstract val inputArtifact: Provider<FileSystemLocation>

    override fun transform(outputs: TransformOutputs) {
        val jar = inputArtifact.get().asFile
        // The lambda defers outputs.dir, so a jar without schema entries registers no output
        // directory.
        ClasspathSchemaLoader.extract(jar, { outputs.dir(jar.name) })
    }
}
