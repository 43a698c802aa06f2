package xdcl.defaults

/**
 * Opaque identifier of a stratum.
 * The actual shadowing relation between strata is a [Strata].
 */
public data class StratumId(val label: String)
