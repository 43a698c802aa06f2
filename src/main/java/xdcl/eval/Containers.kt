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

/**
 * The seed window over below-first positions: a position is inside unless it lies below a
 * reset or above a restrict. [conflictLower]/[conflictUpper] name the offending pair, -1 when clean.
 */
class SealWindow(val verdict: SealVerdict, val conflictLower: Int, val conflictUpper: Int, private val inside: BooleanArray) {
    fun includes(i: Int): Boolean = inside[i]
}

/** The first offending pair, by upper then lower position, decides a non-clean verdict. */
fun sealWindowOf(size: Int, seed: (Int) -> SeedOp?, agree: (Int, Int) -> Boolean, reaches: (Int, Int) -> Boolean): SealWindow {
    val resets = (0 until size).filter { seed(it) == SeedOp.RESET }
    val restricts = (0 until size).filter { seed(it) == SeedOp.RESTRICT }
    val inside = BooleanArray(size) { i -> resets.none { reaches(it, i) } && restricts.none { reaches(i, it) } }
    for (upper in 0 until size) {
        val op = seed(upper)
        if (op != SeedOp.RESET && op != SeedOp.RESTRICT) continue
        val lower = restricts.firstOrNull { reaches(upper, it) && (op == SeedOp.RESET || !agree(it, upper)) } ?: continue
        val verdict = if (op == SeedOp.RESET) SealVerdict.INVERSION else SealVerdict.RESTRICT_COLLISION
        return SealWindow(verdict, lower, upper, inside)
    }
    return SealWindow(SealVerdict.CLEAN, -1, -1, inside)
}

/** `reaches(a, b)`: position b is strictly below position a; without below-sets nothing is below anything. */
fun reachesOf(reachableBelow: List<List<Int>>?): (Int, Int) -> Boolean =
    if (reachableBelow == null) { _, _ -> false } else { a, b -> reachableBelow[a].binarySearch(b) >= 0 }

/** Whether folding [descriptors] asks what lies below what: a remove, a reset or a restrict. */
fun consultsReaches(descriptors: List<ListDescriptor>): Boolean =
    descriptors.any { it.remove.isNotEmpty() || it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }

/** Map analog of [consultsReaches]. */
fun consultsReachesMap(descriptors: List<MapDescriptor>): Boolean =
    descriptors.any { it.remove.isNotEmpty() || it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }

/** A value and the position that contributed it. */
private class Contributed<T>(val value: T, val origin: Int)

/**
 * Folds below-first [descriptors]: the highest seed inside the window, then each window
 * position's prepends, appends and removes in order; a restrict in the window fixes the
 * content at its payload.
 */
fun foldList(descriptors: List<ListDescriptor>, reaches: (Int, Int) -> Boolean): ListFoldResult {
    val window = sealWindowOf(descriptors.size, { descriptors[it].seed }, { a, b ->
        sameElements(descriptors[a].seedElements, descriptors[b].seedElements)
    }, reaches)
    if (window.verdict != SealVerdict.CLEAN) {
        val restrictCollision = window.verdict == SealVerdict.RESTRICT_COLLISION
        return ListFoldResult(emptyList(), emptyList(), poisoned = true, restrictCollision)
    }
    val inside = descriptors.indices.filter(window::includes)
    var content = inside.lastOrNull { descriptors[it].seed != null }
        ?.let { s -> descriptors[s].seedElements.map { Contributed(it, s) } }
        ?: emptyList()
    val noopRemoves = ArrayList<NoopRemove>()
    for (i in inside) {
        val d = descriptors[i]
        content = d.prepend.map { Contributed(it, i) } + content + d.append.map { Contributed(it, i) }
        for (target in d.remove) {
            val (struck, kept) = content.partition { reaches(i, it.origin) && valueEquals(it.value, target) }
            if (struck.isEmpty()) noopRemoves += NoopRemove(i, target)
            content = kept
        }
    }
    val lock = inside.lastOrNull { descriptors[it].seed == SeedOp.RESTRICT }
    val elements = lock?.let { descriptors[it].seedElements } ?: content.map { it.value }
    return ListFoldResult(elements, noopRemoves, poisoned = false, restrictCollision = false)
}

