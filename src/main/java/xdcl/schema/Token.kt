package xdcl.schema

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
