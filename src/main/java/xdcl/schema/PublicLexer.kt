package xdcl.schema

import xdcl.text.TextToken
import xdcl.text.TextTokenKind
import xdcl.text.scanLineComments

// External consumers reach the schema lexer through this function, which returns the
// public token view ([TextToken]/[TextTokenKind]) instead of the internal [Token]/[TokenKind].
// A [TokenKind] that [mapKind] maps to `null` is not surfaced as a [TextToken].

/**
 * Lexes a `.xdsl` document into the [TextToken] view, with line comments merged in
 * by source position, for syntax highlighting and editor tooling.
 *
 * @param source the raw document text to tokenize.
 * @return the token stream (comments interleaved), containing no [TokenKind.EOF] and no
 *   [TokenKind.INVALID] tokens.
 */
public fun lexTokens(source: String): List<TextToken> {
    // Reclassify before mapping, so a contextual keyword in a name position is coloured
    // Identifier, not Keyword.
    val tokens = reclassifyContextualKeywords(Lexer.tokenize(source).toList())
    // Line comments are not part of the token stream; merge them in by source position.
    val comments = scanLineComments(source)
    val out = ArrayList<TextToken>(comments.size + tokens.size)
    var ci = 0
    for (t in tokens) {
        // EOF and INVALID map to null and are skipped; earlier comments then wait for a later
        // token or the trailing loop.
        val kind = mapKind(t.kind) ?: continue
        // Strict '<': a comment starting at a token's offset goes after that token. Output stays
        // in source order only if both lists ascend by loc.
        while (ci < comments.size && comments[ci].loc < t.loc) out.add(comments[ci++])
        out.add(TextToken(kind = kind, loc = t.loc, length = t.length))
    }
    while (ci < comments.size) out.add(comments[ci++]) // trailing comments after the last token
    return out
}

// Drops INVALID tokens and turns contextual keywords into IDENT where the neighbouring
// tokens show a name position (see [namesSomething]). Doc comments are skipped and do not
// count as the previous token.
private fun reclassifyContextualKeywords(tokens: List<Token>): List<Token> {
    // INVALID tokens are dropped first, so they never act as prev or next below.
    val out = tokens.filterNot { it.kind == TokenKind.INVALID }.toMutableList()
    var prev: Token? = null
    for (i in 0 until out.size) {
        val tok = out[i]
        if (tok.kind != TokenKind.DOC_COMMENT) {
            // out[i + 1] is read only for a contextual keyword, so the list must not end with one.
            if (isContextualKeyword(tok.kind) && namesSomething(prev?.kind, out[i + 1].kind)) {
                out[i] = tok.copy(kind = TokenKind.IDENT)
            }
            // prev takes the rewritten kind. In `record type Foo`, TYPE follows a keyword and
            // becomes IDENT; the next check then sees IDENT as prev.
            prev = out[i]
        }
    }
    return out
}

// Whether a contextual keyword between [prev] and [next] is used as a name.
private fun namesSomething(prev: TokenKind?, next: TokenKind): Boolean = when (prev) {
    null -> next == TokenKind.COLON // first token: a name only when followed by ':'
    TokenKind.AMP, TokenKind.DOT, TokenKind.COLON, TokenKind.EQUALS, TokenKind.LBRACKET -> true
    // After '|', the keyword is a name unless another name token follows.
    TokenKind.PIPE -> !isNameToken(next)
    TokenKind.LBRACE -> next == TokenKind.LBRACE || next == TokenKind.COLON
    else -> isContextualKeyword(prev) || next == TokenKind.COLON
}

/**
 * The when has no else, so a new TokenKind will not compile until it is mapped here.
 */
private fun mapKind(kind: TokenKind): TextTokenKind? = when (kind) {
    TokenKind.AMP, TokenKind.EQUALS, TokenKind.PIPE, TokenKind.EQ_EQ, TokenKind.NOT_EQ,
    TokenKind.LT, TokenKind.LE, TokenKind.GT, TokenKind.GE, TokenKind.DOT_DOT,
    -> TextTokenKind.Operator

    TokenKind.DOT, TokenKind.COLON, TokenKind.LBRACKET, TokenKind.LBRACE, TokenKind.RBRACE,
    TokenKind.RBRACKET, TokenKind.COMMA, TokenKind.QUESTION,
    -> TextTokenKind.Punctuation

    // Declaration keywords
    TokenKind.PACKAGE, TokenKind.IMPORT, TokenKind.TEMPLATE, TokenKind.RECORD, TokenKind.TRAIT,
    TokenKind.EXTENSION, TokenKind.TYPE, TokenKind.WITH, TokenKind.FOR,
    -> TextTokenKind.Keyword

    // Primitive type names
    TokenKind.BOOL_KW, TokenKind.INT_KW, TokenKind.FLOAT_KW, TokenKind.STRING_KW, TokenKind.SYMBOL_KW,
    -> TextTokenKind.PrimitiveType

    // Literal keywords
    TokenKind.TRUE, TokenKind.FALSE -> TextTokenKind.BoolLiteral

    // Identifiers and literals
    TokenKind.IDENT -> TextTokenKind.Identifier
    TokenKind.INT_LIT -> TextTokenKind.IntLiteral
    TokenKind.FLOAT_LIT -> TextTokenKind.FloatLiteral
    TokenKind.STRING_LIT -> TextTokenKind.StringLiteral
    TokenKind.SYMBOL_LIT -> TextTokenKind.SymbolLiteral

    // Comments
    TokenKind.DOC_COMMENT -> TextTokenKind.DocComment

    // Structural
    TokenKind.EOF, TokenKind.INVALID -> null
}
