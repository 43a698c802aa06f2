/*
 * These tests turn the `defaultRules` of settings documents into contributions and resolve them
 * across two ordered strata into per-scope default cells. Each test builds documents with the
 * `DataAst` builder through `doc`, which tags them with a stratum and a contributor. `resolve`
 * then flattens all contributions and hands them to `DefaultsComposer.resolve` with the strata and
 * an `AuthorityOrder`. Results are checked as rendered cell lines, list element literals or map
 * entries, together with the environment's errors and warnings. The registry is built per test
 * instance from the bootstrap schemas plus `SCHEMA`, and the cast to `Built` throws if that build
 * does not succeed.
 */
package xdcl.defaults

import org.junit.jupiter.api.Test
import xdcl.DataAst
import xdcl.data.ast.NamedBlock
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.MapValueContribution
import xdcl.eval.NamedSchema
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.configSourceLiteral
import xdcl.gradle.BootstrapSchemas
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DefaultsComposerTest {
    private val registry = (SchemaRegistry.build(BootstrapSchemas.all() + NamedSchema("demo.xdsl", SCHEMA)) as RegistryBuildResult.Built).registry
    private val plugin = StratumId("plugin")
    private val settings = StratumId("settings")
    private val acme = ContributorId("acme")
    private val build = ContributorId("build")
    private val service = scope("service")
    private val lib = scope("Lib")
    /**
     * `single()` throws unless exactly one extension has the root name `metrics`, so this is the
     * `Metrics` extension scope of `SCHEMA`.
     */
    private val metrics = registry.findExtensionsByRootName("metrics").single()

    /** The contributions of a settings document with [rules] as its `defaultRules`. */
    private fun doc(name: String, stratum: StratumId, contributor: ContributorId, rules: DataAst.() -> List<NamedBlock>): List<Contribution> {
        val ast = DataAst()
        // `rules` runs with a fresh `DataAst` as its receiver, so each document builds its nodes
        // with its own builder.
        return DefaultsComposer.contributionsFor(name, ast.settings(ast.rules()), registry, stratum, contributor)
    }

    /**
     * Strata are listed low to high, so `settings` outranks `plugin`. The `timeout` of 60 beating
     * 30 in the first test shows this. With the default `AuthorityOrder.NONE`, two contributors in
     * one stratum stay unordered.
     */
    private fun resolve(vararg docs: List<Contribution>, authority: AuthorityOrder = AuthorityOrder.NONE): DefaultsEnvironment =
        DefaultsComposer.resolve(docs.toList().flatten(), Strata.of(listOf(plugin, settings)), authority, registry).environment

    /**
     * A template name is tried first, so `service` resolves to the template. Otherwise exactly one
     * record must have that simple name, as for `Lib`, `Tcp` and `Retry`.
     */
    private fun scope(name: String) = registry.resolveTemplate(name) ?: registry.recordsWithSimpleName(name).single()

    /**
     * The `!!` makes a missing cell fail the test with an exception instead of rendering it.
     */
    private fun line(cell: DefaultsCell?) = DefaultsResolutionDumper.renderCellLine(cell!!, null)

    /**
     * The cast throws for any cell that is not a composed list. Each folded element becomes its
     * source literal, for example `"old"` with quotes.
     */
    private fun elements(cell: DefaultsCell?) = (cell as ListComposedCell).fold.elements.map(::configSourceLiteral)

    @Test
    fun `defaultRules of two documents in two strata resolve into each property's cell`() {
        // The low document, from `acme` in `plugin`, covers each rule head kind: the `service`
        // template (with a union branch `Tcp` and an anonymous `Retry` record), the trait
        // `Tagged`, the intersection `Tagged & Owned`, the record `Lib` (with a list `reset` and a
        // map literal) and the `metrics` extension.
        val low = doc("a.xdcl", plugin, acme) {
            listOf(
                named("service", "timeout" eq int(30), "transport" eq named("Tcp", "port" eq int(80)), "retry" eq anon("times" eq int(3))),
                named("Tagged", "tags" eq list(str("old"))),
                named("Tagged & Owned", "owner" eq str("ops")),
                named("Lib", "tags" eq anon("reset" eq list(str("a"), str("b"))), "env" eq map(name("A") to str("1"), name("B") to str("2"))),
                named("metrics", "interval" eq int(5)),
            )
        }
        // The high document, from `build` in `settings`, overrides `timeout`, edits `Lib`'s list
        // and map with operations, and activates `metrics` on every `Tagged` carrier.
        val high = doc("b.xdcl", settings, build) {
            listOf(
                named("service", "timeout" eq int(60)),
                named("Lib", "via" eq str("unix"), "tags" eq anon("prepend" eq list(str("p")), "append" eq list(str("q")), "remove" eq list(str("a")))),
                named("Lib", "env" eq anon("put" eq map(name("C") to str("3")), "remove" eq list(name("A")))),
                named("Tagged", "metrics" eq anon("interval" eq int(7))),
            )
        }
        val env = resolve(low, high)
        assertEquals(emptyList(), env.errors)
        assertEquals(emptyList(), env.warnings)

        // `Service` carries `Tagged & Owned`, so the intersection rule's `owner` reaches it.
        // `tags` is checked separately because it is a composed list.
        val cells = env.forScope(service)
        assertEquals(
            mapOf("timeout" to "60 (settings)", "transport" to "(branch Tcp, plugin)", "retry" to "(present, plugin)", "owner" to "\"ops\" (plugin)"),
            (cells - "tags").mapValues { line(it.value) },
        )
        // `service` keeps only `"old"` from the `Tagged` rule, because the list operations target
        // the `Lib` scope.
        assertEquals(listOf("\"old\""), elements(cells["tags"]))
        assertEquals(listOf("80 (plugin)", "3 (plugin)"), listOf(env.forScope(scope("Tcp"))["port"], env.forScope(scope("Retry"))["times"]).map(::line))

        val libCells = env.forScope(lib)
        // `Lib` carries `Tagged` but not `Owned`, so the intersection rule gives it no `owner`
        // cell.
        assertNull(libCells["owner"])
        assertEquals("\"unix\" (settings)", line(libCells["via"]))
        // Worked fold: reset gives [a, b], prepend p gives [p, a, b], append q gives [p, a, b, q],
        // and remove a leaves [p, b, q].
        assertEquals(listOf("\"p\"", "\"b\"", "\"q\""), elements(libCells["tags"]))
        val entries = (libCells["env"] as MapComposedCell).fold.entries
        // Worked fold: {A: 1, B: 2}, then put C = 3 and remove A, leaves B then C in that order.
        assertEquals(listOf("\"B\"" to "\"2\"", "\"C\"" to "\"3\""), entries.map { configSourceLiteral(it.key) to configSourceLiteral((it.value as MapValueContribution.Scalar).value) })

        // The `metrics` scope itself keeps `acme`'s 5 from `plugin`. The activation through
        // `Tagged` is a separate cell carrying `settings`' 7.
        assertEquals("5 (plugin)", line(env.forScope(metrics)["interval"]))
        // Both `service` and `Lib` carry `Tagged`, so the one activation reaches each. Its only
        // origin is `b.xdcl` in `settings`.
        for (carrier in listOf(service, lib)) {
            assertEquals("7 (settings)", line(env.activatedExtensionsFor(carrier).getValue(metrics)["interval"]))
            assertEquals(listOf("b.xdcl" to "settings"), env.activationOriginsFor(carrier, metrics).map { it.documentName to it.stratum })
        }
    }

    @Test
    fun `incomparable contributors that disagree poison a cell, authority or a stratum orders them, repeats warn`() {
        // This builds a one-contributor document that sets `timeout`, picks a `transport` branch
        // and replaces `Lib`'s `tags`, with every value varying by argument.
        fun rules(name: String, stratum: StratumId, who: ContributorId, timeout: Long, branch: String, tag: String) = doc(name, stratum, who) {
            listOf(named("service", "timeout" eq int(timeout), "transport" eq named(branch)), named("Lib", "tags" eq list(str(tag))))
        }
        val one = rules("a.xdcl", plugin, acme, 1, "Tcp", "a")
        val two = rules("b.xdcl", plugin, build, 2, "Udp", "b")
        // `one` and `two` share the `plugin` stratum, and with no authority neither contributor
        // outranks the other, so each differing value poisons its cell.
        val conflict = resolve(one, two)
        assertEquals(
            listOf(
                "(poisoned: acme = 1 vs build = 2 — incomparable — neither depends on the other)",
                "(poisoned: acme = branch Tcp vs build = branch Udp — incomparable branch switch)",
            ),
            listOf("timeout", "transport").map { line(conflict.forScope(service)[it]) },
        )
        // There is one warning per disagreeing property, `tags` included. The property name is cut
        // from between `property '` and the next quote.
        assertEquals(listOf("tags", "timeout", "transport"), conflict.warnings.map { it.message.substringAfter("property '").substringBefore("'") }.sorted())
        // Every conflict warning has the same code and is attributed to `b.xdcl`, the second
        // document.
        assertEquals(setOf("W-DEFAULT-CONFLICT" to "b.xdcl"), conflict.warnings.map { it.presentationCode to it.documentName }.toSet())

        fun winners(env: DefaultsEnvironment) =
            listOf(line(env.forScope(service)["timeout"]), line(env.forScope(service)["transport"])) + elements(env.forScope(lib)["tags"])
        // Reachability from `build` to `acme` ranks `build` above `acme`, so `build`'s values win
        // while both stay in `plugin`.
        val buildAboveAcme = AuthorityOrder.reachability(mapOf(build to setOf(acme)))
        assertEquals(listOf("2 (plugin)", "(branch Udp, plugin)", "\"b\""), winners(resolve(one, two, authority = buildAboveAcme)))
        // Moving `acme`'s document up to `settings` lets it win with no authority at all, since a
        // higher stratum decides first.
        assertEquals(listOf("1 (settings)", "(branch Tcp, settings)", "\"a\""), winners(resolve(rules("a.xdcl", settings, acme, 1, "Tcp", "a"), two)))

        // Repeating an identical value from the same contributor only warns that it is redundant,
        // and removing an element no rule added warns that the remove did nothing.
        val repeats = resolve(doc("a.xdcl", plugin, acme) { listOf(named("service", "timeout" eq int(1)), named("service", "timeout" eq int(1)), named("Lib", "tags" eq anon("remove" eq list(str("x"))))) })
        assertEquals("1 (plugin)", line(repeats.forScope(service)["timeout"]))
        assertEquals(listOf("W-COMPOSE-NOOP-REMOVE", "W-DEFAULT-REDUNDANT"), repeats.warnings.map { it.presentationCode!! }.sorted())
    }

    @Test
    fun `unknown names are errors with suggestions, findCycle finds a loop, ruleResolver resolves one rule`() {
        // Each misspelling sits at a different level: the rule target, a template property and a
        // property of the nested `Retry` record.
        val env = resolve(doc("a.xdcl", plugin, acme) { listOf(named("servce"), named("service", "timout" eq int(1), "retry" eq anon("tims" eq int(1)))) })
        // `servce` is close to both the template name `Service` and its root `service`, so both
        // are suggested.
        assertEquals(
            listOf(
                "unknown target 'servce' in a defaults rule (did you mean 'Service' or 'service'?)" to listOf("Service", "service"),
                "property 'timout' is not declared on template 'service' (did you mean 'timeout'?)" to listOf("timeout"),
                "property 'tims' is not declared on record 'Retry' (did you mean 'times'?)" to listOf("times"),
            ),
            env.errors.map { it.message to (it.diagnosticData as DiagnosticData.Suggestions).names },
        )

        val (a, b, c) = listOf("a", "b", "c").map(::ContributorId)
        // The cycle is returned as a path that starts and ends at the repeated node, so `a`, which
        // only leads into it, is left out.
        assertEquals(listOf(b, c, b), AuthorityOrder.findCycle(mapOf(a to setOf(b), b to setOf(c), c to setOf(b))))
        // `a` reaching `c` along two paths is a diamond, not a loop, so no cycle is found.
        assertNull(AuthorityOrder.findCycle(mapOf(a to setOf(b, c), b to setOf(c))))

        // `ruleResolver` resolves a single rule head outside any document, and `!!` requires it to
        // resolve.
        val entry = with(DataAst()) { DefaultsComposer.ruleResolver.resolve(registry, named("Tagged & Owned", "owner" eq str("ops"))) }!!
        // The key keeps both traits of the intersection as a set, so their order in the head does
        // not matter.
        assertEquals(ScopeKey.Trait(setOf(QName(listOf("Tagged")), QName(listOf("Owned")))), entry.key)
        assertEquals(service to listOf("owner"), entry.scope to entry.properties.map { it.name })
    }

    private companion object {
        /**
         * `Metrics` extends `Tagged`, so both `Lib` and `Service` can activate it. `Transport` is
         * a union of two records and `String`.
         */
        val SCHEMA = """
            trait Tagged { tags: [String] }
            trait Owned { owner: String }
            record Tcp { port: Int }
            record Udp {}
            type Transport = Tcp | Udp | String
            record Retry { times: Int }
            record Lib with Tagged { via: Transport, env: [String: String] }
            template Service with Tagged & Owned { service { timeout: Int, transport: Transport, retry: Retry } }
            extension Metrics for Tagged { metrics { interval: Int } }
        """.trimIndent()
    }
}
