package xdcl.gradle

import java.io.File
import org.gradle.api.xdcl.internal.UniverseComposition

/** A classpath component's declared root directory. */
internal data class ClasspathRootData(
    override val directory: File,
    override val owner: String?,
    override val owningBuildPath: String?,
    override val owningProjectPath: String?,
) : UniverseComposition.ClasspathRootEntry
