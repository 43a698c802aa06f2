package xdcl.defaults

// A defaults reference a prefab body makes to a (possibly dangling) defaults
// name, together with the document span of the reference.
data class PrefabReferenceSite(
    val name: String,
    val loc: Int,
    val endLoc: Int,
)
