package xdcl.text

/** The highlighting class of a [TextToken]. */
enum class TextTokenKind {
    Keyword, PrimitiveType, Identifier, Operator, Punctuation,
    BoolLiteral, IntLiteral, FloatLiteral, StringLiteral, SymbolLiteral,
    DocComment, LineComment,
}

/** A highlighting token: its [kind] and its span in the source. */
data class TextToken(val kind: TextTokenKind, val loc: Int, val length: Int)

/**
 * The ordinary `//` line comments of [source], in source order. `///` doc lines and
 * `//` inside string literals (a raw `r"…"` one may span lines) are not line comments.
 */
fun scanLineComments(source: String): List<TextToken> {
    val out = ArrayList<TextToken>()
    val n = source.length
    var i = 0
    while (i < n) {
        val c = source[i]
        when {
            c == 'r' && i + 1 < n && source[i + 1] == '"' -> {
                val close = source.indexOf('"', i + 2)
                i = if (close < 0) n else close + 1
            }
            c == '"' -> {
                i++
                while (i < n && source[i] != '"' && source[i] != '\n') i += if (source[i] == '\\') 2 else 1
                i++
            }
            c == '/' && i + 1 < n && source[i + 1] == '/' -> {
                val start = i
                while (i < n && source[i] != '\n') i++
                if (start + 2 >= n || source[start + 2] != '/') out.add(TextToken(TextTokenKind.LineComment, start, i - start))
            }
            else -> i++
        }
    }
    return out
}
