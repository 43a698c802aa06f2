package xdcl.data.ast

/** A bare name used as a value. */
data class IdentifierValue(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue
