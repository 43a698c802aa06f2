package xdcl.schema

import xdcl.schema.TokenKind.*
import xdcl.text.TokenList
import xdcl.text.TokenListBuilder

/**
 * A lexed token. [payload] holds an optional kind-specific value; it defaults to `null`.
 *
 * @property loc start offset of the token in the source.
 * @property length length of the token in the source.
 */
public data class Token(
    val kind: TokenKind,
    val loc: Int,
    val length: Int,
    val payload: Any? = null,
)

/**
 * Indexed by ordinal, so stored kinds decode correctly only while the enum order stays the same.
 */
private val KINDS = TokenKind.entries.toTypedArray()

/** The [TokenKind] of the token at [i] — the stored ordinal mapped back to the enum. */
fun TokenList.kind(i: Int): TokenKind = KINDS[kindOrdinal(i)]

/** Appends one token, storing its [kind] as its int ordinal. */
fun TokenListBuilder.add(kind: TokenKind, loc: Int, length: Int, payload: Any? = null) =
    add(kind.ordinal, loc, length, payload)

/** Materializes the list as [Token] rows. */
fun TokenList.toList(): List<Token> = List(size) { Token(kind(it), loc(it), length(it), payload(it)) }

/** True for the word tokens that are keywords only in structural keyword position. */
fun isContextualKeyword(kind: TokenKind): Boolean = when (kind) {
    // Must match the Keyword branch of mapKind; these are the only kinds lexTokens may turn into
    // IDENT.
    PACKAGE, IMPORT, TEMPLATE, RECORD, TRAIT, EXTENSION, TYPE, WITH, FOR -> true
    else -> false
}

/** True for `true`/`false` and the built-in scalar type names. */
fun isReservedKeyword(kind: TokenKind): Boolean = when (kind) {
    // lexTokens never reclassifies these, though isNameToken still accepts them as names.
    BOOL_KW, INT_KW, FLOAT_KW, STRING_KW, SYMBOL_KW, TRUE, FALSE -> true
    else -> false
}

/** True if this token kind can appear where a name is expected: a plain identifier, a contextual
 *  keyword, or a reserved keyword. */
fun isNameToken(kind: TokenKind): Boolean = kind == IDENT || isContextualKeyword(kind) || isReservedKeyword(kind)
