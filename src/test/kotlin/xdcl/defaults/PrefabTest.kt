/*
 * These tests cover prefabs: named blocks in settings documents that `DefaultsComposer.resolve`
 * turns into `PrefabLayer` or `PoisonedPrefab` entries next to the defaults environment.
 * `contributions` wraps rules and name-to-block prefab pairs into a settings document whose
 * contributor is named after the document, placed in `low` unless told otherwise. `resolve`
 * combines the documents over the strata `low` then `high` with no authority. `show` prints
 * resolved cells as literal@prefab, where `null` marks a value from a plain rule rather than a
 * prefab. `cells` picks the one scope whose last name segment matches.
 */
package xdcl.defaults

import org.junit.jupiter.api.Test
import xdcl.DataAst
import xdcl.data.ast.NamedBlock
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectivePrimitive
import xdcl.eval.ListComposedCell
import xdcl.eval.NamedSchema
import xdcl.eval.PrefabResolution
import xdcl.eval.RecordPresenceCell
import xdcl.eval.RegistryBuildResult
import xdcl.eval.ResolvedDefault
import xdcl.eval.SchemaRegistry
import xdcl.eval.renderPrimitiveLiteral
import xdcl.gradle.BootstrapSchemas
import kotlin.test.assertEquals

class PrefabTest {
    private val registry = (SchemaRegistry.build(BootstrapSchemas.all() + NamedSchema("demo.xdsl", SCHEMA)) as RegistryBuildResult.Built).registry
    private val server = registry.resolveTemplate("server")!!
    /**
     * There is one builder per test instance, and each test runs inside `with(ast)` so its nodes
     * come from it.
     */
    private val ast = DataAst()
    private val low = StratumId("low")
    private val high = StratumId("high")
    /**
     * `low` is listed first, so `high` contributions outrank it.
     */
    private val strata = Strata.of(listOf(low, high))

    private fun contributions(doc: String, prefabs: List<Pair<String, NamedBlock>>, rules: List<NamedBlock> = emptyList(), stratum: StratumId = low) =
        DefaultsComposer.contributionsFor(doc, ast.settings(rules, prefabs), registry, stratum, ContributorId(doc))

    private fun resolve(vararg cs: List<Contribution>) = DefaultsComposer.resolve(cs.flatMap { it }, strata, AuthorityOrder.NONE, registry)

    /**
     * `single()` throws unless exactly one scope in the environment has that last name segment.
     */
    private fun DefaultsEnvironment.cells(scope: String) = entries().filterKeys { it.qname.last == scope }.values.single().show()

    /**
     * Cell kinds other than resolved values and record presence fall back to their `toString`.
     */
    private fun Map<String, DefaultsCell>.show() = mapValues { (_, c) ->
        when (c) {
            is ResolvedDefault -> "${renderPrimitiveLiteral((c.value as EffectivePrimitive).value)}@${c.prefab}"
            is RecordPresenceCell -> "present@${c.prefab}"
            else -> "$c"
        }
    }

    @Test
    fun `prefabs compose into layers that rule heads, record values and activations resolve through`() = with(ast) {
        // `web` presets `Server` and references `secure` through `tls`. The rule head `web`
        // invokes it and adds `name`. The `Server` rule points `tls` at `pinned` and activates
        // `fast` with an empty block.
        val r = resolve(contributions("p.xdcl", listOf(
            "web" to named("Server", "port" eq int(8080), "tls" eq named("secure")),
            "secure" to named("Tls", "enabled" eq bool(true)),
            "fast" to named("Metrics", "interval" eq int(5)),
            "pinned" to named("Tls", "cert" eq str("c")),
        ), listOf(named("web", "name" eq str("main")), named("Server", "tls" eq named("pinned"), "fast" eq anon()))))
        assertEquals(emptyList(), r.environment.errors + r.environment.warnings)
        val layers = r.prefabs.entries().values.map { it as PrefabLayer }
        // Layers are listed in declaration order, even though `web` folds after `secure`.
        assertEquals(listOf("web" to "Server", "secure" to "Tls", "fast" to "Metrics", "pinned" to "Tls"), layers.map { it.name to it.scope.qname.last })
        // web folds after secure, whose cells it holds.
        assertEquals(mapOf("enabled" to "true@secure"), layers[0].environment.cells("Tls"))

        val env = r.environment
        // `name` comes from the rule invoking `web`, so it has no prefab, while `port` is
        // attributed to the `web` layer.
        assertEquals(listOf("\"main\"@null", "8080@web"), env.cells("Server").let { listOf(it["name"], it["port"]) })
        // `Tls` merges two sources: `enabled` from `secure` reached through `web`, and `cert` from
        // `pinned` reached through the `Server` rule.
        assertEquals(mapOf("enabled" to "true@secure", "cert" to "\"c\"@pinned"), env.cells("Tls"))
        // `Server` carries `Hosted`, so `fast`'s `Metrics` preset becomes an activated extension
        // on the template.
        assertEquals(mapOf("interval" to "5@fast"), env.activatedExtensionsFor(server).values.single().show())
    }

