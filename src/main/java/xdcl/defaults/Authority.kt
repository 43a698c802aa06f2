package xdcl.defaults

/**
 * The direction of a comparison between two [ContributorId]s in
 * an [AuthorityOrder].
 */
enum class Authority { ABOVE, BELOW, INCOMPARABLE }
