package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition

/** A build applied into this one as a universe component. */
data class AppliedBuildRef(
    override val buildPath: String,
    override val projectPath: String,
) : UniverseComposition.AppliedBuildEntry
