package xdcl.eval

/** The key a defaults rule's head resolved to; cells record it as their source. */
sealed interface ScopeKey {
    data class Template(val rootName: String) : ScopeKey
    data class Extension(val rootName: String) : ScopeKey
    data class Record(val qname: QName) : ScopeKey
    data class Trait(val qnames: Set<QName>) : ScopeKey
}

/** The resolved default of one property of one scope. */
sealed interface DefaultsCell

/** A list or map cell composed from every contribution. */
sealed interface ComposedCell : DefaultsCell

/** A whole value. */
data class ResolvedDefault(
    val value: EffectiveValue,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/** A union branch; [scalarValue] is the value of a non-record branch, null for a record branch. */
data class UnionCell(
    val branch: ResolvedType,
    val scalarValue: EffectiveValue?,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/** The presence of a record-typed property. */
data class RecordPresenceCell(
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/** A property whose contributors conflict; [detail] says how. */
class PoisonedCell(
    val property: String,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val stratum: String? = null,
) : DefaultsCell

data class ListComposedCell(
    val origins: List<ContainerOrigin>,
    val descriptors: List<ListDescriptor>,
    val fold: ListFoldResult,
    val cellPoison: ContainerPoison?,
    val reachableBelow: List<List<Int>>? = null,
) : ComposedCell

data class MapComposedCell(
    val origins: List<ContainerOrigin>,
    val descriptors: List<MapDescriptor>,
    val fold: MapFoldResult,
    val cellPoison: ContainerPoison?,
    val leafPoisons: List<LeafPoison> = emptyList(),
    val reachableBelow: List<List<Int>>? = null,
) : ComposedCell

/** Where one contribution to a composed cell was written, in the cell's order. */
data class ContainerOrigin(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val label: String,
    val rank: Int,
    val scope: ScopeKey,
    val prefab: String? = null,
    val contributorId: String,
)

/** Where an extension was activated on a carrier. */
data class ActivationOrigin(val documentName: String, val loc: Int, val endLoc: Int, val stratum: String)
