package xdcl.defaults

import xdcl.data.ast.NamedBlock
import xdcl.defaults.DefaultsEntryResolver.CellTarget
import xdcl.defaults.DefaultsEntryResolver.EntryValue
import xdcl.eval.ActivationOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.NoopRemove
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolver
import xdcl.eval.RecordPresenceCell
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.SchemaRegistry
import xdcl.eval.UnionCell
import xdcl.eval.kindLabel
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations
import xdcl.eval.renderPoisonPath
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName
import xdcl.eval.sameFullDescriptor
import xdcl.eval.valueKey

/**
 * The defaults engine: per-document entry resolution, the stratum → contributor
 * → rank fold of each cell, and the local W-DEFAULT-CONFLICT reporting — with
 * conflicting cells poisoned and extension targets recorded as per-target
 * activations.
 *
 * Inter-contributor precedence is the contributors' declared authority
 * ([AuthorityOrder]).
 *
 * List and map cells are composed by [ContainerCellComposer] instead of
 * selecting a single winner.
 */
class DefaultsEngine(
    private val registry: SchemaRegistry,
    /** The strata the accumulation crosses. */
    private val strata: Strata,
    /** The declared contributor authority — the rank of the inter-contributor fold. */
    private val authority: AuthorityOrder,
    /** The prefab-call resolver; [noPrefabs] when none is wired. */
    private val prefabResolver: PrefabResolver = noPrefabs
) {
    /**
     * A cell candidate, carrying the stratum of the document that wrote it and
     * its contributor.
     *
     * `value` is the [EntryValue]; the scalar path reads the
     * [Whole][EntryValue.Whole] case via the [default] accessor, and the list/map
     * path is resolved via [ContainerCellComposer] over the
     * [ListContribution][EntryValue.ListContribution] /
     * [MapContribution][EntryValue.MapContribution] cases.
     *
     * `plane` is the contribution plane: written candidates are preferred over
     * [Plane.Inherited] ones.
     */
    private class Cand(
        val stratum: StratumId,
        val contributor: ContributorId,
        val rank: Int,
        val value: EntryValue,
        val keyLabel: String,
        val plane: Plane
    ) {
        /**
         * Valid only for the Whole form; any other form throws ClassCastException. Only the scalar
         * path and Whole-only labels read it.
         */
        val default: ResolvedDefault get() = (value as EntryValue.Whole).default
    }

    private companion object {
        /**
         * The rank offset by which a type-scope default is demoted when folded
         * into an extension's per-target cell, so it ranks below the per-target
         * contributions of the same contributor.
         */
        const val TYPE_SCOPE_DEMOTION = 100

        /** All candidates when none is inherited, otherwise only the written ones. */
        fun writtenOnly(cands: List<Cand>): List<Cand> =
            if (cands.none { it.plane == Plane.Inherited }) cands
            else cands.filter { it.plane == Plane.Written }

        /**
         * Written contributions dominate inherited ones — the written set when it
         * is non-empty, all candidates otherwise.
         */
        fun preferWritten(cands: List<Cand>): List<Cand> =
            writtenOnly(cands).ifEmpty { cands }

        /** The first written candidate, else the first candidate. */
        fun writtenOrFirst(cands: List<Cand>): Cand =
            cands.firstOrNull { it.plane == Plane.Written } ?: cands.first()

        /** The canonical literal of a scalar cell value; null for a composite value. */
        fun renderValue(v: EffectiveValue): String? =
            (v as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
    }

    /**
     * Build the resolved defaults [DefaultsEnvironment] for [contributions]
     * (each carrying its contributing [ContributorId] and stratum), and the map
     * from each parsed rule, keyed by reference identity, to its effective
     * override.
     */
    fun run(contributions: List<Contribution>): EnvironmentResult {
        val errors = mutableListOf<EvalError>()
        // Keyed by reference identity, so two structurally equal rules keep separate entries. The
        // capacity is only a sizing hint.
        val effectiveByRule = identityMapOf<NamedBlock, EffectiveDefaultsEntry>(contributions.size)
        // Exact-scope candidates: scope → property → candidates.
        val candidates = HashMap<ExtensibleScope, HashMap<String, MutableList<Cand>>>()
        // Extension-field candidates grouped by extension, then property:
        // carrier scope → ext → property → candidates.
        val extCandidates =
            HashMap<ExtensibleScope, HashMap<ResolvedExtension, HashMap<String, MutableList<Cand>>>>()
        // Extension activations: carrier scope → ext → run-wide origins, merged
        // across contributions.
        val extActivationOrigins =
            HashMap<ExtensibleScope, LinkedHashMap<ResolvedExtension, MutableList<ActivationOrigin>>>()
        // Inherited-overlay poisons per target, adopted below onto cells left
        // unresolved.
        val inheritedPoisons = HashMap<ExtensibleScope, HashMap<String, DefaultsCell>>()
        val inheritedExtPoisons =
            HashMap<ExtensibleScope, HashMap<ResolvedExtension, HashMap<String, DefaultsCell>>>()
        // Contribution order is significant: it fixes candidate list order, which writtenOrFirst,
        // monotonicWinner and the conflict anchor all read.
        for (c in contributions) {
            val ruleList = DefaultsEntryResolver(registry, c.stratum.label, prefabResolver)
                .resolveRuleList(c.documentName, c.rules)
            // Entry errors are collected and resolution continues over the remaining rules and
            // contributions.
            errors += ruleList.errors
            for (resolved in ruleList.entries) {
                // The resolved entry's effective override, exposed under its
                // parsed entry key.
                effectiveByRule[resolved.sourceRule] = resolved.effective
                for (contribution in resolved.contributions) {
                    for (target in contribution.targets) {
                        // Each candidate carries its document's stratum and its
                        // contributor — the axes of the fold.
                        val cand = Cand(
                            c.stratum,
                            c.contributor,
                            resolved.rank,
                            contribution.value,
                            resolved.keyLabel,
                            contribution.plane
                        )
                        when (target) {
                            is CellTarget.Plain ->
                                candidates
                                    .getOrPut(target.scope) { HashMap() }
                                    .getOrPut(contribution.name) { mutableListOf() }
                                    .add(cand)
                            is CellTarget.ExtOn ->
                                extCandidates
                                    .getOrPut(target.carrier) { HashMap() }
                                    .getOrPut(target.ext) { HashMap() }
                                    .getOrPut(contribution.name) { mutableListOf() }
                                    .add(cand)
                        }
                    }
                }
                // Activation origins are appended without de-duplication, one per activation in
                // contribution order.
                for (act in resolved.extActivations) {
                    extActivationOrigins
                        .getOrPut(act.carrier) { LinkedHashMap() }
                        .getOrPut(act.ext) { mutableListOf() }
                        .add(
                            ActivationOrigin(
                                act.documentName,
                                act.loc,
                                act.endLoc,
                                act.stratum
                            )
                        )
                }
                for (poison in resolved.inheritedPoisons) {
                    // A later poison for the same target and name overwrites an earlier one, since
                    // the last contribution processed wins.
                    for (target in poison.targets) when (target) {
                        is CellTarget.Plain ->
                            inheritedPoisons.getOrPut(target.scope) { HashMap() }[poison.name] =
                                poison.cell
                        is CellTarget.ExtOn ->
                            inheritedExtPoisons
                                .getOrPut(target.carrier) { HashMap() }
                                .getOrPut(target.ext) { HashMap() }[poison.name] = poison.cell
                    }
                }
            }
        }
        val warnings = ArrayList<RegistryWarning>()
        // Exact-scope cells, each resolved independently.
        val byScope = HashMap<ExtensibleScope, Map<String, DefaultsCell>>(candidates.size)
        for ((scope, props) in candidates) {
            val resolved = HashMap<String, DefaultsCell>(props.size)
            for ((prop, cands) in props) {
                resolved[prop] = resolveCell(scope, prop, cands, warnings)
            }
            byScope[scope] = resolved
        }
        // The carrier set also covers activation-only carriers without
        // per-target cells.
        val carriers = LinkedHashSet<ExtensibleScope>().apply {
            // A carrier that only activates an extension still gets an entry, possibly holding
            // type-scope cells only or an empty map.
            addAll(extCandidates.keys)
            addAll(extActivationOrigins.keys)
        }
        // Extension cells per carrier: carrier → extension → property → cell.
        val perTargetExtensions =
            HashMap<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>(carriers.size)
        // Type-scope extension cells (no per-target defaults) are
        // carrier-independent — memoize per (ext, name) so they collapse to
        // ONE shared cell instance rather than re-running resolveCell (and its
        // warnings) for every carrier of the extension.
        val typeScopeOnlyCells = HashMap<Pair<ResolvedExtension, String>, DefaultsCell>()
        for (carrier in carriers) {
            // An activation-only extension gets cells from its type-scope defaults alone, or an
            // empty map when there are none.
            val extensions = LinkedHashSet<ResolvedExtension>().apply {
                extCandidates[carrier]?.keys?.let(::addAll)
                extActivationOrigins[carrier]?.keys?.let(::addAll)
            }
            val byExt = HashMap<ResolvedExtension, HashMap<String, DefaultsCell>>(extensions.size)
            for (ext in extensions) {
                val perTargetProps = extCandidates[carrier]?.get(ext)
                // Type-scope defaults for an extension are the exact-scope candidates keyed by the
                // extension itself, so the extension doubles as an ExtensibleScope key.
                val typeScopeProps = candidates[ext]
                val leafNames = LinkedHashSet<String>().apply {
                    perTargetProps?.keys?.let(::addAll)
                    typeScopeProps?.keys?.let(::addAll)
                }
                val cells = HashMap<String, DefaultsCell>(leafNames.size)
                for (name in leafNames) {
                    val ownCands = perTargetProps?.get(name)
                    // A name with no per-target candidate on this carrier reuses one memoized cell
                    // per (ext, name). Its warnings are emitted once for the whole run, and every
                    // carrier of the extension holds the same instance.
                    if (ownCands == null) {
                        // Type-scope only — carrier-independent, shared (memoized).
                        cells[name] = typeScopeOnlyCells.getOrPut(ext to name) {
                            // Demoted type-scope candidates.
                            val cands = mutableListOf<Cand>()
                            // Adding TYPE_SCOPE_DEMOTION keeps the relative order among type-scope
                            // candidates: ranks 0 and 2 become 100 and 102. When every candidate
                            // is type-scope, the outcome matches the undemoted fold.
                            typeScopeProps?.get(name)?.forEach { c ->
                                cands += Cand(
                                    c.stratum, c.contributor,
                                    c.rank + TYPE_SCOPE_DEMOTION, c.value, c.keyLabel, c.plane
                                )
                            }
                            resolveCell(ext, name, cands, warnings)
                        }
                    } else {
                        // Copy the list so that folding in type-scope candidates never appends to
                        // the list stored in extCandidates.
                        val cands = ArrayList(ownCands)
                        // A type-scope contribution for a name with own
                        // per-target candidates folds in at the demoted rank.
                        typeScopeProps?.get(name)?.forEach { c ->
                            cands += Cand(
                                c.stratum, c.contributor,
                                c.rank + TYPE_SCOPE_DEMOTION, c.value, c.keyLabel, c.plane
                            )
                        }
                        cells[name] = resolveCell(ext, name, cands, warnings)
                    }
                }
                byExt[ext] = cells
            }
            perTargetExtensions[carrier] = byExt
        }
        // Inherited-overlay poisons fill only the cells left unresolved;
        // resolved cells win.
        adoptInheritedPoisons(inheritedPoisons, inheritedExtPoisons, byScope, perTargetExtensions)
        val env = DefaultsEnvironment.of(
            byScope,
            errors,
            warnings.distinct(),
            perTargetExtensions,
            extActivationOrigins
        )
        return EnvironmentResult(env, effectiveByRule)
    }

    /**
     * Adopt recorded inherited-overlay poisons onto their carriers: resolved
     * cells win, only the holes fill.
     */
    private fun adoptInheritedPoisons(
        plainPoisons: Map<ExtensibleScope, Map<String, DefaultsCell>>,
        extPoisons: Map<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>,
        byScope: HashMap<ExtensibleScope, Map<String, DefaultsCell>>,
        perTargetExtensions: HashMap<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>
    ) {
        // An adopted poison only fills a name with no resolved cell. The scope's map is replaced
        // by a new merged map and never mutated in place.
        for ((carrier, props) in plainPoisons) {
            val own = byScope[carrier].orEmpty()
            val adopted = props.filterKeys { it !in own }
            if (adopted.isNotEmpty()) byScope[carrier] = own + adopted
        }
        // Each carrier that has extension poisons gets a rebuilt map, even when nothing is
        // adopted. An extension absent from the resolved cells receives only its poisons.
        for ((carrier, byExt) in extPoisons) {
            val ownByExt = perTargetExtensions[carrier].orEmpty()
            val merged = LinkedHashMap(ownByExt)
            for ((ext, props) in byExt) {
                val own = ownByExt[ext].orEmpty()
                val adopted = props.filterKeys { it !in own }
                if (adopted.isNotEmpty()) merged[ext] = own + adopted
            }
            perTargetExtensions[carrier] = merged
        }
    }

    /**
     * Precondition: cands is non-empty, since writtenOrFirst calls first(). The form resolver
     * chosen here casts every candidate to that same form.
     */
    private fun resolveCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ): DefaultsCell {
        // An exact duplicate of another written contribution to the same
        // property at the SAME (stratum, contributor, rank) warns
        // (W-DEFAULT-REDUNDANT) before the cell is resolved.
        reportRedundant(scope, prop, cands, warnings)
        // The cell's form follows the first written candidate (else the first).
        return when (writtenOrFirst(cands).value) {
            is EntryValue.RecordPresence -> resolveRecordPresenceCell(cands)
            is EntryValue.UnionBranch -> resolveUnionCell(scope, prop, cands, warnings)
            is EntryValue.ListContribution -> resolveListCell(scope, prop, cands, warnings)
            is EntryValue.MapContribution -> resolveMapCell(scope, prop, cands, warnings)
            is EntryValue.Whole -> resolveScalarCell(scope, prop, cands, warnings)
        }
    }

    /**
     * Emit an advisory `W-DEFAULT-REDUNDANT` for each contribution that repeats
     * an identical one to the same property at the same ordering position: same
     * contributor, same stratum, same rank, and an identical value.
     */
    private fun reportRedundant(
        scope: ExtensibleScope,
        prop: String,
        rawCands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ) {
        // An inherited re-statement is NOT a redundant contribution —
        // redundancy is judged among the WRITTEN plane only.
        val cands = writtenOnly(rawCands)
        // Fewer than two written candidates cannot contain a duplicate.
        if (cands.size < 2) return
        // Redundancy is judged only inside one (contributor, stratum, rank) slot. An equal value
        // at a different rank or stratum never warns.
        val groups = cands.groupBy { Triple(it.contributor, it.stratum, it.rank) }.values
        for (group in groups) {
            if (group.size < 2) continue
            val kept = ArrayList<Cand>(group.size)
            for (c in group) {
                // Each candidate is checked against every kept one, not only the previous one.
                // Three identical values yield two warnings, and A, B, A warns once for the second
                // A.
                if (kept.any { redundantWith(it.value, c.value) }) warnings += redundantWarning(scope, prop, c)
                else kept += c
            }
        }
    }

    /**
     * Whether two same-contributor/stratum/rank contributions to one property
     * are identical and so redundant: two scalar whole-defaults with an equal
     * resolved value, two union branches with equal branch AND equal scalar, or
     * two list/map contributions with an equal full descriptor. Mixed cases are
     * never redundant.
     */
    private fun redundantWith(a: EntryValue, b: EntryValue): Boolean = when {
        // Only the resolved value key is compared, not the source location, so the same value
        // written in two documents counts as redundant.
        a is EntryValue.Whole && b is EntryValue.Whole ->
            valueKey(a.default.value) == valueKey(b.default.value)
        a is EntryValue.UnionBranch && b is EntryValue.UnionBranch ->
            a.branch == b.branch && sameOptionalValue(a.scalarValue, b.scalarValue)
        a is EntryValue.ListContribution && b is EntryValue.ListContribution ->
            sameFullDescriptor(a.descriptor, b.descriptor)
        a is EntryValue.MapContribution && b is EntryValue.MapContribution ->
            sameFullDescriptor(a.descriptor, b.descriptor)
        else -> false
    }

    /**
     * A null scalar matches only another null.
     */
    private fun sameOptionalValue(a: EffectiveValue?, b: EffectiveValue?): Boolean =
        if (a != null && b != null) valueKey(a) == valueKey(b) else a == null && b == null

    /**
     * The warning is anchored at the repeating contribution, not at the kept one.
     */
    private fun redundantWarning(scope: ExtensibleScope, prop: String, cand: Cand): RegistryWarning {
        val anchor = anchorOf(cand)
        return RegistryWarning(
            loc = anchor.loc,
            documentName = anchor.documentName,
            message = "redundant default for property '$prop' on ${scope.kindLabel} " +
                "'${scope.qname.last}': ${redundantLabel(cand)} repeats an identical contribution at the same " +
                "specificity (W-DEFAULT-REDUNDANT)",
            endLoc = anchor.endLoc,
            presentationCode = "W-DEFAULT-REDUNDANT"
        )
    }

    /** The label of a redundant contribution: its value for a whole default, else its key label. */
    private fun redundantLabel(cand: Cand): String =
        if (cand.value is EntryValue.Whole) label(cand, crossContributor = false) else cand.keyLabel

    /** The anchor span of a contribution — used for the duplicate's warning. */
    private fun anchorOf(cand: Cand): Anchor = when (val v = cand.value) {
        is EntryValue.Whole -> Anchor(v.default.documentName, v.default.loc, v.default.endLoc)
        is EntryValue.ListContribution -> Anchor(v.documentName, v.loc, v.endLoc)
        is EntryValue.MapContribution -> Anchor(v.documentName, v.loc, v.endLoc)
        is EntryValue.RecordPresence -> Anchor(v.documentName, v.loc, v.endLoc)
        is EntryValue.UnionBranch -> Anchor(v.documentName, v.loc, v.endLoc)
    }

    /** The source coordinates of a contribution anchor. */
    private class Anchor(val documentName: String, val loc: Int, val endLoc: Int)

    /** A record-presence cell taken from the monotonic winner of [cands]. */
    private fun resolveRecordPresenceCell(cands: List<Cand>): RecordPresenceCell {
        /**
         * A record-presence cell takes the first survivor and does not check the others for
         * agreement.
         */
        val winner = monotonicWinner(cands)
        val p = winner.value as EntryValue.RecordPresence
        /**
         * The entry's displayStratum, when present, is shown in place of the winning stratum's
         * label.
         */
        return RecordPresenceCell(
            p.scope,
            p.documentName,
            p.loc,
            p.endLoc,
            p.displayStratum ?: winner.stratum.label,
            p.prefab
        )
    }

    /**
     * A union cell: the surviving candidates must agree on one branch and, where
     * the branch carries a scalar, on its value; otherwise the cell is poisoned.
     */
    private fun resolveUnionCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ): DefaultsCell {
        val survivors = antichainSurvivors(cands)
        val branches = survivors.map { (it.value as EntryValue.UnionBranch).branch }.distinct()
        // More than one distinct branch among the survivors poisons the cell, and the message
        // names each branch.
        if (branches.size > 1) {
            return unionPoison(scope, prop, survivors, "incomparable branch switch", warnings, namesBranch = true)
        }
        // The survivors are non-empty and name exactly one branch here.
        val branch = branches.first()
        val onBranch = survivors.filter { (it.value as EntryValue.UnionBranch).branch == branch }
        val header = monotonicWinner(onBranch)
        val hv = header.value as EntryValue.UnionBranch
        // Whether scalars are compared is decided by the header alone. Every candidate on the
        // branch is then expected to carry a scalar, because of the non-null assertion below.
        if (hv.scalarValue != null) {
            val values = onBranch.map { (it.value as EntryValue.UnionBranch).scalarValue!! }
            if (values.map { valueKey(it) }.distinct().size > 1) {
                return unionPoison(scope, prop, onBranch, "incomparable — neither depends on the other", warnings)
            }
        }
        return UnionCell(
            branch,
            hv.scalarValue,
            hv.scope,
            hv.documentName,
            hv.loc,
            hv.endLoc,
            hv.displayStratum ?: header.stratum.label,
            hv.prefab
        )
    }

    private fun unionBranchLabel(cand: Cand, crossContributor: Boolean, namesBranch: Boolean): String {
        val who = if (crossContributor) cand.contributor.id else cand.keyLabel
        if (!namesBranch) return who
        val v = cand.value as EntryValue.UnionBranch
        return "$who = branch ${renderTypeName(v.branch)}"
    }

    /** Poisons a union cell and warns W-DEFAULT-CONFLICT, anchored at the second candidate. */
    private fun unionPoison(
        scope: ExtensibleScope,
        prop: String,
        list: List<Cand>,
        detail: String,
        warnings: ArrayList<RegistryWarning>,
        namesBranch: Boolean = false
    ): PoisonedCell {
        // When all listed candidates come from one contributor, the passed detail is replaced by
        // "defined at the same specificity". Labels then use key labels instead of contributor
        // ids.
        val crossContributor = list.distinctBy { it.contributor }.size > 1
        val actualDetail = if (crossContributor) detail else "defined at the same specificity"
        val contributors = list.map { cand ->
            val cv = cand.value as EntryValue.UnionBranch
            PoisonContributor(
                unionBranchLabel(cand, crossContributor, namesBranch),
                cv.documentName,
                cv.loc,
                cv.endLoc,
                (cv.scalarValue as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
            )
        }
        // Index 1 exists because a poison is only raised after two distinct branches or two
        // distinct scalar values are found.
        val v = list[1].value as EntryValue.UnionBranch
        warnings += RegistryWarning(
            loc = v.loc,
            documentName = v.documentName,
            message = "conflicting defaults for property '$prop' on ${scope.kindLabel} " +
                "'${scope.qname.last}': ${contributors.joinToString(" and ") { it.label }} ($actualDetail)",
            endLoc = v.endLoc,
            presentationCode = "W-DEFAULT-CONFLICT",
            relatedLocations = relatedLocations(contributors)
        )
        return PoisonedCell(prop, contributors, "($actualDetail)")
    }

    /** The first candidate of the [antichainSurvivors] frontier of [cands]. */
    private fun monotonicWinner(cands: List<Cand>): Cand {
        return antichainSurvivors(cands).first()
    }

    /**
     * The surviving frontier of [cands] for ONE property cell: only the
     * candidates of the most-derived stratum; per contributor the lowest-rank
     * candidates (written preferred over inherited); then only contributors no
     * other contributor is declared [Authority.ABOVE]; finally written
     * contributions are preferred over inherited ones.
     */
    private fun antichainSurvivors(cands: List<Cand>): List<Cand> {
        // Precondition: cands is non-empty, since maxOf throws on an empty list. Only the
        // most-derived stratum survives; with precedences 1, 2 and 2, only the two candidates at 2
        // go on. Rank is compared only within one contributor, never across contributors.
        val topPrec = cands.maxOf { strata.precedence(it.stratum) }
        val top = cands.filter { strata.precedence(it.stratum) == topPrec }
        val perContributor = LinkedHashMap<ContributorId, List<Cand>>()
        for ((contributor, cs) in top.groupBy { it.contributor }) {
            // Within one contributor, written beats inherited before the minimum rank is taken.
            // With inherited rank 0 and written rank 2, the written candidate at rank 2 survives.
            val group = preferWritten(cs)
            val minRank = group.minOf { it.rank }
            perContributor[contributor] = group.filter { it.rank == minRank }
        }
        // A contributor is dropped when any other contributor is declared ABOVE it. Contributors
        // with no declared relation both survive and are later compared by value.
        val maximal = perContributor.keys.filter { c ->
            perContributor.keys.none { d -> d != c && authority.compare(d, c) == Authority.ABOVE }
        }
        // A written contribution dominates an inherited one.
        return preferWritten(maximal.flatMap { perContributor.getValue(it) })
    }

    /** The WHOLE form's scalar cell resolution. */
    private fun resolveScalarCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ): DefaultsCell {
        // The surviving frontier, one entry per (contributor, value). When all
        // survivors agree on the value, the first one wins; otherwise the cell
        // is poisoned and a W-DEFAULT-CONFLICT warning is anchored at the second
        // survivor.
        val winning = antichainSurvivors(cands).distinctBy { it.contributor to valueKey(it.default.value) }
        // When every survivor agrees on one value key, the first survivor's default is returned as
        // the cell itself, and no warning is raised.
        if (winning.map { valueKey(it.default.value) }.distinct().size == 1) return winning.first().default

        // The detail wording depends on whether the clash spans contributors or repeats within one
        // contributor.
        val crossContributor = winning.distinctBy { it.contributor }.size > 1
        val detail = if (crossContributor) "incomparable — neither depends on the other"
        else "defined at the same specificity"
        val contributors = winning.map { c ->
            PoisonContributor(
                label(c, crossContributor),
                c.default.documentName,
                c.default.loc,
                c.default.endLoc,
                renderValue(c.default.value)
            )
        }
        // Reaching here means at least two distinct value keys remain, so index 1 exists.
        val clash = winning[1]  // the warning anchor
        warnings += RegistryWarning(
            loc = clash.default.loc,
            endLoc = clash.default.endLoc,
            documentName = clash.default.documentName,
            message = "conflicting defaults for property '$prop' on ${scope.kindLabel} " +
                "'${scope.qname.last}': ${contributors.joinToString(" and ") { it.label }} ($detail)",
            presentationCode = "W-DEFAULT-CONFLICT",
            relatedLocations = relatedLocations(contributors)
        )
        return PoisonedCell(prop, contributors, "($detail)")
    }

    private fun label(cand: Cand, crossContributor: Boolean): String {
        val who = if (crossContributor) cand.contributor.id else cand.keyLabel
        // A composite value renders to null, so the label falls back to the bare contributor id or
        // key label.
        val rendered = renderValue(cand.default.value)
        return if (rendered != null) "$who = $rendered" else who
    }

    /**
     * LIST-composed resolution: the contributions are composed by
     * [ContainerCellComposer.resolveList]; a cell poison and each no-op remove
     * are reported as warnings.
     */
    private fun resolveListCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ): ListComposedCell {
        // Normalize each rule into the composer's ContainerPoint; the rank rides
        // the point.
        val points = cands.map { c ->
            val v = c.value as EntryValue.ListContribution
            // The displayed label prefers the entry's displayOrigin and falls back to the rule's
            // key label.
            ContainerCellComposer.ContainerPoint(
                c.stratum, c.contributor, c.rank, v.descriptor, v.documentName,
                v.loc, v.endLoc, v.displayOrigin?.label ?: c.keyLabel, v.scope,
                c.plane, v.displayOrigin
            )
        }
        // The composer applies its own stratum and authority fold; redundancy was already reported
        // in resolveCell before this call.
        val cell = ContainerCellComposer.resolveList(points, strata, authority)
        cell.cellPoison?.let { warnings += containerWarning(scope, prop, it) }
        for (noop in cell.fold.noopRemoves) warnings += noopRemoveWarning(scope, prop, cell.origins, noop)
        return cell
    }

    /**
     * MAP-composed resolution: the contributions are composed by
     * [ContainerCellComposer.resolveMap]; a cell poison, each leaf poison and
     * each no-op remove are reported as warnings.
     */
    private fun resolveMapCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: ArrayList<RegistryWarning>
    ): MapComposedCell {
        val points = cands.map { c ->
            val v = c.value as EntryValue.MapContribution
            ContainerCellComposer.ContainerPoint(
                c.stratum, c.contributor, c.rank, v.descriptor, v.documentName,
                v.loc, v.endLoc, v.displayOrigin?.label ?: c.keyLabel, v.scope,
                c.plane, v.displayOrigin
            )
        }
        val cell = ContainerCellComposer.resolveMap(points, strata, authority)
        cell.cellPoison?.let { warnings += containerWarning(scope, prop, it) }
        // Each leaf poison is reported with its own path, in addition to any cell-wide poison.
        for (lp in cell.leafPoisons) warnings += containerWarning(scope, prop, lp.poison, lp.path)
        for (noop in cell.fold.noopRemoves) warnings += noopRemoveWarning(scope, prop, cell.origins, noop)
        return cell
    }

    /**
     * `W-COMPOSE-NOOP-REMOVE`: a remove op that matches nothing below it,
     * anchored at the remover's own coordinates and naming its document and
     * stratum.
     */
    private fun noopRemoveWarning(
        scope: ExtensibleScope,
        prop: String,
        origins: List<ContainerOrigin>,
        noop: NoopRemove
    ): RegistryWarning {
        // removerIndex indexes the composed cell's origins list.
        val remover = origins[noop.removerIndex]
        // A composite remove target renders to null and is left out of the message.
        val targetLabel = renderValue(noop.target)?.let { " $it" } ?: ""
        return RegistryWarning(
            loc = remover.loc,
            endLoc = remover.endLoc,
            documentName = remover.documentName,
            message = "'remove'$targetLabel in property '$prop' on ${scope.kindLabel} " +
                "'${scope.qname.last}' (${remover.documentName}, ${remover.stratum}) " +
                "matches nothing below it (W-COMPOSE-NOOP-REMOVE)",
            presentationCode = "W-COMPOSE-NOOP-REMOVE"
        )
    }

    /**
     * The warning for a container poison, anchored at the poison's own anchor.
     * [path] is the leaf path of a leaf poison; empty for a cell-wide poison.
     */
    private fun containerWarning(
        scope: ExtensibleScope, prop: String, poison: ContainerPoison,
        path: List<PoisonPathStep> = emptyList()
    ): RegistryWarning {
        return RegistryWarning(
            loc = poison.anchorLoc,
            endLoc = poison.anchorEndLoc,
            documentName = poison.anchorDocumentName,
            message = "conflicting defaults for property '$prop'${renderPoisonPath(path)} on ${scope.kindLabel} " +
                "'${scope.qname.last}': ${poison.contributors.joinToString(" and ") { it.label }} " +
                "(${poison.detail})",
            presentationCode = "W-DEFAULT-CONFLICT",
            relatedLocations = relatedLocations(poison.contributors)
        )
    }
}