/**
 * Folds below-first [descriptors] as [foldList] does, by key: every write of a key is kept
 * until a remove above it strikes it, and the unstruck writes compose (see [composeWrites]).
 */
fun foldMap(descriptors: List<MapDescriptor>, reaches: (Int, Int) -> Boolean): MapFoldResult {
    val window = sealWindowOf(descriptors.size, { descriptors[it].seed }, { a, b ->
        mapEntriesEqual(descriptors[a].seedEntries, descriptors[b].seedEntries)
    }, reaches)
    if (window.verdict != SealVerdict.CLEAN) {
        val restrictCollision = window.verdict == SealVerdict.RESTRICT_COLLISION
        return MapFoldResult(emptyList(), emptyList(), emptyList(), poisoned = true, restrictCollision)
    }
    val inside = descriptors.indices.filter(window::includes)
    val writes = LinkedHashMap<Any, List<Contributed<Pair<EffectiveValue, MapValueContribution>>>>()
    fun write(entries: List<Pair<EffectiveValue, MapValueContribution>>, origin: Int) {
        for (entry in entries) {
            val key = entry.first.valueKey()
            writes[key] = writes[key].orEmpty() + Contributed(entry, origin)
        }
    }
    inside.lastOrNull { descriptors[it].seed != null }?.let { write(descriptors[it].seedEntries, it) }
    val removed = ArrayList<RemovedMapEntry>()
    val noopRemoves = ArrayList<NoopRemove>()
    for (i in inside) {
        val d = descriptors[i]
        write(d.put, i)
        for (target in d.remove) {
            val key = target.valueKey()
            val (struck, kept) = writes[key].orEmpty().partition { reaches(i, it.origin) }
            if (struck.isEmpty()) noopRemoves += NoopRemove(i, target)
            removed += struck.map { RemovedMapEntry(it.value.first, it.origin) }
            if (kept.isEmpty()) writes.remove(key) else writes[key] = kept
        }
    }
    val lock = inside.lastOrNull { descriptors[it].seed == SeedOp.RESTRICT }
    val entries = if (lock != null) {
        descriptors[lock].seedEntries.associateBy { it.first.valueKey() }.values.map { FoldedMapEntry(it.first, it.second) }
    } else {
        writes.values.map { w ->
            // A position's own seed entry and put at one key: the later one.
            val own = w.filterIndexed { i, c -> w.subList(i + 1, w.size).none { it.origin == c.origin } }
            FoldedMapEntry(w.last().value.first, composeWrites(own.map { Contributed(it.value.second, it.origin) }, reaches))
        }
    }
    return MapFoldResult(entries, removed, noopRemoves, poisoned = false, restrictCollision = false)
}

/**
 * The value of one key from its below-first [writes], composed as the leaf scan reads them:
 * records per field, nested lists and maps folded, a union of one branch by its inner values;
 * anything else, or a poisoned nested fold, is the last write.
 */
private fun composeWrites(writes: List<Contributed<MapValueContribution>>, reaches: (Int, Int) -> Boolean): MapValueContribution {
    val values = writes.map { it.value }
    val last = values.last()
    val between = { a: Int, b: Int -> reaches(writes[a].origin, writes[b].origin) }
    return when {
        values.all { it is MapValueContribution.NestedRecord } -> {
            val byName = LinkedHashMap<String, List<Contributed<MapValueContribution>>>()
            for (w in writes) {
                for (leaf in (w.value as MapValueContribution.NestedRecord).leaves) {
                    byName[leaf.name] = byName[leaf.name].orEmpty() + Contributed(leaf.contribution, w.origin)
                }
            }
            MapValueContribution.NestedRecord(byName.map { (name, sub) -> RecordLeaf(name, composeWrites(sub, reaches)) })
        }
        values.all { it is MapValueContribution.NestedList } -> {
            val fold = foldList(values.map { (it as MapValueContribution.NestedList).descriptor }, between)
            if (fold.poisoned) last
            else MapValueContribution.NestedList(ListDescriptor(SeedOp.SEED, fold.elements, emptyList(), emptyList(), emptyList()))
        }
        values.all { it is MapValueContribution.NestedMap } -> {
            val fold = foldMap(values.map { (it as MapValueContribution.NestedMap).descriptor }, between)
            if (fold.poisoned) last
            else MapValueContribution.NestedMap(MapDescriptor(SeedOp.SEED, fold.entries.map { it.key to it.value }, emptyList(), emptyList()))
        }
        last is MapValueContribution.UnionValue && values.all { (it as? MapValueContribution.UnionValue)?.branch == last.branch } ->
            MapValueContribution.UnionValue(
                last.branch,
                composeWrites(writes.map { Contributed((it.value as MapValueContribution.UnionValue).inner, it.origin) }, reaches),
            )
        else -> last
    }
}

