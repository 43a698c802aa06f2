package xdcl.schema

import xdcl.text.ParseError
import xdcl.text.ParseException

/**
 * Parses a single `.xdsl` document.
 * Pure function: no I/O, no file reads; the caller supplies [source] and [documentName].
 * A [ParseException] is reported as [ParseResult.Invalid] with a single diagnostic.
 */
public object Parser {

    public fun parse(documentName: String, source: String): ParseResult {
        // Lexing runs outside the try, so an Invalid result still carries the source map.
        val lexed = Lexer.lex(source)
        return try {
            val file = ParserImpl(source, lexed.tokens).parseFile()
            ParseResult.Valid(file, lexed.sourceMap)
        } catch (e: ParseException) {
            // Parsing stops at the first exception, so this list always holds exactly one error.
            ParseResult.Invalid(
                listOf(ParseError(e.loc, e.endLoc, e.message)),
                lexed.sourceMap,
            )
        }
    }
}
