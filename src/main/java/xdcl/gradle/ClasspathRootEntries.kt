/*
 * Maps a runtime classpath root entry to a SchemaRoot, attaching a project owner only when a build
 * path is present.
 */
package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.classpath.ProjectOwner
import xdcl.classpath.SchemaRoot

/** Converts a runtime [UniverseComposition.ClasspathRootEntry] to the classpath [SchemaRoot]. */
internal fun UniverseComposition.ClasspathRootEntry.toSchemaRoot(): SchemaRoot =
    SchemaRoot(
        directory = directory,
        owner = owner,
        project = owningBuildPath?.let {
            // A build path without a project path makes checkNotNull throw IllegalStateException,
            // while a null build path leaves project null whatever the project path holds.
            ProjectOwner(
                buildPath = it,
                projectPath = checkNotNull(owningProjectPath),
            )
        },
    )
