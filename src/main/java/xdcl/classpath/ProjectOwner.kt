package xdcl.classpath

/**
 * Identity of a project dependency: the path of its build and its project path.
 *
 * [buildPath] comes from the build of a
 * [org.gradle.api.artifacts.component.ProjectComponentIdentifier].
 */
data class ProjectOwner(
    val buildPath: String,
    val projectPath: String,
)
