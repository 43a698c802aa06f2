package xdcl.schema

import xdcl.text.SourceMap
import xdcl.text.TokenList
import xdcl.text.TokenListBuilder

/**
 * Lexes schema source text into a token list.
 *
 * Whitespace and ordinary `//` line comments are skipped. A run of consecutive
 * `///` lines surfaces as one [TokenKind.DOC_COMMENT] token.
 */
object Lexer {

    // Keyword table; the length bounds and first-char table below are derived from it.
    private val keywords: Map<String, TokenKind> = mapOf(
        "package" to TokenKind.PACKAGE,
        "import" to TokenKind.IMPORT,
        "template" to TokenKind.TEMPLATE,
        "record" to TokenKind.RECORD,
        "trait" to TokenKind.TRAIT,
        "extension" to TokenKind.EXTENSION,
        "type" to TokenKind.TYPE,
        "with" to TokenKind.WITH,
        "for" to TokenKind.FOR,
        "Bool" to TokenKind.BOOL_KW,
        "Int" to TokenKind.INT_KW,
        "Float" to TokenKind.FLOAT_KW,
        "String" to TokenKind.STRING_KW,
        "Symbol" to TokenKind.SYMBOL_KW,
        "true" to TokenKind.TRUE,
        "false" to TokenKind.FALSE,
    )

    /**
     * With the current table the bounds are 3 (`for`, `Int`) to 9 (`extension`). Identifiers
     * outside that range skip the map lookup.
     */
    private val minKeywordLen: Int = keywords.keys.minOf { it.length }
    private val maxKeywordLen: Int = keywords.keys.maxOf { it.length }

    /** First-char lookup table for the ident keyword fast path — see readIdentOrKeyword. */
    private val keywordFirstChar: BooleanArray = BooleanArray(128).also { table ->
        for (kw in keywords.keys) {
            // Every keyword starts with an ASCII letter, so a 128-entry table is enough.
            // readIdentOrKeyword indexes it only with an ident-start character, which is always
            // below 128.
            table[kw[0].code] = true
        }
    }

    /** Lexes [source]: the token list plus its source map. */
    fun lex(source: String): Lexed {
        return Lexed(tokenize(source), SourceMap.build(source))
    }

    /** Lexes [source] into a [TokenList] terminated by an EOF token. */
    fun tokenize(source: String): TokenList {
        // This is an initial capacity guess of one token per three characters, but at least 16.
        // For example, 300 characters gives 100.
        val tokens = TokenListBuilder((source.length / 3).coerceAtLeast(16))
        val chars = source.toCharArray()
        val n = chars.size
        var i = 0
        while (i < n) {
            val c = chars[i]
            when {
                // Only these four characters are whitespace. Any other control or non-ASCII
                // character becomes an INVALID token.
                c == ' ' || c == '\t' || c == '\r' || c == '\n' -> i++
                c == '/' && i + 1 < n && chars[i + 1] == '/' -> {
                    // A third slash makes this a doc comment rather than a skipped line comment.
                    if (i + 2 < n && chars[i + 2] == '/') {
                        i = readDocComment(source, i, tokens)
                    } else {
                        // This stops at the newline without consuming it, and the whitespace
                        // branch takes it next.
                        while (i < n && chars[i] != '\n') i++
                    }
                }
                c == '{' -> { add(tokens, TokenKind.LBRACE, i, 1); i++ }
                c == '}' -> { add(tokens, TokenKind.RBRACE, i, 1); i++ }
                c == '[' -> { add(tokens, TokenKind.LBRACKET, i, 1); i++ }
                c == ']' -> { add(tokens, TokenKind.RBRACKET, i, 1); i++ }
                c == '?' -> { add(tokens, TokenKind.QUESTION, i, 1); i++ }
                // Comparison: == and !=
                c == '=' && i + 1 < n && chars[i + 1] == '=' -> { add(tokens, TokenKind.EQ_EQ, i, 2); i += 2 }
                c == '=' -> { add(tokens, TokenKind.EQUALS, i, 1); i++ }
                // A lone `!` is not an operator and falls through to INVALID.
                c == '!' && i + 1 < n && chars[i + 1] == '=' -> { add(tokens, TokenKind.NOT_EQ, i, 2); i += 2 }
                c == '<' && i + 1 < n && chars[i + 1] == '=' -> { add(tokens, TokenKind.LE, i, 2); i += 2 }
                c == '<' -> { add(tokens, TokenKind.LT, i, 1); i++ }
                c == '>' && i + 1 < n && chars[i + 1] == '=' -> { add(tokens, TokenKind.GE, i, 2); i += 2 }
                c == '>' -> { add(tokens, TokenKind.GT, i, 1); i++ }
                c == '|' -> { add(tokens, TokenKind.PIPE, i, 1); i++ }
                c == '&' -> { add(tokens, TokenKind.AMP, i, 1); i++ }
                c == ',' -> { add(tokens, TokenKind.COMMA, i, 1); i++ }
                // Range: '..' before '.' — longest-match first
                c == '.' && i + 1 < n && chars[i + 1] == '.' -> { add(tokens, TokenKind.DOT_DOT, i, 2); i += 2 }
                c == '.' -> { add(tokens, TokenKind.DOT, i, 1); i++ }
                // A colon directly followed by an ident-start character begins a symbol literal.
                // Otherwise it is a plain COLON.
                c == ':' && i + 1 < n && isIdentStart(chars[i + 1]) -> {
                    i = readSymbolLit(chars, i, tokens)
                }
                c == ':' -> { add(tokens, TokenKind.COLON, i, 1); i++ }
                c == '"' -> i = readStringLit(source, i, tokens)
                // Raw string literal: r"..." — content up to the next `"` (no escape processing).
                c == 'r' && i + 1 < n && chars[i + 1] == '"' -> i = readRawStringLit(source, i, tokens)
                // This case must stay after the raw-string case. Otherwise `r"x"` would lex as
                // IDENT `r` followed by an ordinary string literal.
                isIdentStart(c) -> i = readIdentOrKeyword(chars, i, tokens)
                isAsciiDigit(c) -> i = readNumberLit(source, i, tokens)
                else -> {
                    add(tokens, TokenKind.INVALID, i, 1, "unexpected character '$c'")
                    i++
                }
            }
        }
        // EOF is always appended at offset `n` with length 0, so empty source yields a list
        // holding only EOF.
        add(tokens, TokenKind.EOF, n, 0)
        return tokens.build()
    }

