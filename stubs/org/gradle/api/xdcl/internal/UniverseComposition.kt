// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls. Kotlin, not Java: XDCL implements these members as
// Kotlin properties, which cannot override Java getters.
package org.gradle.api.xdcl.internal

import java.io.File

/** The settings universe: bootstrap schemas, classpath schema roots, applied builds and plugin defaults. */
interface UniverseComposition {
    val bootstrapSchemas: List<BootstrapSchema>
    val classpathRoots: List<ClasspathRootEntry>
    val appliedBuilds: List<AppliedBuildEntry>
    val pluginDefaults: List<PluginDefaultEntry>

    interface BootstrapSchema {
        val documentName: String
        val source: String
    }

    interface ClasspathRootEntry {
        val directory: File
        val owner: String?
        val owningBuildPath: String?
        val owningProjectPath: String?
    }

    interface AppliedBuildEntry {
        val buildPath: String
        val projectPath: String
    }

    interface PluginDefaultEntry {
        val pluginId: String
        val defaults: String
        val prefabs: String
        val dependsOn: List<String>
    }
}
