/*
 * Tests that lexTokens gives highlighting tokens as source offsets and lengths, including the line
 * comments. The test turns each token back into its kind and the exact text it spans.
 */
package xdcl.schema

import org.junit.jupiter.api.Test
import xdcl.text.TextTokenKind.*
import kotlin.test.assertEquals

class LexTokensTest {
    @Test
    fun `gives highlighting tokens with line comments merged in`() {
        // The keywords type and for are lexed as identifiers where a name is expected, after
        // record, after a dot or as a property name. "// b" sits inside a string. The raw string
        // r"c…" spans a newline, so "// d" stays part of it.
        val src = """
            /// Doc
            record type with a.for { // open
              for: String = "a // b", raw: String = r"c
            // d"
            }
            // tail
        """.trimIndent()
        assertEquals(
            listOf(
                DocComment to "/// Doc", Keyword to "record", Identifier to "type", Keyword to "with",
                Identifier to "a", Punctuation to ".", Identifier to "for", Punctuation to "{",
                LineComment to "// open", Identifier to "for", Punctuation to ":", PrimitiveType to "String",
                Operator to "=", StringLiteral to "\"a // b\"", Punctuation to ",", Identifier to "raw",
                Punctuation to ":", PrimitiveType to "String", Operator to "=", StringLiteral to "r\"c\n// d\"",
                Punctuation to "}", LineComment to "// tail",
            ),
            lexTokens(src).map { it.kind to src.substring(it.loc, it.loc + it.length) },
        )
    }
}
