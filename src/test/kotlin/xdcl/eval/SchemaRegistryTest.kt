/*
 * Tests building a schema registry from in-memory documents, which are named d0, d1, … by position
 * so that diagnostics read as document:line:column. The first test checks the formatted error list
 * for a mix of faults in one build. The second resolves properties, aliases and recursive
 * references, then selects union branches from a set of property names. The third checks which
 * records an extension applies to and the lists of rule head names.
 */
package xdcl.eval

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test
import xdcl.schema.ast.PrimitiveKind

class SchemaRegistryTest {
    private fun build(vararg sources: String) = SchemaRegistry.build(sources.mapIndexed { i, s -> NamedSchema("d$i", s.trimIndent()) })

    /**
     * The cast to Built makes a build that reports errors fail the test with a ClassCastException;
     * errors() does the same for a successful build.
     */
    private fun registry(vararg sources: String) = (build(*sources) as RegistryBuildResult.Built).registry

    private fun errors(vararg sources: String): List<String> {
        val result = build(*sources) as RegistryBuildResult.Errors
        // The source maps turn stored offsets into line:column; lines() splits the formatted text
        // into one message per entry for exact comparison.
        return EvalErrorFormatter.formatSchemaErrors(result.errors, result.schemaSourceMaps).lines()
    }

    @Test
    fun `reports unknown, ambiguous, misplaced and duplicate names, bad imports and alias cycles`() {
        val errors = errors(
            """
            package p
            import q.Missing
            trait T
            record R with Nope { a: T, b: Dup }
            record S with R {}
            record R {}
            type A = B
            type B = [A]
            """,
            "package x\nrecord Dup {}",
            "package y\nrecord Dup {}",
        )
        assertEquals(
            listOf(
                "d0:6:8: 'p.R' is declared twice",
                "d0:2:8: import 'q.Missing' names no declaration or package",
                "d0:4:15: unknown type 'Nope'",
                "d0:5:15: record 'p.R' is not a trait",
                "d0:4:25: trait 'p.T' is not a value type",
                "d0:4:31: ambiguous type 'Dup': 'x.Dup', 'y.Dup'",
                "d0:8:11: type alias 'p.A' refers to itself",
            ),
            errors,
        )
    }

    @Test
    fun `resolves names, aliases and trait properties, and selects union branches`() {
        val registry = registry(
            """
            package lib
            trait Named { name: String }
            record Tcp { port: Int }
            record Udp { port: Int, multicast: Bool? }
            record Quic { port: Int, streams: Int }
            type Transport = Tcp | Udp | Quic
            type Datagram = Udp | Quic
            type Alias = Int
            """,
            "package other\ntype Alias = [String: Int]\ntype Port = Int where it in 1..65535\nrecord Host {}\ntrait Named",
            "package app\nimport other.Alias\nimport lib\nrecord Host with Named { via: Transport, port: Port, alias: Alias, next: Host?, datagram: Datagram }",
        )
        // Both other and app declare Host, so the qualified name picks the record under test.
        val host = registry.recordsWithSimpleName("Host").single { it.qname.toString() == "app.Host" }
        val (tcp, quic) = listOf("Tcp", "Quic").map { registry.recordsWithSimpleName(it).single() }
        // The trait's property name comes after the record's own properties. It resolves through
        // import lib to lib.Named, not to the empty other.Named.
        assertEquals(listOf("via", "port", "alias", "next", "datagram", "name"), host.properties.map { it.name })
        val transport = host.properties[0].type as ResolvedUnion
        assertEquals(listOf("Tcp", "Udp", "Quic"), transport.branches.map { renderTypeName(it) })
        assertEquals(ResolvedPrimitive(PrimitiveKind.Int), (host.properties[1].type as ResolvedRefined).base)
        // The single-name import other.Alias takes precedence over lib.Alias = Int, which the
        // package import lib also brings in.
        assertEquals(ResolvedMap(ResolvedPrimitive(PrimitiveKind.String), ResolvedPrimitive(PrimitiveKind.Int)), host.properties[2].type)
        // The optional self-reference Host? resolves to the very same record instance, so a
        // recursive type shares identity with its record.
        assertSame(host, host.properties[3].type)

        // All three branches declare port, and Tcp is the one that declares nothing else; only
        // Quic declares streams.
        assertSame(tcp, registry.selectUniqueBestRecordBranch(transport, setOf("port")))
        assertSame(quic, registry.selectUniqueBestRecordBranch(transport, setOf("streams")))
        // No branch declares ttl, so no branch is selected.
        assertNull(registry.selectUniqueBestRecordBranch(transport, setOf("port", "ttl")))
        // Datagram's Udp and Quic each declare port plus one more property, so neither is a unique
        // best and the result is null.
        assertNull(registry.selectUniqueBestRecordBranch(host.properties[4].type as ResolvedUnion, setOf("port")))
        assertEquals(
            "property 'pot' is not declared on record 'Tcp' (did you mean 'port'?)",
            registry.unknownPropertyMessage("pot", tcp),
        )
    }

    @Test
    fun `an extension applies only to carriers of all its target traits`() {
        val registry = registry(
            """
            trait Named
            trait Versioned
            record Lib with Named & Versioned {}
            record Doc with Named {}
            extension Publishing for Named & Versioned { publish { repo: String } }
            """,
        )
        val (lib, doc) = listOf("Lib", "Doc").map { registry.recordsWithSimpleName(it).single() }
        val (named, versioned) = listOf("Named", "Versioned").map { registry.traitsWithSimpleName(it).single() }
        val ext = registry.findExtensionsByRootName("publish").single()
        // Lib carries both traits and Doc carries only Named; results keep declaration order.
        assertEquals(listOf(lib, doc), registry.scopesWithTrait(named))
        assertEquals(listOf(lib), registry.scopesWithTrait(versioned))
        assertNull(registry.extensionApplicabilityError(ext, lib))
        assertEquals(
            "extension 'publish' does not apply to record 'Doc': it lacks trait 'Versioned'",
            registry.extensionApplicabilityError(ext, doc),
        )
        // The names are sorted and mix records, traits, the extension name and its root name
        // publish. The concrete list omits the two traits.
        assertEquals(listOf("Doc", "Lib", "Named", "Publishing", "Versioned", "publish"), registry.knownRuleHeadNames())
        assertEquals(listOf("Doc", "Lib", "Publishing", "publish"), registry.knownConcreteRuleHeadNames())
    }
}
