/*
 * Tests reaction dispatch over an evaluated record. The carrier's @BindReaction bindings are
 * scanned into a registry, and the dispatcher builds facades through their static from factories
 * and calls each reaction whose facade and context types match. A record root or extension with no
 * matching reaction is passed to the onUnhandled callback. The tests also check that scanning
 * rejects reactions with instance state and enum reactions, and that reading a poisoned value or
 * map key throws.
 */
package xdcl.gradle.reaction

import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdcl.BindReaction
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import xdcl.DataAst
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectiveRecord
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.ResolvedMap
import xdcl.eval.SchemaRegistry
import xdcl.eval.noPrefabs
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ReactionDispatcherTest {

    @Test
    fun `fires the bound reactions on each record facade, extensions after properties`() {
        val log = Verbose()
        // Verbose is a Log, so the Log reaction and both Verbose reactions fire. The Server line
        // comes first, then its ports, then metrics, even though metrics is written first in the
        // block.
        val unhandled = dispatch(log, server())
        assertEquals(
            listOf(
                "Server(name=web, ports=[Port(number=80), Port(number=443)], labels={a=1})",
                "port 80 of web", "port 443 of web", "metrics 5 in [web]",
            ),
            log.lines,
        )
        assertEquals(emptyList(), unhandled)
    }

    @Test
    fun `the context selects the reactions, an unmatched root or extension goes to onUnhandled`() {
        val log = Log()
        // A plain Log matches only NamedReaction. The metrics extension then has no taker and is
        // reported with the context.
        assertEquals(listOf("xdcl.gradle.reaction.metrics" to log), dispatch(log, server()))
        assertEquals(listOf("Server(name=web, ports=[Port(number=80), Port(number=443)], labels={a=1})"), log.lines)
        // A String context matches no reaction, so both the root Server and the metrics extension
        // go to onUnhandled under their qualified names.
        assertEquals(
            listOf("xdcl.gradle.reaction.Server", "xdcl.gradle.reaction.metrics"),
            dispatch("no reactions", server()).map { it.first },
        )
    }

    @Test
    fun `scan rejects a stateful or enum reaction`() {
        // Only the text before " —" is compared, so any tail of the message is ignored.
        fun rejection(carrier: Class<*>) = assertFailsWith<IllegalStateException> { ReactionRegistry.scan(carrier) }.message!!.substringBefore(" —")
        // The field seen is declared on Counting, so the scan also checks inherited fields.
        assertEquals(
            "carrier $PACKAGE.StatefulCarrier binds reaction $PACKAGE.Stateful, which declares instance field 'seen' (inherited from $PACKAGE.Counting)",
            rejection(StatefulCarrier::class.java),
        )
        assertEquals("carrier $PACKAGE.EnumCarrier binds reaction $PACKAGE.EnumReaction, which is an enum", rejection(EnumCarrier::class.java))
    }

    @Test
    fun `materializing a poisoned value or map key fails loudly`() {
        val record = server()
        val contributors = listOf(PoisonContributor("a", "a.xdcl", 0, 1), PoisonContributor("b", "b.xdcl", 0, 1))
        val name = record.properties.first { it.name == "name" }
        // The copy keeps only the name property, now a poison with two contributors, so reading it
        // throws.
        val poisoned = record.copy(properties = listOf(name.copy(value = EffectivePoison(contributors, "two names", name.type))))
        assertEquals(
            "reached a poisoned value (a vs b) — materializing it requires resolving the conflict explicitly (two names)",
            assertFailsWith<IllegalStateException> { EffectiveValueNode(poisoned).field("name") }.message,
        )
        // The map's only entry has a poisoned key, so asMap throws on that entry.
        val labels = EffectiveComposedMap(listOf(PoisonedMapEntry(name.value, contributors, "two keys")), ResolvedMap(name.type, name.type))
        assertEquals(
            "asMap reached a poisoned key (a vs b) — materializing it requires resolving the conflict explicitly (two keys)",
            assertFailsWith<IllegalStateException> { EffectiveValueNode(labels).asMap({ it.asString() }, { it.asString() }) }.message,
        )
    }

    /** Dispatches [record] in [context] with the reactions of [Carrier]; what onUnhandled received. */
    private fun dispatch(context: Any, record: EffectiveRecord): List<Pair<String, Any>> {
        // Each entry records the qualified name of the unhandled root or extension and the context
        // it was given.
        val unhandled = ArrayList<Pair<String, Any>>()
        // Binding a carrier twice registers its reactions once.
        val registry = ReactionRegistry.scan(Carrier::class.java, Carrier::class.java)
        // The trailing lambda is the onUnhandled callback.
        ReactionDispatcher(registry, ReflectiveFacadeBinder(providers)) { qname: QName, ctx -> unhandled += qname.toString() to ctx }
            .dispatch(context, EffectiveDefinition(record))
        return unhandled
    }

    /** A server with two ports, a label and the metrics extension, activated before its properties. */
    private fun server(): EffectiveRecord = with(DataAst()) {
        val block = anon(
            "metrics" eq anon("interval" eq int(5)),
            "name" eq str("web"),
            "ports" eq list(anon("number" eq int(80)), anon("number" eq int(443))),
            "labels" eq map(name("a") to int(1)),
        )
        // The anonymous block is evaluated as the Server record with no prefabs. The cast assumes
        // that evaluation gives a record.
        Evaluator.bodyEvaluator(registry, noPrefabs).evaluateStandalone(block, registry.recordsWithSimpleName("Server").single()) as EffectiveRecord
    }

    private companion object {
        const val PACKAGE = "xdcl.gradle.reaction"
        /**
         * The ProviderFactory comes from a test project and is passed to every facade's from
         * factory.
         */
        val providers: ProviderFactory = ProjectBuilder.builder().build().providers
        /**
         * The schema package equals the package of the facade classes. The record port and the
         * extension root metrics are lower case, while their facades are Port and Metrics.
         */
        val registry = (SchemaRegistry.build(listOf(NamedSchema("s.xdsl", """
            package xdcl.gradle.reaction
            trait Tagged
            record port { number: Int }
            record Server with Tagged {
                name: String
                ports: [port]
                labels: [String: Int]
            }
            extension metrics for Tagged { metrics { interval: Int } }
        """.trimIndent()))) as RegistryBuildResult.Built).registry
    }
}

