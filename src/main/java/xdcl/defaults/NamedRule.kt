package xdcl.defaults

import xdcl.data.ast.NamedBlock

/** A top-level named block with the source extent of its key and its doc comment. */

data class NamedRule(
    val name: String,
    val keyLoc: Int,
    /** End of the member key's extent. */
    val keyEndLoc: Int,
    val rule: NamedBlock,
    /** The doc comment attached to this member, if any. */
    val doc: String?,
)
