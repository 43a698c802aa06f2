/*
 * Checks parsed data values against resolved schema types and turns them into effective values,
 * collecting every problem as an EvalError. evaluateStandalone dispatches on the type: primitives
 * and refinements are checked directly, lists and maps element by element, records property by
 * property with undeclared names tried as extension activations, and unions by first choosing a
 * branch and then evaluating against it. Container operation blocks take a separate path through
 * extractListDescriptor and extractMapDescriptor, which yield descriptors and, inside maps,
 * contributions instead of finished values. All methods share one mutable error list per
 * evaluator, which callers read and reset through takeErrors.
 */
package xdcl.eval

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.DataValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.text.Located

/** Entry point of data evaluation. */
object Evaluator {
    /** A new evaluator of values against [registry]'s types, with its own error list. */
    fun bodyEvaluator(registry: SchemaRegistry, prefabResolver: PrefabResolver): BodyEvaluator =
        BodyEvaluator(registry, prefabResolver)
}

/** Checks data values against resolved types, collecting [EvalError]s. */
class BodyEvaluator internal constructor(
    private val registry: SchemaRegistry,
    private val prefabResolver: PrefabResolver,
) {
    /**
     * Shared by every check of this evaluator; firstFittingBranch truncates it after trial
     * evaluations, and takeErrors empties it.
     */
    private val errors = ArrayList<EvalError>()

    /** The errors collected so far; the list starts over. */
    fun takeErrors(): List<EvalError> = errors.toList().also { errors.clear() }

    /** [value] checked against [type]; null, with an error, when it does not fit. */
    fun evaluateStandalone(value: DataValue, type: ResolvedType): EffectiveValue? = when (type) {
        is ResolvedPrimitive -> evaluatePrimitive(value, type)
        is ResolvedRefined -> evaluateRefined(value, type)
        is ResolvedList -> elementsOf(value, type)?.let { EffectiveList(it, type, value.loc, value.endLoc) }
        is ResolvedMap -> evaluateMap(value, type)
        is ResolvedRecord -> evaluateRecord(value, type)
        is ResolvedUnion -> unionBranch(value, type)?.let { evaluateStandalone(value, it) }
        else -> mismatch(value, type)
    }

    /** The list operations of [value]: a list literal is a plain seed, a block carries operations. */
    fun extractListDescriptor(value: DataValue, type: ResolvedList): ListDescriptor? {
        // A bare list literal is a plain SEED with no operations, e.g. [1, 2] gives
        // ListDescriptor(SEED, [1, 2], [], [], []).
        if (value is ListValue) {
            return elementsOf(value, type)?.let { ListDescriptor(SeedOp.SEED, it, emptyList(), emptyList(), emptyList()) }
        }
        // Anything other than a list literal or an anonymous block is a mismatch reported against
        // the list type.
        if (value !is AnonymousBlock) return mismatch(value, type)
        // Null when the block names an unknown operation or more than one seed; operationsOf has
        // already reported why.
        val operations = operationsOf(value, LIST_OPERATIONS) ?: return null
        // At most one seed key can be present here; a block with neither reset nor restrict leaves
        // seed null, so the descriptor gets a null SeedOp and no seed elements, e.g. { reset =
        // [1]; append = [2] } gives (RESET, [1], [], [2], []).
        val seed = operations.keys.firstOrNull { it in SEED_OPERATIONS }
        val read = { payload: DataValue -> elementsOf(payload, type) }
        val seedElements = operations.read(seed, read)
        val prepend = operations.read("prepend", read)
        val append = operations.read("append", read)
        val remove = operations.read("remove", read)
        // All four payloads are read before this check, so errors in each are reported, not only
        // in the first failing one.
        if (seedElements == null || prepend == null || append == null || remove == null) return null
        return ListDescriptor(SEED_OPERATIONS[seed], seedElements, prepend, append, remove)
    }

    /** The map operations of [value]: a map literal is a plain seed, a block carries operations. */
    fun extractMapDescriptor(value: DataValue, type: ResolvedMap): MapDescriptor? {
        // A map literal is a plain SEED of its entries, with no puts or removes.
        if (value is MapValue) {
            return entriesOf(value, type)?.let { MapDescriptor(SeedOp.SEED, it, emptyList(), emptyList()) }
        }
        // Same rule as for lists: only a map literal or an anonymous block is accepted.
        if (value !is AnonymousBlock) return mismatch(value, type)
        val operations = operationsOf(value, MAP_OPERATIONS) ?: return null
        val seed = operations.keys.firstOrNull { it in SEED_OPERATIONS }
        val seedEntries = operations.read(seed) { entriesOf(it, type) }
        val put = operations.read("put") { entriesOf(it, type) }
        // remove lists bare keys, not entries, so it is read through keysOf.
        val remove = operations.read("remove") { keysOf(it, type) }
        if (seedEntries == null || put == null || remove == null) return null
        return MapDescriptor(SEED_OPERATIONS[seed], seedEntries, put, remove)
    }

    /** The payloads of a container block by operation name; null, with errors, for an unknown operation or two seeds. */
    private fun operationsOf(block: AnonymousBlock, allowed: List<String>): Map<String, List<DataValue>>? {
        // The checks run to the end even after a failure, so every unknown name and the extra seed
        // are each reported.
        var fits = true
        for (pa in block.properties.filter { it.name.name !in allowed }) {
            report(pa.name, "unknown operation '${pa.name.name}'; expected one of ${allowed.joinToString(", ")}")
            fits = false
        }
        val seeds = block.properties.filter { it.name.name in SEED_OPERATIONS }
        // Counts assignments, so writing reset twice is rejected as well as writing reset and
        // restrict; the error points at the second one.
        if (seeds.size > 1) {
            report(seeds[1].name, "at most one of 'reset' and 'restrict' may be given")
            fits = false
        }
        // Repeated operations stay in written order under one key, e.g. append = [1] then append =
        // [2] becomes append -> [[1], [2]], which read joins.
        return if (fits) block.properties.groupBy({ it.name.name }, { it.value }) else null
    }

    /** The payloads of operation [name] read by [read], joined; null when one does not fit. */
    private fun <T> Map<String, List<DataValue>>.read(name: String?, read: (DataValue) -> List<T>?): List<T>? {
        // Every payload is read, so each reports its errors; an absent operation, including a null
        // name, yields an empty list rather than null.
        val payloads = this[name].orEmpty().map(read)
        // One failing payload nulls the whole operation; otherwise the payload lists are
        // concatenated in order.
        return if (null in payloads) null else payloads.flatMap { it.orEmpty() }
    }

    private fun evaluatePrimitive(value: DataValue, type: ResolvedPrimitive): EffectivePrimitive? {
        val primitive = when (type.kind) {
            PrimitiveKind.Bool -> (value as? BoolValue)?.let { PrimitiveValue.Bool(it.value) }
            PrimitiveKind.Int -> (value as? IntValue)?.let { PrimitiveValue.Int(it.value) }
            // A Float type also takes an Int literal, widened to Double; an Int type does not take
            // a Float literal.
            PrimitiveKind.Float -> when (value) {
                is FloatValue -> PrimitiveValue.Float(value.value)
                is IntValue -> PrimitiveValue.Float(value.value.toDouble())
                else -> null
            }
            PrimitiveKind.String -> (value as? StringValue)?.let { PrimitiveValue.Str(it.value) }
            PrimitiveKind.Symbol -> (value as? SymbolValue)?.let { PrimitiveValue.Sym(it.value) }
        } ?: return mismatch(value, type)
        return EffectivePrimitive(primitive, type, value.loc, value.endLoc)
    }

    /** The base value, which must satisfy the refinement; a primitive takes the refined type. */
    private fun evaluateRefined(value: DataValue, type: ResolvedRefined): EffectiveValue? {
        // The base type is checked first; if it fails, its errors stand and no predicate error is
        // added.
        val base = evaluateStandalone(value, type.base) ?: return null
        if (!satisfies(base, type.predicate)) {
            // The message quotes configSourceLiteral's rendering of the value when it gives one,
            // else the words 'the value'.
            report(value, "${configSourceLiteral(base) ?: "the value"} does not satisfy refined type '${type.qname.last}'")
            return null
        }
        // Only primitives are retagged with the refined type; a list or other value keeps its base
        // type.
        return if (base is EffectivePrimitive) base.copy(type = type) else base
    }

    /**
     * A subject or literal of another kind never satisfies a predicate, since a null subject or
     * comparison ends in false; for a range it counts as below lo and above hi. Int 5 in 1..10
     * gives 1 >= 0 and -1 <= 0 and holds. Regex.matches must cover the whole text, and only String
     * and Symbol primitives can match a pattern.
     */
    private fun satisfies(value: EffectiveValue, predicate: Predicate): Boolean = when (predicate) {
        is MatchesPredicate -> when (val subject = subjectOf(value, PredicateSubject.Value)) {
            is PrimitiveValue.Str -> Regex(predicate.pattern.value).matches(subject.v)
            is PrimitiveValue.Sym -> Regex(predicate.pattern.value).matches(subject.v)
            else -> false
        }
        is SetMembershipPredicate -> subjectOf(value, PredicateSubject.Value)
            ?.let { subject -> predicate.values.any { compare(subject, it) == 0 } } == true
        is RangeMembershipPredicate -> subjectOf(value, predicate.subject)?.let { subject ->
            (compare(subject, predicate.lo) ?: -1) >= 0 && (compare(subject, predicate.hi) ?: 1) <= 0
        } == true
        is ComparisonPredicate -> subjectOf(value, predicate.subject)?.let { compare(it, predicate.value) }?.let {
            // it is the sign from compare, e.g. value 5 against LT 10 gives a negative result, so
            // the predicate holds.
            when (predicate.op) {
                ComparisonOp.EQ -> it == 0
                ComparisonOp.NEQ -> it != 0
                ComparisonOp.LT -> it < 0
                ComparisonOp.LE -> it <= 0
                ComparisonOp.GT -> it > 0
                ComparisonOp.GE -> it >= 0
            }
        } == true
    }

    /** What a predicate tests: the primitive itself, or the length of a string or list. */
    private fun subjectOf(value: EffectiveValue, subject: PredicateSubject): PrimitiveValue? = when (subject) {
        // Value tests only primitives; a list, map or record gives null and so fails the
        // predicate.
        PredicateSubject.Value -> (value as? EffectivePrimitive)?.value
        // Length counts list elements or String characters as String.length does; a Symbol has no
        // length here and fails.
        PredicateSubject.Length -> when {
            value is EffectiveList -> PrimitiveValue.Int(value.elements.size.toLong())
            value is EffectivePrimitive && value.value is PrimitiveValue.Str ->
                PrimitiveValue.Int(value.value.v.length.toLong())
            else -> null
        }
    }

    /** The order of [value] against [literal]; null when they are of different kinds. */
    private fun compare(value: PrimitiveValue, literal: LiteralValue): Int? = when {
        // Int and Float compare across kinds by widening the Int to Double, e.g. Int 3 against
        // FloatLiteral 2.5 compares 3.0 with 2.5 and is positive.
        value is PrimitiveValue.Int && literal is IntLiteral -> value.v.compareTo(literal.value)
        value is PrimitiveValue.Int && literal is FloatLiteral -> value.v.toDouble().compareTo(literal.value)
        value is PrimitiveValue.Float && literal is FloatLiteral -> value.v.compareTo(literal.value)
        value is PrimitiveValue.Float && literal is IntLiteral -> value.v.compareTo(literal.value.toDouble())
        // Strings and Symbols compare lexicographically by String.compareTo; Bool orders false
        // before true.
        value is PrimitiveValue.Str && literal is StringLiteral -> value.v.compareTo(literal.value)
        value is PrimitiveValue.Sym && literal is SymbolLiteral -> value.v.compareTo(literal.value)
        value is PrimitiveValue.Bool && literal is BoolLiteral -> value.v.compareTo(literal.value)
        else -> null
    }

    /** The elements of a list literal, each checked against the element type. */
    private fun elementsOf(value: DataValue, type: ResolvedList): List<EffectiveValue>? {
        // Every element is evaluated before the null check, so each bad element reports its own
        // error; one failure makes the whole list null.
        if (value !is ListValue) return mismatch(value, type)
        return value.elements.map { evaluateStandalone(it, type.element) }.takeIf { null !in it }?.filterNotNull()
    }

    /** The keys a map `remove` lists. */
    private fun keysOf(value: DataValue, type: ResolvedMap): List<EffectiveValue>? {
        // A remove that is not a list is reported as expecting a list of the key type.
        if (value !is ListValue) return mismatch(value, ResolvedList(type.key))
        return value.elements.map { evaluateKey(it, type.key) }.takeIf { null !in it }?.filterNotNull()
    }

    private fun evaluateMap(value: DataValue, type: ResolvedMap): EffectiveMap? {
        if (value !is MapValue) return mismatch(value, type)
        // Key and value are both evaluated even when one fails, so both can report errors.
        val entries = value.entries.map { entry ->
            val key = evaluateKey(entry.key, type.key)
            val item = evaluateStandalone(entry.value, type.value)
            if (key != null && item != null) EffectiveMapEntry(key, item) else null
        }
        return entries.takeIf { null !in it }?.let { EffectiveMap(it.filterNotNull(), type, value.loc, value.endLoc) }
    }

    /** A map key: a bare name is a String or Symbol key when the key type takes one. */
    private fun evaluateKey(key: DataValue, type: ResolvedType): EffectiveValue? {
        // A bare name becomes a String or Symbol literal when the key type, seen through
        // refinements, is of that kind, e.g. key port under a String key type reads as "port"; for
        // other key types the name stays as written and is reported as a mismatch.
        val written = if (key !is IdentifierValue) key else when (primitiveKindOf(type)) {
            PrimitiveKind.String -> StringValue(key.name, key.loc, key.endLoc)
            PrimitiveKind.Symbol -> SymbolValue(key.name, key.loc, key.endLoc)
            else -> key
        }
        return evaluateStandalone(written, type)
    }

    /**
     * Unwraps refinements down to their primitive base; any non-primitive base gives null.
     */
    private fun primitiveKindOf(type: ResolvedType): PrimitiveKind? = when (type) {
        is ResolvedPrimitive -> type.kind
        is ResolvedRefined -> primitiveKindOf(type.base)
        else -> null
    }

    /** The map entries of a map literal, each value read as a contribution. */
    private fun entriesOf(value: DataValue, type: ResolvedMap): List<Pair<EffectiveValue, MapValueContribution>>? {
        if (value !is MapValue) return mismatch(value, type)
        val entries = value.entries.map { entry ->
            val key = evaluateKey(entry.key, type.key)
            // Values become contributions, not finished values, so nested containers keep their
            // operations for later folding.
            val contribution = contributionOf(entry.value, type.value)
            if (key != null && contribution != null) key to contribution else null
        }
        return entries.takeIf { null !in it }?.filterNotNull()
    }

    /** What [value] writes at a map key of [type]: containers and records stay operations and leaves. */
    private fun contributionOf(value: DataValue, type: ResolvedType): MapValueContribution? = when (type) {
        is ResolvedList -> extractListDescriptor(value, type)?.let { MapValueContribution.NestedList(it) }
        is ResolvedMap -> extractMapDescriptor(value, type)?.let { MapValueContribution.NestedMap(it) }
        is ResolvedRecord -> recordLeavesOf(value, type)?.let { MapValueContribution.NestedRecord(it) }
        is ResolvedUnion -> unionBranch(value, type)?.let { branch ->
            contributionOf(value, branch)?.let { MapValueContribution.UnionValue(branch, it) }
        }
        else -> evaluateStandalone(value, type)?.let { MapValueContribution.Scalar(it) }
    }

    /** The leaves a record block writes, one per property, nested containers and records as contributions. */
    private fun recordLeavesOf(value: DataValue, record: ResolvedRecord): List<RecordLeaf>? {
        // Only an anonymous block or a block headed by the record's own simple name is accepted; a
        // compound head has no simple name and is a mismatch.
        val properties = when {
            value is AnonymousBlock -> value.properties
            value is NamedBlock && value.simpleName?.name == record.qname.last -> value.properties
            else -> return mismatch(value, record)
        }
        // Names are matched against declared properties only; an undeclared name is an error here,
        // with no extension activation as in recordOf.
        val byName = record.declaredProperties.associateBy { it.name }
        val leaves = properties.map { pa ->
            val property = byName[pa.name.name]
            if (property == null) {
                unknownProperty(pa, record)
                null
            } else {
                contributionOf(pa.value, property.type)?.let { RecordLeaf(property.name, it) }
            }
        }
        // Any unknown or failing property nulls the whole leaf list, after all of them have been
        // checked.
        return leaves.takeIf { null !in it }?.filterNotNull()
    }

    /** A block of [record], written anonymously, under the record's name or under the name of one of its prefabs. */
    private fun evaluateRecord(value: DataValue, record: ResolvedRecord): EffectiveRecord? {
        // An anonymous block has no name span, recorded as -1, -1.
        if (value is AnonymousBlock) {
            return recordOf(value.properties, record, record.declaredProperties, -1, -1, value)
        }
        val name = (value as? NamedBlock)?.simpleName
        // A named block is accepted under the record's own name, or under a prefab name whose
        // Found target is this very record object; anything else, including a compound head, is a
        // mismatch.
        if (value !is NamedBlock || name == null || name.name != record.qname.last && prefabTarget(name.name) !== record) {
            return mismatch(value, record)
        }
        return recordOf(value.properties, record, record.declaredProperties, name.loc, name.endLoc, value)
    }

    /**
     * Prefabs are resolved against an empty environment; any result other than Found gives null.
     */
    private fun prefabTarget(name: String): ExtensibleScope? =
        (prefabResolver.resolveValue(name, DefaultsEnvironment.EMPTY) as? PrefabResolution.Found)?.target

    /**
     * [assignments] checked against [declared] of [scope]; an undeclared name that is the root of an
     * extension applicable to [scope] activates it.
     */
    private fun recordOf(
        assignments: List<PropertyAssignment>,
        scope: ExtensibleScope,
        declared: List<ResolvedProperty>,
        nameLoc: Int,
        nameEndLoc: Int,
        body: Located,
    ): EffectiveRecord? {
        val byName = declared.associateBy { it.name }
        val properties = ArrayList<EffectiveProperty>()
        val extensions = ArrayList<ActiveExtension>()
        var fits = true
        // Each assignment adds its own entry, so a name written twice appears twice, in written
        // order.
        for (pa in assignments) {
            val property = byName[pa.name.name]
            if (property != null) {
                val value = evaluateStandalone(pa.value, property.type)
                // A failure marks the record unfit, but the loop continues so later properties
                // still report their errors.
                if (value == null) fits = false
                else properties += EffectiveProperty(property.name, property.type, value, Provenance.Config, pa.name.loc, pa.name.endLoc)
                continue
            }
            // An undeclared name is tried as the root name of an extension; the first one that
            // registry.extensionApplicabilityError accepts for this scope is used.
            val extension = registry.findExtensionsByRootName(pa.name.name)
                .firstOrNull { registry.extensionApplicabilityError(it, scope) == null }
            val activation = pa.value
            val activated = when {
                extension == null -> null.also { unknownProperty(pa, scope) }
                // An extension is activated only by an anonymous block, whose body is checked
                // against the extension's root properties and may itself activate further
                // extensions.
                activation !is AnonymousBlock -> null.also {
                    report(activation, "extension '${pa.name.name}' must be activated with a '{ ... }' block")
                }
                else -> recordOf(activation.properties, extension, extension.rootProperties, pa.name.loc, pa.name.endLoc, activation)
            }
            if (activated == null) fits = false else extensions += ActiveExtension(activated)
        }
        // Null when any property or activation failed; the span is that of the whole body.
        return if (fits) EffectiveRecord(properties, extensions, scope, nameLoc, nameEndLoc, body.loc, body.endLoc) else null
    }

    /**
     * The branch of [union] that [value] is of: a named block names a record branch, an anonymous
     * block selects one by its property names, any other value takes the first branch it fits.
     */
    private fun unionBranch(value: DataValue, union: ResolvedUnion): ResolvedType? {
        // A named block first looks for a record branch of the same simple name and otherwise
        // tries the branches in order; an anonymous block is left to
        // registry.selectUniqueBestRecordBranch with its property names.
        val branch = when (value) {
            is NamedBlock -> union.branches.filterIsInstance<ResolvedRecord>()
                .find { it.qname.last == value.simpleName?.name } ?: firstFittingBranch(value, union)
            is AnonymousBlock -> registry.selectUniqueBestRecordBranch(union, value.properties.map { it.name.name }.toSet())
            else -> firstFittingBranch(value, union)
        }
        // Only the branch choice is reported here; evaluateStandalone then evaluates the value
        // again against the chosen branch.
        if (branch == null) {
            report(value, "${describe(value)} matches no branch of union '${union.qname.last}' " +
                "[${union.branches.joinToString(", ") { renderTypeName(it) }}]")
        }
        return branch
    }

    /** The first branch [value] fits without errors; the errors of the tries are dropped. */
    private fun firstFittingBranch(value: DataValue, union: ResolvedUnion): ResolvedType? = union.branches.firstOrNull { branch ->
        val mark = errors.size
        // A trial counts only if it returns a value and adds no error.
        val fits = evaluateStandalone(value, branch) != null && errors.size == mark
        // Trial errors are dropped whether or not the branch fits, so a rejected branch leaves no
        // error behind.
        errors.subList(mark, errors.size).clear()
        fits
    }

    private fun unknownProperty(pa: PropertyAssignment, carrier: ResolvedType) {
        // The diagnostic code and suggestion data are attached only when the registry offers
        // suggestions.
        val suggestions = registry.unknownPropertySuggestions(pa.name.name, carrier)
        errors += EvalError(
            pa.name.loc, "", registry.unknownPropertyMessage(pa.name.name, carrier), pa.name.endLoc,
            diagnosticCode = "C-DID-YOU-MEAN".takeIf { suggestions.isNotEmpty() },
            diagnosticData = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
        )
    }

    /**
     * Returning Nothing? lets every checker write return mismatch(...) whatever its nullable
     * result type.
     */
    private fun mismatch(value: DataValue, type: ResolvedType): Nothing? {
        report(value, "expected ${renderTypeName(type)}, got ${describe(value)}")
        return null
    }

    private fun report(at: Located, message: String) {
        errors += EvalError(at.loc, "", message, at.endLoc)
    }

    /**
     * Renders the offending value for messages, e.g. a SymbolValue foo as Symbol :foo and a
     * compound head as block 'A & B'.
     */
    private fun describe(value: DataValue): String = when (value) {
        is BoolValue -> "Bool ${value.value}"
        is IntValue -> "Int ${value.value}"
        is FloatValue -> "Float ${value.value}"
        is StringValue -> "String \"${value.value}\""
        is SymbolValue -> "Symbol :${value.value}"
        is IdentifierValue -> "name '${value.name}'"
        is ListValue -> "a list"
        is MapValue -> "a map"
        is AnonymousBlock -> "a block"
        is NamedBlock -> "block '${value.head.joinToString(" & ") { it.name }}'"
    }

    private companion object {
        /**
         * Only reset and restrict map to a SeedOp; SEED never comes from an operation name.
         */
        val SEED_OPERATIONS = mapOf("reset" to SeedOp.RESET, "restrict" to SeedOp.RESTRICT)
        /**
         * The operation names a list block accepts; any other property name in the block is
         * reported as unknown.
         */
        val LIST_OPERATIONS = listOf("reset", "restrict", "prepend", "append", "remove")
        /**
         * The map counterpart, with put in place of prepend and append.
         */
        val MAP_OPERATIONS = listOf("reset", "restrict", "put", "remove")
    }
}