/** The contexts: every build's, and a verbose one that the port and metrics reactions also take. */
open class Log { val lines = ArrayList<String>() }
/**
 * Verbose adds no members; only its type matters when reactions are matched against the context.
 */
class Verbose : Log()

interface Named : Facade { val name: String }

/**
 * Implementing Named lets NamedReaction fire on the Server facade and lets nested reactions find
 * it as an ancestor.
 */
data class Server(override val name: String, val ports: List<Port>, val labels: Map<String, Int>) : Named {
    companion object {
        /**
         * Nested ports are built through Port.from, and labels map string keys to ints.
         */
        @JvmStatic fun from(node: ConfigurationNode, providers: ProviderFactory) = Server(
            node.field("name").asString(),
            node.field("ports").asList { Port.from(it, providers) },
            node.field("labels").asMap({ it.asString() }, { it.asInt() }),
        )
    }
}

data class Port(val number: Int) : Facade {
    companion object {
        @JvmStatic fun from(node: ConfigurationNode, providers: ProviderFactory) = Port(node.field("number").asInt())
    }
}

data class Metrics(val interval: Int) : Facade {
    companion object {
        @JvmStatic fun from(node: ConfigurationNode, providers: ProviderFactory) = Metrics(node.field("interval").asInt())
    }
}

/** Keyed on a supertype of the [Server] facade. */
class NamedReaction : Reaction<Named, Log> {
    override fun on(self: Named, context: Log, scope: ReactionScope) { context.lines += "$self" }
}

class PortReaction : Reaction<Port, Verbose> {
    override fun on(self: Port, context: Verbose, scope: ReactionScope) {
        // get() assumes a Named facade encloses the port; in these tests it is the Server.
        context.lines += "port ${self.number} of ${scope.ancestor(Named::class.java).get().name}"
    }
}

class MetricsReaction : Reaction<Metrics, Verbose> {
    override fun on(self: Metrics, context: Verbose, scope: ReactionScope) {
        // Every ancestor is cast to Named. The extension's only ancestor here is the Server, so
        // the list prints as [web].
        context.lines += "metrics ${self.interval} in ${scope.ancestors().map { (it as Named).name }}"
    }
}

/**
 * The three bindings sit on one class through the repeatable annotation.
 */
@BindReaction(NamedReaction::class)
@BindReaction(PortReaction::class)
@BindReaction(MetricsReaction::class)
class Carrier

/**
 * The mutable field seen makes Stateful, which inherits it, rejected by the scan.
 */
abstract class Counting { var seen = 0 }

class Stateful : Counting(), Reaction<Port, Log> {
    override fun on(self: Port, context: Log, scope: ReactionScope) { seen++ }
}

/**
 * The enum is rejected although it declares no field of its own.
 */
enum class EnumReaction : Reaction<Port, Log> {
    ONE;

    override fun on(self: Port, context: Log, scope: ReactionScope) = Unit
}

@BindReaction(Stateful::class) class StatefulCarrier
@BindReaction(EnumReaction::class) class EnumCarrier
