package xdcl.defaults

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Identifier
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.BodyEvaluator
import xdcl.eval.ContainerContribution
import xdcl.eval.ContainerOrigin
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveContainerContribution
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.Provenance
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.UnionCell
import xdcl.eval.containsDefaultRule
import xdcl.eval.declaredProperties
import xdcl.eval.noPrefabs
import xdcl.eval.renderTypeName

/**
 * Resolves [NamedBlock] defaults rules against a [SchemaRegistry], producing
 * [ResolvedRule]s: the effective entry plus the contributions, extension
 * activations and inherited poisons a later composition step consumes.
 *
 * A simple-name head is matched against the template, extension, trait and
 * record tables; a compound head must consist of traits only and resolves to
 * the scopes carrying all of them.
 */
class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    /** The stratum stamped on every default and extension activation this resolver writes. */
    private val stratum: String = "",
    private val prefabResolver: PrefabResolver = noPrefabs,
) {

    /**
     * These ranks are carried on ResolvedRule for the composer. Extension and record heads share
     * rank 1.
     */
    companion object {
        const val RANK_TEMPLATE = 0
        const val RANK_EXTENSION = 1
        const val RANK_RECORD = 1
        const val RANK_TRAIT_INTERSECTION = 2
        const val RANK_TRAIT = 3
        const val RANK_PREFAB_ACTIVATION = -1
    }

    /** A resolved rule: its source AST, the derived effective entry, and the
     *  intents the composer consumes. [fanOut] = the scopes the head resolved to. */
    class ResolvedRule(
        val sourceRule: NamedBlock,
        val effective: EffectiveDefaultsEntry,
        val fanOut: List<ExtensibleScope>,
        val rank: Int,
        val keyLabel: String,
        val contributions: List<LeafContribution>,
        val extActivations: List<ExtActivation>,
        val inheritedPoisons: List<InheritedPoison>,
    )

    /** The resolved rules of one document plus the errors collected while resolving them. */
    class ResolvedRuleList(
        val entries: List<ResolvedRule>,
        val errors: List<EvalError>,
    )

    /**
     * The cell a contribution addresses: [Plain] is a property of the scope
     * itself, [ExtOn] a root property of an extension at a given carrier.
     * [scope] is the scope whose properties the cell belongs to.
     */
    sealed interface CellTarget { val scope: ExtensibleScope
        data class Plain(override val scope: ExtensibleScope) : CellTarget
        /**
         * The cell belongs to the extension's own properties, so scope is the extension. carrier
         * records which scope it is active on.
         */
        data class ExtOn(val carrier: ExtensibleScope, val ext: ResolvedExtension) : CellTarget {
            override val scope: ExtensibleScope get() = ext
        }
    }

    class LeafContribution(
        val targets: List<CellTarget>,
        val name: String,
        val value: EntryValue,
        val plane: Plane = Plane.Written,
    )

    sealed interface EntryValue {
        data class Whole(val default: ResolvedDefault) : EntryValue
        data class ListContribution(
            val descriptor: ListDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            /** The origin of an inherited container contribution; null for one written by this rule. */
            val displayOrigin: ContainerOrigin? = null,
        ) : EntryValue
        data class MapContribution(
            val descriptor: MapDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            val displayOrigin: ContainerOrigin? = null,
        ) : EntryValue
        /** Presence of a record-typed property value. */
        data class RecordPresence(
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayStratum: String? = null,
            override val prefab: String? = null,
        ) : EntryValue, Restamped
        /**
         * Selects [branch] of a union-typed property; [scalarValue] holds the
         * value of a non-record branch and is null for a record branch.
         */
        data class UnionBranch(
            val branch: ResolvedType,
            val scalarValue: EffectiveValue?,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayStratum: String? = null,
            override val prefab: String? = null,
        ) : EntryValue, Restamped
        sealed interface Restamped {
            val displayStratum: String?
            val prefab: String?
        }
    }

    /** An extension activated on [carrier] from a rule body (or inherited from a layer). */
    class ExtActivation(
        val carrier: ExtensibleScope,
        val ext: ResolvedExtension,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val stratum: String,
    )

    /**
     * What a rule head resolves to: the scopes it fans out to, the properties
     * its body may assign, its key, rank and labels.
     */
    class HeadResolution(
        val fanOut: List<ExtensibleScope>,
        val validProps: List<ResolvedProperty>,
        val key: ScopeKey,
        val rank: Int,
        val keyLabel: String,
        val declaringLabel: String,
        /**
         * The layer a head found through a prefab was defined under; its cells
         * are inherited onto the fan-out. Null for heads matched directly.
         */
        val inheritedLayer: DefaultsEnvironment? = null,
    )

    /** A poisoned cell inherited from a layer, replayed onto [targets]. */
    class InheritedPoison(
        val targets: List<CellTarget>,
        val name: String,
        val cell: DefaultsCell,
    )

    /** A definition matched by name in one of the registry's tables. */
    private sealed interface Match {
        data class Tmpl(val t: ResolvedTemplate) : Match
        data class Ext(val e: ResolvedExtension) : Match
        data class Trt(val t: ResolvedTrait) : Match
        data class Rec(val r: ResolvedRecord) : Match
    }

    /** State shared by the body walk of one rule. */
    private class WalkContext(
        val doc: String,
        val ruleKey: ScopeKey,
        val bodyEval: BodyEvaluator,
        val errors: MutableList<EvalError>,
        val contributions: MutableList<LeafContribution>,
        val activations: MutableList<ExtActivation>,
        val inheritedPoisons: MutableList<InheritedPoison>,
    ) {
        /** The silent twin: same contribution outputs, but its own error list
         *  and body evaluator. Built on first use. */
        var silent: WalkContext? = null
    }

    fun resolveRuleList(doc: String, rules: List<NamedBlock>): ResolvedRuleList {
        val errors = mutableListOf<EvalError>()
        val resolved = ArrayList<ResolvedRule>(rules.size)
        // One body evaluator serves every rule of the document, and its errors are drained once
        // after all rules are resolved.
        val bodyEval = Evaluator.bodyEvaluator(registry, prefabResolver)
        for (rule in rules) {
            // A rule whose head fails to resolve produces no entry; the head error is already in
            // errors.
            resolveOne(doc, rule, bodyEval, errors)?.let { resolved += it }
        }
        // Errors of the shared body evaluator are attributed to this document.
        for (e in bodyEval.takeErrors()) {
            // Errors collected by the shared body evaluator are re-stamped with this document,
            // keeping their location.
            errors += e.copy(e.loc, doc)
        }
        return ResolvedRuleList(resolved, errors)
    }

    private fun resolveOne(
        doc: String,
        rule: NamedBlock,
        bodyEval: BodyEvaluator,
        errors: MutableList<EvalError>,
    ): ResolvedRule? {
        val resolved = resolveHead(doc, rule.head, errors) ?: return null
        return buildEntry(doc, rule, resolved, bodyEval, errors)
    }

    private fun resolveHead(
        doc: String,
        head: List<Identifier>,
        errors: MutableList<EvalError>,
    ): HeadResolution? =
        if (head.size == 1) resolveSimpleHead(doc, head[0], errors) else resolveCompoundHead(doc, head, errors)

    /**
     * Builds the twin once per rule and caches it on ctx. The twin writes into the same
     * contribution, activation and poison lists as ctx, but it has its own error list and a fresh
     * body evaluator, and nothing here reads either of them. Diagnostics raised while re-walking a
     * referenced body are therefore dropped. Setting s.silent = s makes silentTwin(twin) return
     * the twin itself, so nested references reuse it instead of allocating more.
     */
    private fun silentTwin(ctx: WalkContext): WalkContext = ctx.silent ?: WalkContext(
        ctx.doc, ctx.ruleKey,
        Evaluator.bodyEvaluator(registry, prefabResolver),
        mutableListOf(), ctx.contributions, ctx.activations, ctx.inheritedPoisons,
    ).also { s ->
        s.silent = s
        ctx.silent = s
    }

    /**
     * Inherits every cell of [layer] onto the targets [targetsFor] gives for
     * its scope, and replays the layer's extension activations (with their
     * cells) on their carriers.
     */
    private fun inheritLayer(
        ctx: WalkContext,
        layer: DefaultsEnvironment,
        targetsFor: (ExtensibleScope) -> List<CellTarget>,
    ) {
        if (layer.isEmpty()) return
        for ((scope, cells) in layer.entries()) {
            val targets = targetsFor(scope)
            // Scopes of the layer for which targetsFor yields nothing are skipped entirely.
            if (targets.isEmpty()) continue
            for ((name, cell) in cells) inheritCell(ctx, targets, name, cell)
        }
        layer.extensionActivationCarriers().forEach { carrier ->
            layer.activatedExtensionsFor(carrier).forEach { (ext, cells) ->
                val targets = listOf(CellTarget.ExtOn(carrier, ext))
                // One ExtActivation is emitted per recorded origin of this (carrier, extension)
                // pair. The pair's cells are replayed only once, no matter how many origins it
                // has.
                layer.activationOriginsFor(carrier, ext).forEach { origin ->
                    ctx.activations += ExtActivation(
                        carrier, ext,
                        origin.documentName,
                        origin.loc,
                        origin.endLoc,
                        origin.stratum,
                    )
                }
                cells.forEach { (name, cell) -> inheritCell(ctx, targets, name, cell) }
            }
        }
    }

    private fun inheritCell(
        ctx: WalkContext,
        targets: List<CellTarget>,
        name: String,
        cell: DefaultsCell,
    ) {
        when (cell) {
            is ResolvedDefault -> ctx.contributions += LeafContribution(
                targets, name,
                EntryValue.Whole(cell),
                plane = Plane.Inherited,
            )
            is UnionCell -> ctx.contributions += LeafContribution(
                targets, name,
                EntryValue.UnionBranch(
                    cell.branch,
                    cell.scalarValue,
                    cell.documentName,
                    cell.loc,
                    cell.endLoc,
                    cell.source,
                    cell.stratum,
                    cell.prefab,
                ),
                plane = Plane.Inherited,
            )
            is RecordPresenceCell -> ctx.contributions += LeafContribution(
                targets, name,
                EntryValue.RecordPresence(
                    cell.documentName,
                    cell.loc,
                    cell.endLoc,
                    cell.source,
                    cell.stratum,
                    cell.prefab,
                ),
                plane = Plane.Inherited,
            )
            is ListComposedCell -> {
                // A poisoned composed cell is forwarded whole as an InheritedPoison, not split
                // into descriptors. This keeps the poison with the cell when it is replayed.
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons += InheritedPoison(targets, name, cell)
                } else {
                    // descriptors and origins are parallel lists: descriptor i is contributed with
                    // origin i as its location and display origin.
                    for (i in cell.descriptors.indices) {
                        val origin = cell.origins[i]
                        ctx.contributions += LeafContribution(
                            targets, name,
                            EntryValue.ListContribution(
                                cell.descriptors[i], origin.documentName, origin.loc, origin.endLoc, origin.scope,
                                displayOrigin = origin,
                            ),
                            plane = Plane.Inherited,
                        )
                    }
                }
            }
            is MapComposedCell -> {
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons += InheritedPoison(targets, name, cell)
                } else {
                    for (i in cell.descriptors.indices) {
                        val origin = cell.origins[i]
                        ctx.contributions += LeafContribution(
                            targets, name,
                            EntryValue.MapContribution(
                                cell.descriptors[i], origin.documentName, origin.loc, origin.endLoc, origin.scope,
                                displayOrigin = origin,
                            ),
                            plane = Plane.Inherited,
                        )
                    }
                }
            }
            is PoisonedCell -> ctx.inheritedPoisons += InheritedPoison(targets, name, cell)
        }
    }

    /** A record reference found through the prefab table plus the layer it was defined under. */
    private class ValueReference(val scope: ResolvedRecord, val layer: DefaultsEnvironment)

    /**
     * Every definition named [name]: templates (by root name and simple name),
     * extensions (by root name and simple name), traits and records (by
     * simple name). Prefabs are not consulted here.
     */
    private fun matchesFor(name: String): Set<Match> {
        /**
         * Insertion order is kept: templates, then extensions, then traits, then records.
         * firstConcreteMatchLabel relies on this order, so a template wins over an extension or
         * record of the same name.
         */
        val out = linkedSetOf<Match>()
        registry.resolveTemplate(name)?.let { out += Match.Tmpl(it) }
        registry.templatesWithSimpleName(name).forEach { out += Match.Tmpl(it) }
        registry.findExtensionsByRootName(name).forEach { out += Match.Ext(it) }
        registry.extensionsWithSimpleName(name).forEach { out += Match.Ext(it) }
        registry.traitsWithSimpleName(name).forEach { out += Match.Trt(it) }
        registry.recordsWithSimpleName(name).forEach { out += Match.Rec(it) }
        return out
    }

    private fun resolveSimpleHead(
        doc: String,
        ident: Identifier,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        val name = ident.name
        val matches = matchesFor(name)
        // matchesFor returns a set, and the Match variants are data classes. A template found both
        // by root name and by simple name therefore counts once and does not make the head
        // ambiguous.
        return when (matches.size) {
            0 -> headFromTable(doc, ident, registry.knownRuleHeadNames(), errors)
            // A single trait match fans out to every carrier of the trait. Template, extension and
            // record matches fan out to that one scope.
            1 -> headResolutionFor(matches.first())
            else -> {
                errors.add(
                    ambiguous(doc, ident, matches.map { matchQName(it) }),
                )
                null
            }
        }
    }

    /**
     * A head no definition matches falls back to the prefab table: a found
     * prefab resolves to its target scope, a poisoned one is an error, and
     * anything else is reported as an unknown target.
     */
    private fun headFromTable(
        doc: String,
        ident: Identifier,
        known: List<String>,
        errors: MutableList<EvalError>,
    ): HeadResolution? = when (
        val pr = prefabResolver.resolveRuleHead(ident.name)
    ) {
        is PrefabResolution.Found -> scopeHeadResolution(pr.target, pr.environment)
        is PrefabResolution.Poisoned -> {
            errors.add(
                EvalError(
                    ident.loc, doc,
                    "references poisoned prefab '${ident.name}' (via ${pr.detail})",
                    ident.endLoc,
                ),
            )
            null
        }
        is PrefabResolution.WrongKind, null -> {
            // A prefab of the wrong kind is reported exactly like an unknown name, with
            // prefab-table names added to the suggestions.
            errors.add(unknown(doc, ident, widenWithTableNames(known)))
            null
        }
    }

    /** Adds the prefab table's top-level, value and activation names to the did-you-mean candidates. */
    private fun widenWithTableNames(known: List<String>): List<String> {
        val top = prefabResolver.topLevelNames()
        val value = prefabResolver.valueNames()
        val act = prefabResolver.activationNames()
        // When the prefab table has no names, the original list is returned as is, without
        // deduplication.
        if (top.isEmpty() && value.isEmpty() && act.isEmpty()) return known
        return (known + top + value + act).distinct()
    }

    private fun matchQName(m: Match): String = when (m) {
        is Match.Tmpl -> m.t.qname.toString()
        is Match.Ext -> m.e.qname.toString()
        is Match.Trt -> m.t.qname.toString()
        is Match.Rec -> m.r.qname.toString()
    }

    /** Bridge a resolved [Match] to its [HeadResolution]. */
    private fun headResolutionFor(match: Match): HeadResolution = when (match) {
        is Match.Tmpl -> scopeHeadResolution(match.t)
        is Match.Ext -> scopeHeadResolution(match.e)
        is Match.Rec -> scopeHeadResolution(match.r)
        // A trait head fans out to every scope carrying the trait.
        is Match.Trt -> HeadResolution(
            registry.scopesWithTrait(match.t), match.t.properties,
            ScopeKey.Trait(setOf(match.t.qname)), RANK_TRAIT,
            "trait ${match.t.qname.last}", "trait '${match.t.qname.last}'",
        )
    }

    /** The head resolution of a single template, extension or record scope. */
    private fun scopeHeadResolution(
        scope: ExtensibleScope,
        inheritedLayer: DefaultsEnvironment? = null,
    ): HeadResolution = when (scope) {
        is ResolvedTemplate -> HeadResolution(
            listOf(scope), scope.rootProperties, ScopeKey.Template(scope.rootName), RANK_TEMPLATE,
            "template ${scope.rootName}", "template '${scope.rootName}'", inheritedLayer,
        )
        is ResolvedExtension -> HeadResolution(
            listOf(scope), scope.rootProperties, ScopeKey.Extension(scope.rootName), RANK_EXTENSION,
            "extension ${scope.rootName}", "extension '${scope.rootName}'", inheritedLayer,
        )
        is ResolvedRecord -> HeadResolution(
            listOf(scope), scope.declaredProperties, ScopeKey.Record(scope.qname), RANK_RECORD,
            "record ${scope.qname.last}", "record '${scope.qname.last}'", inheritedLayer,
        )
    }

    /** A compound all-trait head → carriers carrying ALL the traits; a
     *  non-trait among the joined names is an error (no silent drop). */
    private fun resolveCompoundHead(
        doc: String,
        head: List<Identifier>,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        val trts = mutableListOf<ResolvedTrait>()
        for (ident in head) {
            val tMatches = registry.traitsWithSimpleName(ident.name)
            val rMatches = registry.recordsWithSimpleName(ident.name)
            // Traits and records are counted together. A name matching exactly one record is
            // rejected, and a name matching one trait plus one record is reported as ambiguous,
            // even though only the trait could be used.
            when (tMatches.size + rMatches.size) {
                0 -> {
                    errors.add(unknown(doc, ident, registry.knownForTypeNames()))
                    return null
                }
                1 -> if (tMatches.isNotEmpty()) {
                    trts += tMatches[0]
                } else {
                    errors.add(EvalError(ident.loc, doc,
                        "record '${ident.name}' cannot be combined in a trait intersection",
                        ident.endLoc))
                    return null
                }
                else -> {
                    errors.add(
                        ambiguous(doc, ident, tMatches.map { it.qname.toString() } + rMatches.map { it.qname.toString() }),
                    )
                    return null
                }
            }
        }
        // Each trait's carriers are intersected, so a scope must carry every named trait. For
        // example, if A is carried by {X, Y} and B by {Y, Z}, then "A & B" fans out to {Y}. An
        // empty intersection is not an error: it yields a rule with an empty fan-out.
        val scopes = trts.map { registry.scopesWithTrait(it).toSet() }.reduce { acc, s -> acc intersect s }
        val label = "trait ${head.joinToString(" & ") { it.name }}"
        // The valid properties are the concatenation of every trait's properties. When two traits
        // declare the same name, the associateBy in walkBody keeps the later one.
        return HeadResolution(scopes.toList(), trts.flatMap { it.properties }, ScopeKey.Trait(trts.map { it.qname }.toSet()), RANK_TRAIT_INTERSECTION, label, label)
    }

    /**
     * Resolves the head of a prefab: it must be a single template, extension
     * or record name. A trait intersection or a name matching only traits is
     * an error; a name matching nothing falls back to the prefab table.
     */
    fun resolvePrefabHead(
        doc: String,
        head: List<Identifier>,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        // The error span runs from the first to the last identifier of the intersection.
        if (head.size > 1) {
            errors.add(EvalError(head.first().loc, doc,
                "a prefab head must be a single template, extension, or record name; '" +
                    head.joinToString(" & ") { it.name } + "' is a trait intersection",
                head.last().endLoc))
            return null
        }
        val ident = head[0]
        val matches = matchesFor(ident.name)
        // Traits are dropped before the count, so a name that matches one trait and one concrete
        // definition still resolves to the concrete one. The ambiguity message below lists all
        // matches, traits included.
        val concrete = matches.filterNot { it is Match.Trt }
        return when {
            // Prefab heads fall back to the table with only the concrete rule-head names as
            // did-you-mean candidates.
            matches.isEmpty() -> headFromTable(doc, ident, registry.knownConcreteRuleHeadNames(), errors)
            concrete.isEmpty() -> {
                errors.add(EvalError(ident.loc, doc,
                    "a prefab head must name a template, extension, or record; '${ident.name}' is a trait",
                    ident.endLoc))
                null
            }
            concrete.size == 1 -> headResolutionFor(concrete.first())
            else -> {
                errors.add(ambiguous(doc, ident, matches.map { matchQName(it) }))
                null
            }
        }
    }

    /** A label for the first non-trait definition named [name], or null if there is none. */
    fun firstConcreteMatchLabel(name: String): String? = when (
        val m = matchesFor(name).firstOrNull { it !is Match.Trt }
    ) {
        is Match.Tmpl -> "template rootname '${m.t.rootName}'"
        is Match.Ext -> "extension rootname '${m.e.rootName}'"
        is Match.Rec -> "record '${m.r.qname.last}'"
        is Match.Trt -> error("unreachable: filtered above")
        null -> null
    }

    private fun buildEntry(
        doc: String,
        rule: NamedBlock,
        resolved: HeadResolution,
        bodyEval: BodyEvaluator,
        errors: MutableList<EvalError>,
    ): ResolvedRule {
        val contributions = mutableListOf<LeafContribution>()
        val activations = mutableListOf<ExtActivation>()
        val inheritedPoisons = mutableListOf<InheritedPoison>()
        val ctx = WalkContext(
            doc, resolved.key, bodyEval,
            errors, contributions, activations, inheritedPoisons,
        )

        // The top-level body validates against the head's own valid properties.
        val topTargets = resolved.fanOut.map { CellTarget.Plain(it) }
        val effProps = walkBody(
            ctx, rule.properties, resolved.validProps, topTargets,
            resolved.declaringLabel, topLevel = true,
        )

        // Inherit the layer the head's prefab was defined under onto the fan-out.
        resolved.inheritedLayer?.let { inheritLayer(ctx, it) { scope -> listOf(CellTarget.Plain(scope)) } }

        return ResolvedRule(
            rule,
            EffectiveDefaultsEntry(
                resolved.key, resolved.fanOut.firstOrNull(), rule.head,
                rule.head.first().loc, rule.head.last().endLoc,
                effProps, rule.loc, rule.endLoc, rule.docComment?.text,
            ),
            resolved.fanOut, resolved.rank, resolved.keyLabel, contributions, activations, inheritedPoisons,
        )
    }

    /**
     * Walks a rule body: each assignment is checked against [validProps] and
     * contributes to [targets]; a nested record value is walked against that
     * record's own properties, so an undeclared nested property is reported
     * at its own level.
     */
    private fun walkBody(
        ctx: WalkContext,
        assignments: List<PropertyAssignment>,
        validProps: List<ResolvedProperty>,
        targets: List<CellTarget>,
        declaringLabel: String,
        topLevel: Boolean,
    ): List<EffectiveProperty> {
        // Lookup is by property name alone.
        val byName = validProps.associateBy { it.name }
        val effProps = mutableListOf<EffectiveProperty>()
        for (pa in assignments) {
            val rp = byName[pa.name.name]
            if (rp == null) {
                handleUnknown(ctx, pa, targets, validProps, declaringLabel, topLevel, effProps)
                continue
            }
            // The rejected property contributes nothing and gets no display entry.
            if (containsDefaultRule(rp.type)) {
                ctx.errors.add(
                    EvalError(
                        pa.name.loc, ctx.doc,
                        "a defaults rule may not assign '${renderTypeName(rp.type)}'-typed property '${rp.name}' " +
                            "(no defaults-about-defaults)",
                        pa.name.endLoc,
                    ),
                )
                continue
            }
            dispatchKnownProperty(ctx, pa, rp, targets, effProps)
        }
        return effProps
    }

    private fun dispatchKnownProperty(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
    ) {
        when (val type = rp.type) {
            is ResolvedList -> {
                // A null descriptor ends the assignment: nothing is displayed and nothing is
                // contributed.
                val d = ctx.bodyEval.extractListDescriptor(pa.value, type) ?: return
                val display = EffectiveContainerContribution(ContainerContribution.OfList(d, type), pa.value.loc, pa.value.endLoc)
                effProps += displayProperty(rp, display, pa)
                ctx.contributions += LeafContribution(targets, rp.name, EntryValue.ListContribution(d, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey))
            }
            is ResolvedMap -> {
                val d = ctx.bodyEval.extractMapDescriptor(pa.value, type) ?: return
                val display = EffectiveContainerContribution(ContainerContribution.OfMap(d, type), pa.value.loc, pa.value.endLoc)
                effProps += displayProperty(rp, display, pa)
                ctx.contributions += LeafContribution(targets, rp.name, EntryValue.MapContribution(d, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey))
            }
            is ResolvedRecord -> handleRecordProperty(ctx, pa, rp, type, targets, effProps)
            is ResolvedUnion -> handleUnionProperty(ctx, pa, rp, type, targets, effProps)
            else -> {
                val v = ctx.bodyEval.evaluateStandalone(pa.value, type) ?: return
                effProps += displayProperty(rp, v, pa)
                // Written scalar defaults are stamped with this resolver's stratum and keyed by
                // the rule's scope key.
                ctx.contributions += LeafContribution(targets, rp.name, EntryValue.Whole(ResolvedDefault(v, ctx.ruleKey, ctx.doc, pa.loc, pa.endLoc, stratum)))
            }
        }
    }

    /**
     * Record-typed property: an anonymous block contributes the record's
     * presence and walks its body against the record's own properties; a
     * named value referring to a prefab of the same record contributes
     * presence and inherits that reference's contributions. Any other value
     * is only evaluated, for its errors.
     */
    private fun handleRecordProperty(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        type: ResolvedRecord,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
    ) {
        when (val rv = pa.value) {
            is AnonymousBlock -> {
                // Presence goes onto the rule's targets, while the nested body is walked against
                // the record type itself. Nested defaults therefore target the record scope, not
                // the carrier.
                ctx.contributions += LeafContribution(targets, rp.name, EntryValue.RecordPresence(ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey))
                val childProps = walkBody(ctx, rv.properties, type.declaredProperties, listOf(CellTarget.Plain(type)), "record '${type.qname.last}'", topLevel = false)
                // An anonymous block has no branch name, so -1 is used for the name span.
                effProps += displayProperty(rp, EffectiveRecord(childProps, emptyList(), type, -1, -1, rv.loc, rv.endLoc), pa)
            }
            is NamedBlock -> {
                // Only a prefab of exactly this record counts: the check is by identity, not by
                // name.
                val reference = valueReference(rv) { it === type }
                if (reference != null) {
                    // Evaluated on the reporting evaluator first, so the value's errors appear
                    // once. A null result stops here, before presence or any inheritance.
                    val v = ctx.bodyEval.evaluateStandalone(rv, type) ?: return
                    effProps += displayProperty(rp, v, pa)
                    ctx.contributions += LeafContribution(targets, rp.name, EntryValue.RecordPresence(ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey))
                    contributeReference(ctx, reference, rv)
                } else {
                    // Not a reference to this record: evaluated only for its diagnostics, and the
                    // result is discarded.
                    ctx.bodyEval.evaluateStandalone(rv, type)
                }
            }
            else -> ctx.bodyEval.evaluateStandalone(rv, type)
        }
    }

    /** The record a named value refers to through the prefab table, if [accepts] admits it. */
    private fun valueReference(
        value: NamedBlock,
        accepts: (ResolvedRecord) -> Boolean,
    ): ValueReference? {
        // A value without a simple name can never be a reference.
        val name = value.simpleName?.name ?: return null
        val resolved = prefabResolver.resolveValue(name, DefaultsEnvironment.EMPTY)
        val found = resolved as? PrefabResolution.Found ?: return null
        val scope = found.target as? ResolvedRecord ?: return null
        return if (accepts(scope)) ValueReference(scope, found.environment) else null
    }

    /** Walks the referenced body on the silent twin, then inherits the
     *  reference's layer onto its scopes. */
    private fun contributeReference(ctx: WalkContext, reference: ValueReference, value: NamedBlock) {
        val scope = reference.scope
        // The referenced body has already been evaluated on ctx.bodyEval by the caller, so its
        // errors are reported once. This walk only harvests its contributions and activations,
        // which is why it runs on the silent twin. The layer the reference was defined under is
        // inherited afterwards, onto the scopes of that layer.
        walkBody(silentTwin(ctx), value.properties, scope.declaredProperties, listOf(CellTarget.Plain(scope)), "record '${scope.qname.last}'", topLevel = false)
        inheritLayer(ctx, reference.layer) { listOf(CellTarget.Plain(it)) }
    }

    /**
     * Union-typed property: a named block naming a record branch, or an
     * anonymous block whose property names structurally select one branch,
     * activates that branch and walks its body. A named value referring to a
     * prefab of one of the branches inherits that reference. Any other value
     * is evaluated as a scalar branch value.
     */
    private fun handleUnionProperty(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        type: ResolvedUnion,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
    ) {
        when (val rv = pa.value) {
            is NamedBlock -> {
                val bn = rv.simpleName?.name
                // Only record branches are considered, matched by the last segment of their
                // qualified name.
                val branch = bn?.let { type.branches.filterIsInstance<ResolvedRecord>().find { b -> b.qname.last == it } }
                if (branch != null) {
                    // simpleName is non-null here because branch was found through it.
                    contributeUnionBranch(ctx, pa, rp, targets, effProps, branch, rv.properties, rv.simpleName!!.loc, rv.simpleName!!.endLoc, rv.loc, rv.endLoc)
                } else {
                    // Not a branch name: a reference to a prefab whose record is one of the branches.
                    val reference = valueReference(rv) { r -> type.branches.any { it === r } }
                    if (reference == null) {
                        ctx.bodyEval.evaluateStandalone(rv, type)
                        return
                    }
                    val v = ctx.bodyEval.evaluateStandalone(rv, type) ?: return
                    effProps += displayProperty(rp, v, pa)
                    // A branch reached through a prefab is placed on the Inherited plane and
                    // carries no scalar value. A directly named branch stays on the Written plane.
                    ctx.contributions += LeafContribution(targets, rp.name, EntryValue.UnionBranch(reference.scope, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey), plane = Plane.Inherited)
                    contributeReference(ctx, reference, rv)
                }
            }
            is AnonymousBlock -> {
                // Duplicate property names collapse in the key set.
                val keys = rv.properties.map { it.name.name }.toSet()
                // selectUniqueBestRecordBranch gives null both when no branch fits and when
                // several tie. The count of accepting branches below tells the two cases apart.
                val best = registry.selectUniqueBestRecordBranch(type, keys)
                if (best != null) {
                    // No branch name was written, so the name span is -1.
                    contributeUnionBranch(ctx, pa, rp, targets, effProps, best, rv.properties, -1, -1, rv.loc, rv.endLoc)
                    return
                }
                // No unique branch: ambiguous if several branches accept the keys, otherwise no match.
                val accepting = type.branches.filterIsInstance<ResolvedRecord>()
                    .filter { registry.recordBranchAcceptsKeys(keys, it) }
                ctx.errors.add(
                    if (accepting.size >= 2) {
                        EvalError(rv.loc, ctx.doc,
                            "ambiguous union record-branch default; properties {${keys.sorted().joinToString(", ")}} match " +
                                "branches [${accepting.joinToString(", ") { it.qname.last }}] \u2014 name the branch: " +
                                "'${rp.name} <Branch> { \u2026 }'",
                            rv.endLoc)
                    } else {
                        EvalError(rv.loc, ctx.doc,
                            "no record branch of union [${type.branches.joinToString(", ") { renderTypeName(it) }}] " +
                                "structurally matches {${keys.sorted().joinToString(", ")}}",
                            rv.endLoc)
                    },
                )
            }
            else -> {
                val v = ctx.bodyEval.evaluateStandalone(rv, type) ?: return
                effProps += displayProperty(rp, v, pa)
                // Scalar union default: the branch is the value's own type.
                ctx.contributions += LeafContribution(
                    targets, rp.name,
                    EntryValue.UnionBranch(v.type, v, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey),
                )
            }
        }
    }

    private fun contributeUnionBranch(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
        branch: ResolvedRecord,
        bodyProps: List<PropertyAssignment>,
        nameLoc: Int,
        nameEndLoc: Int,
        valueLoc: Int,
        valueEndLoc: Int,
    ) {
        ctx.contributions += LeafContribution(targets, rp.name, EntryValue.UnionBranch(branch, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey))
        val childProps = walkBody(ctx, bodyProps, branch.declaredProperties, listOf(CellTarget.Plain(branch)), "record '${branch.qname.last}'", topLevel = false)
        effProps += displayProperty(rp, EffectiveRecord(childProps, emptyList(), branch, nameLoc, nameEndLoc, valueLoc, valueEndLoc), pa)
    }

    /**
     * An assignment naming no declared property: an extension root name (or a
     * prefab activating an extension) activates that extension; otherwise it
     * is reported as an undeclared property, with suggestions.
     */
    private fun handleUnknown(
        ctx: WalkContext,
        pa: PropertyAssignment,
        targets: List<CellTarget>,
        validProps: List<ResolvedProperty>,
        declaringLabel: String,
        topLevel: Boolean,
        effProps: MutableList<EffectiveProperty>,
    ) {
        val name = pa.name.name
        // Matching an extension root name takes precedence over the prefab activation table.
        // Declared properties never reach this method.
        val exts = registry.findExtensionsByRootName(name)
        if (exts.isNotEmpty()) {
            activateExtensionInRule(ctx, pa, exts, targets)
            return
        }
        when (val pr = prefabResolver.resolveActivation(name, DefaultsEnvironment.EMPTY)) {
            is PrefabResolution.Found -> {
                // The cast throws if the found target is not a ResolvedExtension.
                val ext = pr.target as ResolvedExtension
                activateExtensionInRule(ctx, pa, listOf(ext), targets)
                // Also inherit the layer the prefab was defined under.
                inheritReferencedLayer(ctx, pr.environment, ext, targets)
                return
            }
            is PrefabResolution.Poisoned -> {
                ctx.errors.add(EvalError(pa.name.loc, ctx.doc,
                    "prefab '$name' is poisoned: ${pr.detail}", pa.name.endLoc))
                return
            }
            is PrefabResolution.WrongKind -> {
                ctx.errors.add(EvalError(pa.name.loc, ctx.doc,
                    "prefab '$name' targets ${pr.kindLabel} '${pr.scopeName}' \u2014 not usable as an extension activation",
                    pa.name.endLoc))
                return
            }
            null -> {}
        }
        val suggestions: List<String>
        // Top-level suggestions come from the head's valid properties. Nested ones come from the
        // registry for the carrier being walked.
        if (topLevel) {
            val valid = validProps.map { it.name }.sorted()
            suggestions = DidYouMean.suggestNames(name, valid)
            ctx.errors.add(
                EvalError(
                    pa.name.loc, ctx.doc,
                    "property '$name' is not declared on $declaringLabel" + (DidYouMean.formatSuffix(suggestions) ?: ""),
                    pa.name.endLoc,
                    diagnosticCode = "C-DID-YOU-MEAN".takeIf { suggestions.isNotEmpty() },
                    diagnosticData = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
                ),
            )
        } else {
            // Nested walks always pass at least one target: either a single record target, or the
            // ExtOn targets of an extension with an applicable carrier. For ExtOn the scope is the
            // extension, so suggestions are drawn from its properties.
            val carrier = targets.first().scope
            suggestions = registry.unknownPropertySuggestions(name, carrier)
            ctx.errors.add(
                EvalError(
                    pa.name.loc, ctx.doc,
                    registry.unknownPropertyMessage(name, carrier),
                    pa.name.endLoc,
                    diagnosticCode = "C-DID-YOU-MEAN".takeIf { suggestions.isNotEmpty() },
                    diagnosticData = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
                ),
            )
        }
    }

    /**
     * Activates extensions from inside a rule body. Only extensions applicable
     * to at least one carrier of [targets] are used; if none is, the first
     * applicability error is reported. The value must be a `{ ... }` block,
     * whose properties are walked onto the extension's root properties at
     * every applicable carrier, each carrier getting its own [ExtActivation].
     */
    private fun activateExtensionInRule(
        ctx: WalkContext,
        pa: PropertyAssignment,
        exts: List<ResolvedExtension>,
        targets: List<CellTarget>,
    ) {
        val carriers = targets.map { it.scope }.distinct()
        // An extension is kept if at least one carrier accepts it; carriers that reject it are
        // filtered out later per extension.
        val applicable = exts.filter { ext -> carriers.any { c -> registry.extensionApplicabilityError(ext, c) == null } }
        if (applicable.isEmpty()) {
            val ext = exts.first()
            // The reason reported is the first carrier's applicability error for the first
            // extension. When there are no carriers, for example with an empty fan-out, the
            // generic message is used.
            val reason = carriers.firstNotNullOfOrNull { c -> registry.extensionApplicabilityError(ext, c) }
                ?: "extension '${pa.name.name}' is not applicable here"
            ctx.errors.add(EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc))
            return
        }
        val body = pa.value
        // The block shape is checked only after applicability, so a non-applicable extension
        // reports applicability rather than shape.
        if (body !is AnonymousBlock) {
            ctx.errors.add(EvalError(body.loc, ctx.doc, "extension '${pa.name.name}' must be activated with a '{ ... }' block", body.endLoc))
            return
        }
        for (ext in applicable) {
            val carrierSet = applicableCarriers(targets, ext)
            // Each applicable carrier gets its own activation, located at the property name and
            // stamped with this resolver's stratum.
            for (c in carrierSet) ctx.activations += ExtActivation(
                c, ext, ctx.doc, pa.name.loc, pa.name.endLoc, stratum,
            )
            val extTargets = carrierSet.map { CellTarget.ExtOn(it, ext) }
            // With several same-rooted extensions, the body is walked once per extension against
            // that extension's root properties.
            walkBody(
                ctx, body.properties, ext.rootProperties,
                extTargets, "extension '${ext.rootName}'", topLevel = false,
            )
        }
    }

    private fun applicableCarriers(
        targets: List<CellTarget>,
        ext: ResolvedExtension,
    ): List<ExtensibleScope> = targets.map { it.scope }.distinct()
        .filter { registry.extensionApplicabilityError(ext, it) == null }

    /** Inherits the layer of a prefab activation: cells of [ext] itself land
     *  on the extension at each applicable carrier, other scopes' cells on
     *  those scopes. */
    private fun inheritReferencedLayer(
        ctx: WalkContext,
        layer: DefaultsEnvironment,
        ext: ResolvedExtension,
        targets: List<CellTarget>,
    ) {
        if (layer.isEmpty()) return
        val stamps = applicableCarriers(targets, ext).map { CellTarget.ExtOn(it, ext) }
        // When no carrier accepts the extension, nothing from the layer is inherited.
        if (stamps.isEmpty()) return
        // Cells of the activated extension itself land on it at each applicable carrier. Cells of
        // any other scope stay on that scope.
        inheritLayer(ctx, layer) { if (it == ext) stamps else listOf(CellTarget.Plain(it)) }
    }

    private fun displayProperty(
        rp: ResolvedProperty,
        value: EffectiveValue,
        pa: PropertyAssignment,
    ): EffectiveProperty = EffectiveProperty(
        rp.name, rp.type, value, Provenance.Config, pa.name.loc, pa.name.endLoc,
    )

    private fun unknown(doc: String, name: Identifier, known: List<String>): EvalError {
        val suggestions = DidYouMean.suggestNames(name.name, known)
        return EvalError(
            name.loc, doc,
            "unknown target '${name.name}' in a defaults rule" + (DidYouMean.formatSuffix(suggestions) ?: ""),
            name.endLoc,
            diagnosticCode = "C-DID-YOU-MEAN".takeIf { suggestions.isNotEmpty() },
            diagnosticData = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
        )
    }

    private fun ambiguous(doc: String, name: Identifier, qnames: List<String>): EvalError =
        EvalError(
            name.loc, doc,
            "ambiguous target '${name.name}' in a defaults rule; it matches " +
                "${qnames.sorted().joinToString(", ")} \u2014 qualify the name to disambiguate",
            name.endLoc,
        )

}
