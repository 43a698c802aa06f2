package xdcl.text

/**
 * A read position over a [TokenList] whose last token is the end of input. Tokens are
 * addressed by index; the failure helpers throw [ParseException].
 */
abstract class TokenCursor(protected val source: String, protected val tokens: TokenList) {
    /** Index of the current token. */
    protected var pos: Int = 0
        private set

    protected fun peek(): Int = pos

    /** Consumes the current token and returns its index; the end of input is never passed. */
    protected fun advance(): Int {
        val t = pos
        if (pos < tokens.size - 1) pos++
        return t
    }

    protected fun locOf(t: Int): Int = tokens.loc(t)

    protected fun endOf(t: Int): Int = tokens.loc(t) + tokens.length(t)

    protected fun payloadOf(t: Int): Any? = tokens.payload(t)

    protected fun tokenText(t: Int): String = source.substring(locOf(t), endOf(t))

    /** End offset of the last consumed token; 0 before any. */
    protected fun previousEnd(): Int = if (pos == 0) 0 else endOf(pos - 1)

    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing = throw ParseException(loc, endLoc, message)

    protected fun failTok(t: Int, message: String): Nothing = fail(locOf(t), endOf(t), message)
}
