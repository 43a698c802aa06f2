package xdcl.defaults

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsInput
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.SchemaRegistry

object DefaultsComposer {
    /** Shared rule resolver over a registry: resolves a single rule as a one-element rule list. */
    val ruleResolver: DefaultsRuleResolver = DefaultsRuleResolver { registry, rule ->
        DefaultsEntryResolver(registry).resolveRuleList("config", listOf(rule))
            .entries.firstOrNull()?.effective
    }

    internal fun buildEnvironment(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): EnvironmentResult {
        val prefabs = PrefabComposer.compose(contributions, strata, authority, registry)
        // Prefabs are composed first because the engine resolves prefab references through the
        // composed table, against an empty environment.
        val engine = DefaultsEngine(registry, strata, authority, prefabResolverFor(prefabs.table, DefaultsEnvironment.EMPTY, strata, authority, "compose"))
        val r = engine.run(contributions)
        // Prefab composition errors and warnings travel on the returned environment next to the
        // engine's own diagnostics.
        val env = r.environment.withExtraDiagnostics(prefabs.errors, prefabs.warnings)
        // Keys compare by NamedBlock identity, so equal-looking blocks from different places stay
        // separate. With no prefab entries, the engine map is returned as is.
        val eff = if (prefabs.effectiveByRule.isEmpty()) r.effectiveByRule
        else identityMapOf<NamedBlock, EffectiveDefaultsEntry>(r.effectiveByRule.size + prefabs.effectiveByRule.size).also { m ->
            m.putAll(r.effectiveByRule)
            // Added second, so a prefab entry replaces an engine entry for the same block.
            m.putAll(prefabs.effectiveByRule)
        }
        return EnvironmentResult(env, eff, prefabs.table)
    }

    fun resolve(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): DefaultsResolution {
        // With nothing to compose, the engine is skipped: only the shared resolver is used and the
        // prefab table stays empty.
        if (contributions.isEmpty()) {
            return DefaultsResolution(DefaultsEnvironment.EMPTY, ruleResolver, strata = strata, authority = authority)
        }
        val r = buildEnvironment(contributions, strata, authority, registry)
        // Identity-keyed effective map: the composed effective default for every compiled rule.
        // Rules not found in it fall back to the shared resolver.
        val cached = r.effectiveByRule
        // Lookup is per rule instance; a block not compiled here is resolved on its own by the
        // shared resolver.
        val resolver = DefaultsRuleResolver { reg, rule ->
            cached[rule] ?: ruleResolver.resolve(reg, rule)
        }
        return DefaultsResolution(r.environment, resolver, r.prefabs, strata, authority)
    }

    fun resolve(
        registry: SchemaRegistry,
        inputs: List<DefaultsInput>,
        stratum: String,
        prefabInputs: List<PrefabInput> = emptyList(),
    ): DefaultsResolution {
        // The stratum name doubles as the sole contributor's id, with one stratum and
        // AuthorityOrder.NONE.
        val stratumId = StratumId(stratum)
        return resolve(
            contributionsOf(inputs, stratumId, ContributorId(stratum), prefabInputs),
            Strata.single(stratumId),
            AuthorityOrder.NONE,
            registry,
        )
    }

    /** Extract every defaults-bearing model in one parsed file into a contribution, tagged with its coordinates. */
    fun contributionsFor(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        stratum: StratumId,
        contributor: ContributorId,
    ): List<Contribution> = contributionsOf(
        extract(documentName, file, registry), stratum, contributor, extractPrefabs(documentName, file, registry),
    )

    /**
     * Rule contributions carry no prefab rules, and prefab contributions carry an empty rule list.
     * Rule contributions come first.
     */
    private fun contributionsOf(
        inputs: List<DefaultsInput>,
        stratum: StratumId,
        contributor: ContributorId,
        prefabInputs: List<PrefabInput> = emptyList(),
    ): List<Contribution> =
        inputs.map { Contribution(stratum, contributor, documentName = it.documentName, rules = it.rules) } +
            prefabInputs.map { Contribution(stratum, contributor, documentName = it.documentName, rules = emptyList(), prefabRules = it.entries) }

    /**
     * Walk the top-level bodies of a parsed document and collect each body's `defaultRules` list.
     * Only the rule blocks in the list are kept, in definition order; bodies without rules yield nothing.
     */
    fun extract(documentName: String, file: ConfigFile, registry: SchemaRegistry): List<DefaultsInput> {
        val out = mutableListOf<DefaultsInput>()
        for (body in file.bodies) {
            val prop = registry.defaultRuleProperty(body) ?: continue
            val ruleList = prop.value as? ListValue ?: continue
            // Non-block list elements are dropped without a diagnostic.
            val rules = ruleList.elements.filterIsInstance<NamedBlock>()
            if (rules.isNotEmpty()) out += DefaultsInput(documentName, rules)
        }
        return out
    }

    /**
     * Collect each top-level body's `prefabRules` map of named rule blocks, preserving definition
     * order and each key's raw token and coordinates. Entries whose value is not a rule block, or
     * whose key is neither an identifier nor a string, are skipped.
     */
    fun extractPrefabs(documentName: String, file: ConfigFile, registry: SchemaRegistry): List<PrefabInput> {
        val out = mutableListOf<PrefabInput>()
        for (body in file.bodies) {
            val prop = registry.prefabRuleProperty(body) ?: continue
            val map = prop.value as? MapValue ?: continue
            val entries = map.entries.mapNotNull { entry ->
                val rule = entry.value as? NamedBlock ?: return@mapNotNull null
                val doc = entry.docComment?.text
                val k = entry.key
                when (k) {
                    is IdentifierValue -> NamedRule(k.name, k.loc, k.endLoc, rule, doc)
                    is StringValue -> NamedRule(k.value, k.loc, k.endLoc, rule, doc)
                    else -> null
                }
            }
            if (entries.isNotEmpty()) out += PrefabInput(documentName, entries)
        }
        return out
    }
}