    private fun readIdentOrKeyword(chars: CharArray, start: Int, tokens: TokenListBuilder): Int {
        var i = start
        val n = chars.size
        while (i < n && isIdentCont(chars[i])) i++
        val len = i - start
        // The identifier text is built once and used both for the keyword lookup
        // and as the IDENT payload. The keyword map is only consulted when the
        // length lies within the keyword length range and the first character
        // can start a keyword.
        val text = chars.concatToString(start, i)
        val kw =
            if (len in minKeywordLen..maxKeywordLen && keywordFirstChar[chars[start].code]) {
                keywords[text]
            } else null
        if (kw != null) add(tokens, kw, start, len) else add(tokens, TokenKind.IDENT, start, len, text)
        return i
    }

    private fun readSymbolLit(chars: CharArray, start: Int, tokens: TokenListBuilder): Int {
        var i = start + 1
        val n = chars.size
        // Dots and hyphens continue a symbol, so `:a.b-c` has the text `a.b-c`. The token length
        // counts the leading colon.
        while (i < n && isSymbolCont(chars[i])) i++
        val text = chars.concatToString(start + 1, i)
        add(tokens, TokenKind.SYMBOL_LIT, start, i - start, text)
        return i
    }

    /**
     * Reads an `r"..."` raw string literal: the content up to the next `"`, with
     * no escape processing. A literal without a closing quote is an
     * [TokenKind.INVALID] token. The returned index is past the closing quote.
     */
    private fun readRawStringLit(source: String, start: Int, tokens: TokenListBuilder): Int {
        val n = source.length
        var i = start + 2 // past `r"`
        // A raw literal may span newlines but can never contain `"`.
        while (i < n && source[i] != '"') i++
        if (i >= n) {
            // An unterminated raw literal runs to the end of input. The INVALID token covers the
            // whole rest of the source.
            add(tokens, TokenKind.INVALID, start, i - start, "unterminated raw string literal")
            return i
        }
        val value = source.substring(start + 2, i)
        add(tokens, TokenKind.STRING_LIT, start, i + 1 - start, value)
        return i + 1
    }