/** Whether [d] is a plain literal (a SEED with no operations); resets and restricts are not. */
fun isLoneSeed(d: ListDescriptor): Boolean =
    d.seed == SeedOp.SEED && d.prepend.isEmpty() && d.append.isEmpty() && d.remove.isEmpty()

/** Whether [d] is a plain literal (a SEED with no operations); resets and restricts are not. */
fun isLoneSeed(d: MapDescriptor): Boolean = d.seed == SeedOp.SEED && d.put.isEmpty() && d.remove.isEmpty()

/** A map descriptor's value-based image: equal exactly when [sameFullDescriptor] holds. */
class MapImage internal constructor(internal val key: Any)

fun MapDescriptor.mapImageFor(): MapImage = MapImage(descriptorKey(this))

fun MapImage.imagesEqual(other: MapImage): Boolean = this.key == other.key

/** Entries match when their keys are equal in order and [match] holds for each pair of values. */
fun mapEntriesMatch(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
    match: (MapValueContribution, MapValueContribution) -> Boolean,
): Boolean = a.size == b.size && a.zip(b).all { (x, y) -> valueEquals(x.first, y.first) && match(x.second, y.second) }

fun mapEntriesEqual(a: List<Pair<EffectiveValue, MapValueContribution>>, b: List<Pair<EffectiveValue, MapValueContribution>>): Boolean =
    entriesKey(a) == entriesKey(b)

fun sameElements(a: List<EffectiveValue>, b: List<EffectiveValue>): Boolean = elementsKey(a) == elementsKey(b)

fun sameFullDescriptor(a: ListDescriptor, b: ListDescriptor): Boolean = descriptorKey(a) == descriptorKey(b)

fun sameFullDescriptor(a: MapDescriptor, b: MapDescriptor): Boolean = descriptorKey(a) == descriptorKey(b)

private fun elementsKey(values: List<EffectiveValue>): List<Any> = values.map { valueKey(it) }

private fun entriesKey(entries: List<Pair<EffectiveValue, MapValueContribution>>): List<Any> =
    entries.map { (k, v) -> valueKey(k) to contributionKey(v) }

private fun descriptorKey(d: ListDescriptor): List<Any?> =
    listOf(d.seed, elementsKey(d.seedElements), elementsKey(d.prepend), elementsKey(d.append), elementsKey(d.remove))

private fun descriptorKey(d: MapDescriptor): List<Any?> =
    listOf(d.seed, entriesKey(d.seedEntries), entriesKey(d.put), elementsKey(d.remove))

/** A value-based key of [c], tagged with its case so that different cases never compare equal. */
private fun contributionKey(c: MapValueContribution): Any = c::class to when (c) {
    is MapValueContribution.Scalar -> valueKey(c.value)
    is MapValueContribution.NestedList -> descriptorKey(c.descriptor)
    is MapValueContribution.NestedMap -> descriptorKey(c.descriptor)
    is MapValueContribution.NestedRecord -> c.leaves.map { it.name to contributionKey(it.contribution) }
    is MapValueContribution.UnionValue -> c.branch to contributionKey(c.inner)
}
