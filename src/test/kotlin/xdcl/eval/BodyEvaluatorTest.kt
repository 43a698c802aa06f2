/*
 * These tests cover the body evaluator from `Evaluator.bodyEvaluator` with no prefabs. It
 * evaluates hand-built data AST blocks against a record type and extracts list and map operation
 * descriptors for container types. The builder helpers give every node a distinct even start
 * offset from a shared counter, with the end one past it, so each error can be matched to its node
 * by `loc`. Errors accumulate inside the evaluator and are drained by `takeErrors`, which the
 * tests call after the evaluations they check.
 */
package xdcl.eval

import org.junit.jupiter.api.Test
import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.DataValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.schema.ast.PrimitiveKind
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BodyEvaluatorTest {
    private val registry = (SchemaRegistry.build(listOf(NamedSchema("s.xdsl", SCHEMA))) as RegistryBuildResult.Built).registry
    private val server = registry.recordsWithSimpleName("Server").single()
    private val evaluator = Evaluator.bodyEvaluator(registry, noPrefabs)
    /**
     * This counter is shared by all builder helpers and only grows, keeping every node's offset
     * unique within a test instance.
     */
    private var offset = 0

    @Test
    fun `evaluates a record block and extracts container descriptors`() {
        // The block sets one property of each kind: plain, refined, list, map and nested record,
        // plus `metrics`, which names an extension of `Tagged`.
        val value = block(
            "name" to str("web"), "port" to int(8080), "tags" to list(str("a")),
            "limits" to map(key("cpu") to int(2)), "inner" to block("depth" to int(1)),
            "metrics" to block("interval" to int(5)),
        )
        val record = evaluator.evaluateStandalone(value, server) as EffectiveRecord
        assertEquals(emptyList(), evaluator.takeErrors())
        // `metrics` does not appear among the properties: it becomes an active extension instead.
        // Nested records are compared as name, properties and extensions.
        assertEquals(
            listOf(
                "name" to PrimitiveValue.Str("web"), "port" to PrimitiveValue.Int(8080), "tags" to listOf(PrimitiveValue.Str("a")),
                "limits" to listOf(PrimitiveValue.Str("cpu") to PrimitiveValue.Int(2)),
                "inner" to Triple(QName(listOf("Inner")), listOf("depth" to PrimitiveValue.Int(1)), emptyList<Any>()),
            ),
            record.properties.map { it.name to valueKey(it.value) },
        )
        // The port value keeps its refined type, so it renders as `Port` rather than `Int`.
        assertEquals("Port", renderTypeName(record.properties[1].value.type))
        val metrics = record.activeExtensions.single().record
        assertEquals("Metrics" to listOf("interval"), metrics.type.qname.last to metrics.properties.map { it.name })

        val strings = ResolvedList(ResolvedPrimitive(PrimitiveKind.String))
        // `reset` sets the seed and its elements, while `append` is kept apart from the seed.
        val list = evaluator.extractListDescriptor(block("reset" to list(str("a")), "append" to list(str("b"))), strings)!!
        assertEquals(SeedOp.RESET, list.seed)
        assertEquals(listOf(listOf(PrimitiveValue.Str("a")), listOf(PrimitiveValue.Str("b"))), listOf(list.seedElements, list.append).map { it.map(::valueKey) })

        val inners = ResolvedMap(ResolvedPrimitive(PrimitiveKind.String), registry.recordsWithSimpleName("Inner").single())
        // The identifier key `x` becomes a string key, and a record value becomes a nested
        // contribution with one leaf per property.
        val map = evaluator.extractMapDescriptor(block("put" to map(key("x") to block("depth" to int(3))), "remove" to list(key("y"))), inners)!!
        // Only `put` and `remove` are given, so there is no seed.
        assertNull(map.seed)
        val (putKey, putValue) = map.put.single()
        assertEquals(PrimitiveValue.Str("x"), valueKey(putKey))
        val leaf = (putValue as MapValueContribution.NestedRecord).leaves.single()
        assertEquals("depth" to PrimitiveValue.Int(3), leaf.name to valueKey((leaf.contribution as MapValueContribution.Scalar).value))
        assertEquals(listOf(PrimitiveValue.Str("y")), map.remove.map(::valueKey))
        assertEquals(emptyList(), evaluator.takeErrors())
    }

    @Test
    fun `reports each value that does not fit at its node`() {
        // Each bad value is its own node, so its `loc` alone identifies which error belongs to it.
        val wrongName = int(5)
        val badPort = int(0)
        val noBranch = str("x")
        val value = block("name" to wrongName, "port" to badPort, "nam" to str("y"), "choice" to noBranch)
        // Any error in the block makes the whole evaluation return null instead of a partial
        // record.
        assertNull(evaluator.evaluateStandalone(value, server))
        val operations = block("insert" to list(str("a")))
        // An unknown operation name makes the descriptor extraction return null.
        assertNull(evaluator.extractListDescriptor(operations, ResolvedList(ResolvedPrimitive(PrimitiveKind.String))))

        val errors = evaluator.takeErrors()
        // Errors without a diagnostic code come in node order, and each is reported at the
        // offending value or operation name.
        assertEquals(
            listOf(
                wrongName.loc to "expected String, got Int 5",
                badPort.loc to "0 does not satisfy refined type 'Port'",
                noBranch.loc to "String \"x\" matches no branch of union 'Choice' [Int, Inner]",
                operations.properties[0].name.loc to "unknown operation 'insert'; expected one of reset, restrict, prepend, append, remove",
            ),
            errors.filter { it.diagnosticCode == null }.map { it.loc to it.message },
        )
        // The misspelled `nam` gives the only did-you-mean error, placed at the property name, not
        // its value.
        val unknown = errors.single { it.diagnosticCode == "C-DID-YOU-MEAN" }
        assertEquals(value.properties[2].name.loc to DiagnosticData.Suggestions(listOf("name")), unknown.loc to unknown.diagnosticData)
    }

    /**
     * Offsets go 0, 2, 4 and so on, leaving the odd number after each start free for its end.
     */
    private fun loc() = 2 * offset++
    private fun str(v: String) = loc().let { StringValue(v, it, it + 1) }
    private fun int(v: Long) = loc().let { IntValue(v, it, it + 1) }
    private fun key(name: String) = loc().let { IdentifierValue(name, it, it + 1) }
    private fun list(vararg elements: DataValue) = loc().let { ListValue(elements.toList(), it, it + 1) }
    /**
     * All entries share their map's offsets and have no third argument.
     */
    private fun map(vararg entries: Pair<DataValue, DataValue>) =
        loc().let { l -> MapValue(entries.map { MapEntry(it.first, it.second, null, l, l + 1) }, l, l + 1) }
    /**
     * Arguments are built before the call, so values get lower offsets than their block, and
     * property names are numbered after the block's own offset.
     */
    private fun block(vararg properties: Pair<String, DataValue>) = loc().let { l ->
        AnonymousBlock(properties.map { (name, v) -> loc().let { PropertyAssignment(Identifier(name, it, it + 1), v, it, it + 1) } }, l, l + 1)
    }

    private companion object {
        /**
         * `Port` only admits 1..65535, so 0 fails. `Choice` is `Int | Inner`, so a string fits
         * neither branch.
         */
        val SCHEMA = """
            trait Tagged
            type Port = Int where it in 1..65535
            type Choice = Int | Inner
            record Inner { depth: Int }
            record Server with Tagged {
                name: String
                port: Port
                tags: [String]
                limits: [String: Int]
                inner: Inner
                choice: Choice
            }
            extension Metrics for Tagged { metrics { interval: Int } }
        """.trimIndent()
    }
}
