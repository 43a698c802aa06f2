package example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.xdcl.BindReaction
import org.gradle.testfixtures.ProjectBuilder
import xdcl.classpath.SchemaRoot
import xdcl.data.ast.*
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.DefaultsResolutionDumper
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveRecord
import xdcl.eval.Evaluator
import xdcl.eval.noPrefabs
import xdcl.gradle.AssemblyResult
import xdcl.gradle.SettingsRegistryAssembler
import xdcl.gradle.UniverseComposer
import xdcl.gradle.reaction.ReactionDispatcher
import xdcl.gradle.reaction.ReactionRegistry
import xdcl.gradle.reaction.ReflectiveFacadeBinder

/**
 * XDCL as a host drives it: compose the universe from the bundled bootstrap schema and the schema
 * directory beside this example, assemble the registry, resolve defaults rules written by two
 * plugins and the project, and dispatch a reaction onto the facade of a configured service.
 */
fun main() {
    val composition = UniverseComposer.compose(listOf(SchemaRoot(File("example/schemas"), "example")))
    val registry = when (val assembled = SettingsRegistryAssembler.assemble(composition)) {
        is AssemblyResult.Failed -> { println(assembled.diagnostics); exitProcess(1) }
        is AssemblyResult.Assembled -> assembled.registry
    }

    // The defaults rules, as a host's data parser would hand them over: one document per contributor.
    val plugin = StratumId("plugin")
    val project = StratumId("project")
    val contributions = listOf(
        Triple("acme.web", plugin, settings(rule("Service", "port" to IntValue(8080, 0, 0), "replicas" to IntValue(2, 0, 0)))),
        Triple("acme.proxy", plugin, settings(rule("Service", "port" to IntValue(8081, 0, 0)), rule("Named", "name" to StringValue("svc", 0, 0)))),
        Triple("project", project, settings(rule("Service", "listener" to rule("Tcp", "port" to IntValue(9000, 0, 0))))),
    ).flatMap { (who, stratum, file) ->
        DefaultsComposer.contributionsFor("$who.xdcl", file, registry, stratum, ContributorId(who))
    }
    val resolution = DefaultsComposer.resolve(contributions, Strata.of(listOf(plugin, project)), AuthorityOrder.NONE, registry)
    val environment = resolution.environment
    for ((scope, cells) in environment.entries().entries.sortedBy { it.key.qname.toString() }) {
        for ((name, cell) in cells.entries.sortedBy { it.key }) {
            println("${scope.qname.last}.$name = ${DefaultsResolutionDumper.renderCellLine(cell, null)}")
        }
    }
    for (e in environment.errors) println("error: ${e.documentName}: ${e.message}")
    for (w in environment.warnings) println("warning: ${w.documentName}: ${w.message}")

    // One configured service, evaluated against its record and dispatched onto its facade.
    val block = AnonymousBlock(
        listOf(
            assign("name", StringValue("web", 0, 0)),
            assign("listener", rule("Unix", "path" to StringValue("/run/web.sock", 0, 0))),
        ),
        0, 0,
    )
    val evaluator = Evaluator.bodyEvaluator(registry, noPrefabs)
    val service = evaluator.evaluateStandalone(block, registry.recordsWithSimpleName("Service").single())
    evaluator.takeErrors().forEach { println("error: ${it.message}") }
    val providers = ProjectBuilder.builder().build().providers
    ReactionDispatcher(ReactionRegistry.scan(Reactions::class.java), ReflectiveFacadeBinder(providers)) { qname, context ->
        println("no reaction for $qname in $context")
    }.dispatch(":app", EffectiveDefinition(service as EffectiveRecord))
}

/** The carrier of the example's reaction bindings. */
@BindReaction(DescribeService::class)
class Reactions

private fun assign(name: String, value: DataValue) = PropertyAssignment(Identifier(name, 0, 0), value, 0, 0)

private fun rule(head: String, vararg properties: Pair<String, DataValue>) = NamedBlock(
    head.split("&").map { Identifier(it.trim(), 0, 0) }, properties.map { (n, v) -> assign(n, v) }, null, 0, 0,
)

private fun settings(vararg rules: NamedBlock) =
    ConfigFile(listOf(rule("settings", "defaultRules" to ListValue(rules.toList(), 0, 0))), 0, 0)
