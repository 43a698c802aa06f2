package xdcl.schema

/**
 * TokenList stores these ordinals, so reordering entries changes what stored kinds decode to.
 */
public enum class TokenKind {
    // Punctuation and operators
    LBRACE, RBRACE, LBRACKET, RBRACKET, COLON, QUESTION, EQUALS, PIPE, AMP, DOT, COMMA,
    EQ_EQ, NOT_EQ, LT, LE, GT, GE, DOT_DOT,

    // Declaration keywords, colored as Keyword
    PACKAGE, IMPORT, TEMPLATE, RECORD, TRAIT, EXTENSION, TYPE,
    // Further keywords, colored as Keyword
    WITH, FOR,

    // Primitive type names, colored PrimitiveType
    BOOL_KW, INT_KW, FLOAT_KW, STRING_KW, SYMBOL_KW,

    // Boolean keywords
    TRUE, FALSE,

    // Leaf tokens
    IDENT, INT_LIT, FLOAT_LIT, STRING_LIT, SYMBOL_LIT, DOC_COMMENT,

    // Structural
    EOF,

    /** Unrecognised or malformed input. */
    INVALID,
}