    /**
     * Reads a `"..."` string literal. Escapes (`\"`, `\\`, `\n`, `\r`, `\t`) are
     * processed into the token value; an unterminated literal (newline or end of
     * input first) is an [TokenKind.INVALID] token. The returned index is past
     * the closing quote.
     */
    private fun readStringLit(source: String, start: Int, tokens: TokenListBuilder): Int {
        var i = start + 1
        val n = source.length
        // Fast path: scan to the closing quote while there are no escapes.
        while (i < n) {
            val c = source[i] // bounded by n just above
            when (c) {
                '"' -> {
                    val value = source.substring(start + 1, i)
                    add(tokens, TokenKind.STRING_LIT, start, i + 1 - start, value)
                    return i + 1
                }
                '\n' -> {
                    // The token length excludes the newline, and the returned index points at it.
                    // The main loop then skips the newline as whitespace.
                    add(tokens, TokenKind.INVALID, start, i - start, "unterminated string literal")
                    return i
                }
                '\\' -> break // an escape — fall to the slow path from here
                else -> i++
            }
        }
        // The fast loop stops with `i < n` only by breaking at a backslash. Reaching here means
        // `i` points at that escape.
        if (i >= n) {
            add(tokens, TokenKind.INVALID, start, i - start, "unterminated string literal")
            return i
        }
        // Slow path: build the value with escapes processed.
        val value = StringBuilder()
        value.append(source, start + 1, i) // content before the first escape
        while (i < n) {
            val c = source[i]
            when {
                c == '"' -> {
                    add(tokens, TokenKind.STRING_LIT, start, i + 1 - start, value.toString())
                    return i + 1
                }
                c == '\n' -> {
                    add(tokens, TokenKind.INVALID, start, i - start, "unterminated string literal")
                    return i
                }
                // A backslash that is the last character fails `i + 1 < n`. It is appended as-is,
                // and the loop then ends as unterminated.
                c == '\\' && i + 1 < n -> {
                    when (val e = source[i + 1]) {
                        '"' -> value.append('"')
                        '\\' -> value.append('\\')
                        'n' -> value.append('\n')
                        'r' -> value.append('\r')
                        't' -> value.append('\t')
                        else -> value.append(e) // unknown escape: keep the char literally
                    }
                    // An escaped newline is appended literally, so it does not end the literal the
                    // way a bare newline does.
                    i += 2
                }
                else -> {
                    value.append(c)
                    i++
                }
            }
        }
        add(tokens, TokenKind.INVALID, start, i - start, "unterminated string literal")
        return i
    }

    private fun readNumberLit(source: String, start: Int, tokens: TokenListBuilder): Int {
        var i = start
        val n = source.length
        while (i < n && isAsciiDigit(source[i])) i++
        // A decimal point is consumed only when a digit follows, so `1..6`
        // lexes as INT_LIT DOT_DOT INT_LIT, not a malformed float.
        if (i < n && source[i] == '.' && i + 1 < n && isAsciiDigit(source[i + 1])) {
            i++ // '.'
            while (i < n && isAsciiDigit(source[i])) i++
            val value = source.substring(start, i).toDouble()
            add(tokens, TokenKind.FLOAT_LIT, start, i - start, value)
            return i
        }
        // The text is all digits, so this is null only on overflow, e.g. `9223372036854775808`.
        val value = source.substring(start, i).toLongOrNull()
        if (value != null) {
            add(tokens, TokenKind.INT_LIT, start, i - start, value)
        } else {
            add(tokens, TokenKind.INVALID, start, i - start, "integer literal out of range")
        }
        return i
    }

    /**
     * Consumes a run of consecutive `///` lines into one DOC_COMMENT token;
     * the prefix and single following space are stripped, interior lines are
     * joined with `\n`. Returns the index past the run.
     */
    private fun readDocComment(source: String, start: Int, tokens: TokenListBuilder): Int {
        val n = source.length
        val pieces = ArrayList<String>()
        var i = start
        var endOfLast = start
        while (i + 2 < n && source[i] == '/' && source[i + 1] == '/' && source[i + 2] == '/') {
            i += 3
            // Only one space is stripped, so further spaces or tabs stay in the content. A `////`
            // line is also read as a doc line, and its content starts with `/`.
            if (i < n && source[i] == ' ') i++
            val contentStart = i
            while (i < n && source[i] != '\n') i++
            pieces.add(source.substring(contentStart, i))
            // The token length stops before the last line's newline.
            endOfLast = i
            if (i < n && source[i] == '\n') i++
            // Continue the run only when the next line is also `///`.
            var look = i
            // Indentation before the next `///` is skipped. For example, `/// a\n  /// b` gives
            // the value `a\nb`.
            while (look < n && (source[look] == ' ' || source[look] == '\t')) look++
            if (look + 2 < n && source[look] == '/' && source[look + 1] == '/' &&
                source[look + 2] == '/') {
                i = look
            } else break
        }
        add(tokens, TokenKind.DOC_COMMENT, start, endOfLast - start, pieces.joinToString("\n"))
        return i
    }

    private fun add(tokens: TokenListBuilder, kind: TokenKind, loc: Int, length: Int, payload: Any? = null) =
        tokens.add(kind, loc, length, payload)

    private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'

    private fun isIdentStart(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == '_'

    private fun isIdentCont(c: Char): Boolean = isIdentStart(c) || isAsciiDigit(c)

    private fun isSymbolCont(c: Char): Boolean = isIdentCont(c) || c == '.' || c == '-'
}
