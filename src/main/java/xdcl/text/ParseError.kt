package xdcl.text

/** One parse diagnostic spanning [loc]..[endLoc]. */
data class ParseError(val loc: Int, val endLoc: Int, val message: String)

/** Thrown by a [TokenCursor] at the first fault; reported as a [ParseError]. */
class ParseException(val loc: Int, val endLoc: Int, override val message: String) : RuntimeException(message)