    @Test
    fun `cycles, conflicts, poisoned references, shadowed and invalid names are reported`() = with(ast) {
        // Each prefab triggers one problem. `a` and `b` reference each other. `two` is defined
        // differently by `p.xdcl` and `q.xdcl` in the same stratum. `uses` depends on `two`. `Tls`
        // collides with a record name. `bad name` has a space. `web` is a template prefab used as
        // an activation in `r.xdcl`.
        val r = resolve(
            contributions("p.xdcl", listOf(
                "b" to named("Metrics", "a" eq anon()),
                "a" to named("Server", "b" eq anon()),
                "two" to named("Server"),
                "uses" to named("two"),
                "Tls" to named("Server"),
                "bad name" to named("Server"),
                "web" to named("Server"),
            )),
            contributions("q.xdcl", listOf("two" to named("Tls"))),
            contributions("r.xdcl", emptyList(), listOf(named("two"), named("Server", "two" eq anon(), "web" eq anon()))),
        )
        val conflict = "incomparable — neither depends on the other"
        val cycle = "prefab reference cycle: a → b → a"
        // Warnings come in this order: the shadowing one, which has no presentation code, then the
        // cycle and the conflict, which share the conflict code.
        assertEquals(
            listOf(
                "prefab 'Tls' is shadowed by record 'Tls' and can never be invoked or referenced" to null,
                cycle to "W-DEFAULT-CONFLICT",
                "conflicting prefab 'two': p.xdcl = Server and q.xdcl = Tls ($conflict)" to "W-DEFAULT-CONFLICT",
            ),
            r.environment.warnings.map { it.message to it.presentationCode },
        )
        // Every use of the poisoned `two` from `r.xdcl` and from `uses` raises its own reference
        // error, next to the error on `two` itself.
        assertEquals(
            listOf(
                "references poisoned prefab 'two' (via $conflict)", "prefab 'two' is poisoned: $conflict",
                "prefab 'web' targets template 'Server' — not usable as an extension activation",
                "prefab name 'bad name' is not an invocable identifier", "references poisoned prefab 'two' (via $conflict)",
            ),
            r.environment.errors.map { it.message },
        )
        // Both cycle members carry the same cycle detail, and `uses` inherits `two`'s conflict.
        // `Tls`, `bad name` and `web` are reported without being poisoned.
        val poisoned = r.prefabs.entries().values.filterIsInstance<PoisonedPrefab>()
        assertEquals(
            listOf("b" to cycle, "a" to cycle, "two" to conflict, "uses" to "references poisoned prefab 'two' (via $conflict)"),
            poisoned.map { it.name to it.detail },
        )
    }

