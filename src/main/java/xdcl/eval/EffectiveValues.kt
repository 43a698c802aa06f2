package xdcl.eval

import xdcl.data.ast.Identifier

/** A primitive value. */
sealed interface PrimitiveValue {
    data class Int(val v: Long) : PrimitiveValue
    data class Bool(val v: Boolean) : PrimitiveValue
    data class Str(val v: String) : PrimitiveValue
    data class Sym(val v: String) : PrimitiveValue
    data class Float(val v: Double) : PrimitiveValue
}

/** A value checked against its resolved [type]. */
sealed interface EffectiveValue {
    val type: ResolvedType
}

data class EffectivePrimitive(
    val value: PrimitiveValue,
    override val type: ResolvedType,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue

data class EffectiveList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedList,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue

data class EffectiveMapEntry(val key: EffectiveValue, val value: EffectiveValue)

data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedMap,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue

/** A property of an [EffectiveRecord] and where its name was written. */
data class EffectiveProperty(
    val name: String,
    val type: ResolvedType,
    val value: EffectiveValue,
    val provenance: Provenance,
    val loc: Int,
    val endLoc: Int,
)

enum class Provenance { Config }

/** An extension active on a record, with its own [record] of root properties. */
data class ActiveExtension(val record: EffectiveRecord)

/**
 * A record value (or an extension's root body when [type] is an extension); the name span is
 * `-1, -1` for an anonymous block.
 */
data class EffectiveRecord(
    val properties: List<EffectiveProperty>,
    val activeExtensions: List<ActiveExtension>,
    override val type: ExtensibleScope,
    val nameLoc: Int,
    val nameEndLoc: Int,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue

/** A value that conflicting contributors poisoned. */
data class EffectivePoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    override val type: ResolvedType,
) : EffectiveValue

/** A defaults rule, as its body evaluated: [key] and [scope] are what its head resolved to. */
data class EffectiveDefaultsEntry(
    val key: ScopeKey,
    val scope: ExtensibleScope?,
    val head: List<Identifier>,
    val headLoc: Int,
    val headEndLoc: Int,
    val properties: List<EffectiveProperty>,
    val loc: Int,
    val endLoc: Int,
    val doc: String?,
) : EffectiveValue {
    override val type: ResolvedType get() = checkNotNull(scope) { "defaults rule '${head.joinToString(" & ") { it.name }}' resolved to no scope" }
}

/** A list or map operation block, as written. */
sealed interface ContainerContribution {
    val type: ResolvedType

    data class OfList(val d: ListDescriptor, override val type: ResolvedList) : ContainerContribution
    data class OfMap(val d: MapDescriptor, override val type: ResolvedMap) : ContainerContribution
}

data class EffectiveContainerContribution(
    val contribution: ContainerContribution,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue {
    override val type: ResolvedType get() = contribution.type
}

/** One element of a composed list. */
data class ComposedElement(val value: EffectiveValue)

/** A list composed from several contributions. */
data class EffectiveComposedList(
    val elements: List<ComposedElement>,
    override val type: ResolvedList,
) : EffectiveValue

/** An entry of a composed map: clean, or poisoned by conflicting contributors. */
sealed interface ComposedMapEntry

data class CleanMapEntry(val key: EffectiveValue, val value: EffectiveValue) : ComposedMapEntry

data class PoisonedMapEntry(
    val key: EffectiveValue,
    val contributors: List<PoisonContributor>,
    val detail: String,
) : ComposedMapEntry

/** A map composed from several contributions. */
data class EffectiveComposedMap(
    val entries: List<ComposedMapEntry>,
    override val type: ResolvedMap,
) : EffectiveValue

/** A resolved definition: the record that [xdcl.gradle.reaction.ReactionDispatcher] walks. */
data class EffectiveDefinition(val record: EffectiveRecord)
