/*
 * Holds one document's name together with the named rules taken from it.
 */
package xdcl.defaults

data class PrefabInput(
    val documentName: String,
    val entries: List<NamedRule>,
)
