/*
 * Tests the schema parser. A valid document must give the declarations, docs, defaults, optional
 * markers and predicates its text implies, with exact start and end offsets. Each malformed
 * document must give exactly one diagnostic whose range covers the faulty text.
 */
package xdcl.schema

import org.junit.jupiter.api.Test
import xdcl.schema.ast.*
import xdcl.text.ParseError
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ParserTest {
    /**
     * single() fails the test unless exactly one error is reported.
     */
    private fun errorOf(source: String): ParseError =
        assertIs<ParseResult.Invalid>(Parser.parse("bad.xdsl", source)).errors.single()

    @Test
    fun `a valid document gives the AST its text says`() {
        // The Level alias ends with a trailing '|' and has a doc comment on its first branch, and
        // the Color set ends with a trailing comma. Both forms must still parse.
        val src = """
            package org.demo
            import org.base.Other
            /// A build.
            /// Second line.
            template build with Named { root { name: String } }
            record Dep {
              /// The group.
              group: String,
              version: String?
              count: Int = 3
            }
            trait Named { type: [String: [Int]] }
            trait Marker
            extension Ext for Named & org.base.Other { ext { flag: Bool = true } }
            type Level =
              /// low
              Int | String |
            type Name = String where it matches "[a-z]+"
            type Color = Symbol where it in [:red, :green,]
            type Short = String where length in 1..8
        """.trimIndent()
        val file = assertIs<ParseResult.Valid>(Parser.parse("demo.xdsl", src)).file
        val decls = file.decls
        fun alias(i: Int) = assertIs<TypeAliasDecl>(decls[i]).type

        assertEquals("org.demo", file.packageName)
        assertEquals(listOf("org", "base", "Other"), file.imports.single().name.parts.map { it.name })
        assertEquals(
            listOf("build", "Dep", "Named", "Marker", "Ext", "Level", "Name", "Color", "Short"),
            decls.map { it.name.name },
        )
        val template = assertIs<TemplateDecl>(decls[0])
        assertEquals("A build.\nSecond line.", template.docs.single().text)
        val root = template.root
        assertEquals(listOf("root", "name"), listOf(root.rootName, root.properties.single().name).map { it.name })
        val dep = assertIs<RecordDecl>(decls[1]).properties
        assertEquals("The group.", dep[0].docs.single().text)
        // Only version, written with '?', is optional.
        assertEquals(listOf(false, true, false), dep.map { it.optional })
        assertEquals(3L, assertIs<IntLiteral>(dep[2].default).value)
        val type = assertIs<TraitDecl>(decls[2]).properties.single()
        assertEquals("type: [String: [Int]]", "${type.name.name}: ${type.type.surfaceString()}")
        val ext = assertIs<ExtensionDecl>(decls[4])
        // qualified = false drops the package prefix from org.base.Other.
        assertEquals(listOf("Named", "Other"), ext.targetTraits.map { it.surfaceString(qualified = false) })
        assertEquals(true, assertIs<BoolLiteral>(ext.root.properties.single().default).value)

        val level = assertIs<UnionType>(alias(5))
        assertEquals("Int | String", level.surfaceString())
        assertEquals("low", level.branches[0].docs.single().text)
        // The union starts at the branch's doc comment and ends just past the trailing '|':
        // "String |" has 8 characters.
        assertEquals(listOf(src.indexOf("/// low"), src.indexOf("String |") + 8), listOf(level.loc, level.endLoc))

        val name = assertIs<RefinedType>(alias(6))
        val matches = assertIs<MatchesPredicate>(name.predicate)
        // The surface form elides the predicate after where.
        assertEquals("String where …", name.surfaceString())
        assertEquals("[a-z]+", matches.pattern.value)
        // The refined type starts at its base type and ends after the closing quote; the + 2 steps
        // past '+' and '"'.
        assertEquals(
            listOf(src.indexOf("String where it m"), src.indexOf("where it m"), src.indexOf("+\"") + 2),
            listOf(name.loc, name.whereLoc, name.endLoc),
        )
        assertEquals(
            listOf(src.indexOf("it matches"), src.indexOf("matches")),
            listOf(matches.loc, matches.matchesLoc),
        )

        val set = assertIs<SetMembershipPredicate>(assertIs<RefinedType>(alias(7)).predicate)
        assertEquals(listOf("red", "green"), set.values.map { assertIs<SymbolLiteral>(it).value })
        // The end offset falls just past the closing ']' that follows the trailing comma.
        assertEquals(
            listOf(src.indexOf("it in ["), src.indexOf("in ["), src.indexOf(",]") + 2),
            listOf(set.loc, set.inLoc, set.endLoc),
        )

        val range = assertIs<RangeMembershipPredicate>(assertIs<RefinedType>(alias(8)).predicate)
        assertEquals(PredicateSubject.Length, range.subject)
        assertEquals(listOf(1L, 8L), listOf(range.lo, range.hi).map { assertIs<IntLiteral>(it).value })
        // Short is the last declaration, so its predicate ends at the source's length.
        assertEquals(
            listOf(src.indexOf("length in"), src.indexOf("in 1"), src.length),
            listOf(range.loc, range.inLoc, range.endLoc),
        )
    }

    @Test
    fun `a malformed document gives one diagnostic at the fault`() {
        // The expected error spans exactly the fault's text, from its first occurrence.
        fun assertFault(source: String, fault: String, message: String) {
            val loc = source.indexOf(fault)
            assertEquals(ParseError(loc, loc + fault.length, message), errorOf(source))
        }
        assertFault("record R { a: String = \"abc\n}", "\"abc", "unterminated string literal")
        assertFault("record Bool {}", "Bool", "'Bool' is a reserved keyword")
        assertFault("record R { a: Int | String }", "|", "unexpected '|'; union types must be declared via 'type' alias")
        assertFault(
            "type E = Int where it in []", "[]",
            "empty set is not allowed in 'it in [...]' — no values can satisfy the predicate",
        )
        assertFault(
            "type S = String where length matches \"x\"", "matches",
            "'matches' requires 'it' as subject (got 'length')",
        )
        // "type T =" has 8 characters, so the empty range sits right after '='. That is before the
        // two trailing spaces, not at the end of input.
        assertEquals(ParseError(8, 8, "expected a type after '='"), errorOf("type T =  "))
        // "record R {" is 10 characters long, so the error is an empty range at the end of input.
        assertEquals(ParseError(10, 10, "unexpected end of input; expected '}'"), errorOf("record R {"))
    }
}
