package xdcl.schema

import xdcl.schema.ast.SchemaFile
import xdcl.text.ParseError
import xdcl.text.SourceMap

/**
 * Outcome of parsing a single `.xdsl` document.
 *
 * @property sourceMap the [SourceMap] produced by the lexer for the document.
 */
public sealed class ParseResult {
    /**
     * Both variants carry the lexer's source map, so callers get it whether or not parsing
     * succeeded.
     */
    public abstract val sourceMap: SourceMap

    /** Parsing produced no diagnostic; [file] is the parsed document. */
    public data class Valid(
        val file: SchemaFile,
        override val sourceMap: SourceMap,
    ) : ParseResult()

    /**
     * One or more diagnostics.
     *
     * @property errors the parse diagnostics.
     */
    public data class Invalid(
        val errors: List<ParseError>,
        override val sourceMap: SourceMap,
    ) : ParseResult()
}
