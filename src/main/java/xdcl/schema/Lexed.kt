package xdcl.schema

import xdcl.text.SourceMap
import xdcl.text.TokenList

/** Result of lexing: the token list and the source map of the lexed text. */
data class Lexed(val tokens : TokenList, val sourceMap : SourceMap)
