package xdcl.defaults

/**
 * Opaque contributor identity: the document / module / package a rule block came from.
 * Compared by equality of `id`.
 */
data class ContributorId(val id: String)