    @Test
    fun `a prefab redefined above a stratum that references it is an interposition`() = with(ast) {
        // `l.xdcl` in `low` has `web` referencing `base` and `guarded` referencing `secure`.
        // `h.xdcl` in `high` redefines both names, changing `base`'s head from `Server` to `Tls`.
        val r = resolve(
            contributions("l.xdcl", listOf(
                "base" to named("Server"), "secure" to named("Tls"),
                "web" to named("base"), "guarded" to named("Server", "tls" eq named("secure")),
            )),
            contributions("h.xdcl", listOf("base" to named("Tls"), "secure" to named("Tls"), "top" to named("secure")), stratum = high),
        )
        fun redefined(p: String, ref: String) = "prefab '$p' references '$ref', which a higher 'high' stratum contribution (h.xdcl) redefines"
        // Only the `low` prefabs that reference a redefined name warn. `top` references `secure`
        // within `high`, so it does not. `web`'s message also names its head change.
        assertEquals(
            listOf(redefined("guarded", "secure"), redefined("web", "base") + ", redefining its head from Server to Tls"),
            r.environment.warnings.filter { it.presentationCode == "W-PREFAB-INTERPOSITION" }.map { it.message },
        )
        // `web` follows the redefined `base`, so its layer now targets `Tls`.
        assertEquals("Tls", (r.prefabs.get("web") as PrefabLayer).scope.qname.last)
    }

    @Test
    fun `a layer merges over the ambient cells by the invoking stratum and refolds lists`() = with(ast) {
        // The `web` layer in `low` sets `port` to 8080 and appends `b`. The plain `Server` rule in
        // `high` sets `port` to 1 and `tags` to [a].
        val r = resolve(
            contributions("p.xdcl", listOf("web" to named("Server", "port" eq int(8080), "tags" eq anon("append" eq list(str("b")))))),
            contributions("h.xdcl", emptyList(), listOf(named("Server", "port" eq int(1), "tags" eq list(str("a")))), high),
        )
        // The invoking stratum decides the merge. Invoked from `low`, the ambient `high` port 1
        // beats the layer. Invoked from `high`, the layer's 8080 wins.
        for ((stratum, port) in listOf("low" to "1@null", "high" to "8080@web")) {
            val found = r.prefabResolver(stratum).resolveRuleHead("web") as PrefabResolution.Found
            val cells = found.environment.forScope(server)
            assertEquals(port, cells.show()["port"], stratum)
            val tags = cells["tags"] as ListComposedCell
            // Either way the list is refolded: the ambient [a] followed by the layer's append
            // gives [a, b].
            assertEquals(listOf("\"a\"", "\"b\""), tags.fold.elements.map { renderPrimitiveLiteral((it as EffectivePrimitive).value) })
            // Each list origin records its document, and ambient contributions carry a `null`
            // prefab.
            assertEquals(mapOf("h.xdcl" to null, "p.xdcl" to "web"), tags.origins.associate { it.documentName to it.prefab })
        }
    }

    @Test
    fun `a reference to a prefab of an undeclared plugin is a visibility violation`() = with(ast) {
        val secure = named("secure")
        // `web` references `secure` through `tls` and `fast` through an activation, and `alias`
        // references the locally defined `mine`.
        val inputs = DefaultsComposer.extractPrefabs("own.xdcl", settings(emptyList(), listOf(
            "web" to named("Server", "tls" eq secure, "fast" eq anon()), "mine" to named("Tls"), "alias" to named("mine"),
        )), registry)
        assertEquals(setOf("web", "mine", "alias"), prefabNamesOf(inputs))
        // Reference sites come back in source order and are limited to the queried names.
        assertEquals(listOf("secure", "fast", "mine"), prefabReferenceSites(inputs, setOf("secure", "fast", "mine"), registry).map { it.name })
        val owners = mapOf("secure" to "tls-plugin", "fast" to "metrics-plugin")
        // With `fast` passed as the third argument and `mine` absent from `owners`, only `secure`
        // is reported, located at its own node. The message is compared only up to its first
        // semicolon.
        assertEquals(
            listOf(secure.loc to "prefab 'secure' is defined by plugin 'tls-plugin', which this plugin does not declare"),
            prefabVisibilityViolations("own.xdcl", inputs, setOf("fast"), owners, registry).map { it.loc to it.message.substringBefore(";") },
        )
    }

    private companion object {
        /**
         * Every property in this schema is optional, and `Metrics` extends `Hosted`, which
         * `Server` carries.
         */
        val SCHEMA = """
            package demo
            trait Hosted
            record Tls { enabled: Bool?, cert: String? }
            template Server with Hosted { server { name: String?, port: Int?, tags: [String]?, tls: Tls? } }
            extension Metrics for Hosted { metrics { interval: Int? } }
        """.trimIndent()
    }
}
