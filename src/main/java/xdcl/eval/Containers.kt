package xdcl.eval

/** A seed operation of a container block: a plain literal, a reset (floor) or a restrict (lock). */
enum class SeedOp { SEED, RESET, RESTRICT }

/** One list contribution: an optional seed, then its prepends, appends and removes. */
class ListDescriptor(
    val seed: SeedOp?,
    val seedElements: List<EffectiveValue>,
    val prepend: List<EffectiveValue>,
    val append: List<EffectiveValue>,
    val remove: List<EffectiveValue>,
)

/** One map contribution: an optional seed, then its puts and removed keys. */
class MapDescriptor(
    val seed: SeedOp?,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
    val put: List<Pair<EffectiveValue, MapValueContribution>>,
    val remove: List<EffectiveValue>,
)

/** The value a map contribution writes at one key. */
sealed interface MapValueContribution {
    data class Scalar(val value: EffectiveValue) : MapValueContribution
    data class NestedList(val descriptor: ListDescriptor) : MapValueContribution
    data class NestedMap(val descriptor: MapDescriptor) : MapValueContribution
    data class NestedRecord(val leaves: List<RecordLeaf>) : MapValueContribution
    data class UnionValue(val branch: ResolvedType, val inner: MapValueContribution) : MapValueContribution
}

/** A record field written inside a map value. */
data class RecordLeaf(val name: String, val contribution: MapValueContribution)

/** A remove at [removerIndex] that matched nothing below it. */
data class NoopRemove(val removerIndex: Int, val target: EffectiveValue)

class ListFoldResult(
    val elements: List<EffectiveValue>,
    val noopRemoves: List<NoopRemove>,
    val poisoned: Boolean,
    val restrictCollision: Boolean,
) {
    companion object {
        val POISONED = ListFoldResult(emptyList(), emptyList(), poisoned = true, restrictCollision = false)
    }
}

/** A final map entry. */
data class FoldedMapEntry(val key: EffectiveValue, val value: MapValueContribution)

/** An entry written at [addedByIndex] and struck by a later remove. */
data class RemovedMapEntry(val key: EffectiveValue, val addedByIndex: Int)

class MapFoldResult(
    val entries: List<FoldedMapEntry>,
    val removed: List<RemovedMapEntry>,
    val noopRemoves: List<NoopRemove>,
    val poisoned: Boolean,
    val restrictCollision: Boolean,
) {
    companion object {
        val POISONED = MapFoldResult(emptyList(), emptyList(), emptyList(), poisoned = true, restrictCollision = false)
    }
}

enum class SealVerdict { CLEAN, INVERSION, RESTRICT_COLLISION }

class SealWindow(val verdict: SealVerdict, val conflictLower: Int, val conflictUpper: Int, private val inside: BooleanArray) {
    fun includes(i: Int): Boolean = inside[i]
}

fun sealWindowOf(size: Int, seed: (Int) -> SeedOp?, agree: (Int, Int) -> Boolean, reaches: (Int, Int) -> Boolean): SealWindow = TODO()

fun reachesOf(reachableBelow: List<List<Int>>?): (Int, Int) -> Boolean = TODO()

fun consultsReaches(descriptors: List<ListDescriptor>): Boolean = TODO()

fun consultsReachesMap(descriptors: List<MapDescriptor>): Boolean = TODO()

fun foldList(descriptors: List<ListDescriptor>, reaches: (Int, Int) -> Boolean): ListFoldResult = TODO()

fun foldMap(descriptors: List<MapDescriptor>, reaches: (Int, Int) -> Boolean): MapFoldResult = TODO()

fun isLoneSeed(d: ListDescriptor): Boolean = TODO()

fun isLoneSeed(d: MapDescriptor): Boolean = TODO()

/** A map descriptor's keyed image. */
class MapImage

fun MapDescriptor.mapImageFor(): MapImage = TODO()

fun MapImage.imagesEqual(other: MapImage): Boolean = TODO()

fun mapEntriesMatch(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
    match: (MapValueContribution, MapValueContribution) -> Boolean,
): Boolean = TODO()

fun mapEntriesEqual(a: List<Pair<EffectiveValue, MapValueContribution>>, b: List<Pair<EffectiveValue, MapValueContribution>>): Boolean = TODO()

fun sameElements(a: List<EffectiveValue>, b: List<EffectiveValue>): Boolean = TODO()

fun sameFullDescriptor(a: ListDescriptor, b: ListDescriptor): Boolean = TODO()

fun sameFullDescriptor(a: MapDescriptor, b: MapDescriptor): Boolean = TODO()
