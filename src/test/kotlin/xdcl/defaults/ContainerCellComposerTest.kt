/*
 * Tests how ContainerCellComposer folds list and map contributions across two strata, low below
 * high, and between contributors c1 and c2. Each point carries a stratum, contributor, rank and
 * descriptor. The helpers build string-valued descriptors and unpack the folded result back to
 * plain strings, so each test compares lists of names. The cases cover seed, reset, restrict,
 * prepend, append, put and remove, poisoning by incomparable contributors, and how a stratum or an
 * authority edge settles it.
 */
package xdcl.defaults

import org.junit.jupiter.api.Test
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.MapValueContribution
import xdcl.eval.PrimitiveValue
import xdcl.eval.RecordLeaf
import xdcl.eval.RemovedMapEntry
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.renderPoisonPath
import xdcl.schema.ast.PrimitiveKind
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContainerCellComposerTest {
    private val low = StratumId("low")
    private val high = StratumId("high")
    private val c1 = ContributorId("c1")
    private val c2 = ContributorId("c2")
    /**
     * Each point takes the next one-wide span, so points can be told apart by location.
     */
    private var nextLoc = 0

    /**
     * Values carry a zero span, since only their strings matter to the assertions.
     */
    private fun value(s: String) = EffectivePrimitive(PrimitiveValue.Str(s), ResolvedPrimitive(PrimitiveKind.String), 0, 0)

    private fun name(v: EffectiveValue) = ((v as EffectivePrimitive).value as PrimitiveValue.Str).v

    private fun values(names: List<String>) = names.map(::value)

    private fun entries(m: Map<String, String>) = m.map { (k, v) -> value(k) to MapValueContribution.Scalar(value(v)) }

    private fun list(
        seed: SeedOp? = null,
        elements: List<String> = emptyList(),
        prepend: List<String> = emptyList(),
        append: List<String> = emptyList(),
        remove: List<String> = emptyList(),
    ) = ListDescriptor(seed, values(elements), values(prepend), values(append), values(remove))

    private fun map(
        seed: SeedOp? = null,
        seedEntries: Map<String, String> = emptyMap(),
        put: Map<String, String> = emptyMap(),
        remove: List<String> = emptyList(),
    ) = MapDescriptor(seed, entries(seedEntries), entries(put), values(remove))

    /**
     * By default a point sits in the low stratum, from c1, at rank 0.
     */
    private fun <D> point(descriptor: D, stratum: StratumId = low, contributor: ContributorId = c1, rank: Int = 0) =
        ContainerCellComposer.ContainerPoint(
            stratum, contributor, rank, descriptor, "doc", nextLoc, ++nextLoc, "key", ScopeKey.Template("t"),
        )

    private fun resolveList(
        vararg points: ContainerCellComposer.ContainerPoint<ListDescriptor>,
        authority: AuthorityOrder = AuthorityOrder.NONE,
    ): ListComposedCell = ContainerCellComposer.resolveList(points.toList(), Strata.of(listOf(low, high)), authority)

    private fun resolveMap(vararg points: ContainerCellComposer.ContainerPoint<MapDescriptor>): MapComposedCell =
        ContainerCellComposer.resolveMap(points.toList(), Strata.of(listOf(low, high)), AuthorityOrder.NONE)

    private fun ListComposedCell.names() = fold.elements.map(::name)

    private fun MapComposedCell.names() = fold.entries.map { name(it.key) to name((it.value as MapValueContribution.Scalar).value) }

    @Test
    fun `a list folds seed, reset, prepend, append and remove across strata`() {
        // The high reset discards old and z from below it. The prepend, append and remove then act
        // on its [a, b], giving [p, b, q]. The remove found its a, so no no-op is reported.
        val cell = resolveList(
            point(list(SeedOp.SEED, listOf("old"), append = listOf("z"))),
            point(list(SeedOp.RESET, listOf("a", "b")), high, rank = 1),
            point(list(prepend = listOf("p"), append = listOf("q"), remove = listOf("a")), high, rank = 0),
        )
        assertNull(cell.cellPoison)
        assertEquals(listOf("p", "b", "q"), cell.names())
        assertEquals(emptyList(), cell.fold.noopRemoves)
    }

    @Test
    fun `a map folds seed entries, puts and removes`() {
        val cell = resolveMap(
            point(map(SeedOp.SEED, mapOf("k1" to "1", "k2" to "2"))),
            point(map(put = mapOf("k3" to "3"), remove = listOf("k1")), high),
        )
        assertNull(cell.cellPoison)
        // The high remove strikes k1 from the low seed, and the put adds k3 after k2.
        assertEquals(listOf("k2" to "2", "k3" to "3"), cell.names())
        assertEquals(listOf("k1" to 0), cell.fold.removed.map { (key, index) -> name(key) to index })
    }

    @Test
    fun `incomparable disagreeing contributors poison unless a stratum or an authority edge orders them`() {
        val a = list(SeedOp.SEED, listOf("a"))
        val b = list(SeedOp.SEED, listOf("b"))
        // Two seeds in one stratum, from different contributors with no authority edge, disagree
        // and poison the cell. Each contributor is listed with its value rendered as a literal.
        val seeds = resolveList(point(a), point(b, contributor = c2))
        assertTrue(seeds.fold.poisoned)
        val poison = seeds.cellPoison!!
        assertTrue(poison.detail.startsWith("incomparable"), poison.detail)
        assertEquals(listOf("c1" to "[\"a\"]", "c2" to "[\"b\"]"), poison.contributors.map { it.label to it.literal })

        val appends = resolveList(point(list(append = listOf("a"))), point(list(append = listOf("b")), contributor = c2))
        // Appends alone also conflict, and the poison lists its escapes in this order.
        assertEquals(listOf("reset-above", "authority-edge", "opposite-plane"), appends.cellPoison?.escapes)

        // The same conflict is settled in b's favour either by moving b's seed to the high stratum
        // or by letting c2 reach c1 in the authority order.
        assertEquals(listOf("b"), resolveList(point(a), point(b, high, c2)).names())
        val c2AboveC1 = AuthorityOrder.reachability(mapOf(c2 to setOf(c1)))
        assertEquals(listOf("b"), resolveList(point(a), point(b, contributor = c2), authority = c2AboveC1).names())
    }

    @Test
    fun `a reset discards what lies below it and a restrict what lies above it`() {
        val reset = resolveList(
            point(list(SeedOp.SEED, listOf("a"), append = listOf("x"))),
            point(list(SeedOp.SEED, listOf("b"), append = listOf("y")), contributor = c2),
            point(list(SeedOp.RESET, listOf("r")), high),
        )
        // The low seeds disagree, but the high reset discards both, so nothing poisons the cell.
        assertNull(reset.cellPoison)
        assertEquals(listOf("r"), reset.names())

        val restrict = resolveList(
            point(list(SeedOp.SEED, listOf("s"), append = listOf("x"))),
            point(list(SeedOp.RESTRICT, listOf("a")), rank = -1),
            point(list(append = listOf("y")), high),
            point(list(append = listOf("z")), high, c2),
        )
        assertNull(restrict.cellPoison)
        // Only the restrict's a survives: the low seed's s and x and the high appends from both
        // contributors are all dropped.
        assertEquals(listOf("a"), restrict.names())
    }

    @Test
    fun `a restrict collision and a reset above a restrict poison the cell`() {
        val restrictA = list(SeedOp.RESTRICT, listOf("a"))
        val collision = resolveList(point(restrictA), point(list(SeedOp.RESTRICT, listOf("b")), high))
        assertTrue(collision.cellPoison!!.detail.startsWith("a restrict sits above another restrict"))

        // Because the cell is poisoned, the remove of the absent x is not reported as a no-op.
        val inversion = resolveList(point(restrictA, contributor = c2), point(list(SeedOp.RESET, listOf("a"), remove = listOf("x")), high))
        assertTrue(inversion.fold.poisoned)
        assertEquals(emptyList(), inversion.fold.noopRemoves)
        val poison = inversion.cellPoison!!
        assertTrue(poison.detail.startsWith("a reset sits above a restrict"))
        // Both contributors are named: the reset's c1 and the restrict's c2.
        assertEquals(listOf("c1", "c2"), poison.contributors.map { it.label })

        val mapInversion = resolveMap(point(map(SeedOp.RESTRICT, mapOf("k" to "1"))), point(map(SeedOp.RESET), high))
        assertTrue(mapInversion.cellPoison!!.detail.startsWith("a reset sits above a restrict"))
    }

    @Test
    fun `a remove that reaches nothing it matches is a no-op`() {
        val list = resolveList(point(list(append = listOf("a"))), point(list(remove = listOf("a", "x")), contributor = c2))
        assertEquals(listOf("a"), list.names())
        // The contributors are incomparable and in the same stratum, yet a is kept. Both removes
        // are reported as no-ops, each tagged with the remover's position 1 in the points list.
        assertEquals(listOf(1 to "a", 1 to "x"), list.fold.noopRemoves.map { it.removerIndex to name(it.target) })

        val map = resolveMap(point(map(put = mapOf("k" to "1"))), point(map(remove = listOf("k")), contributor = c2))
        assertEquals(listOf("k" to "1"), map.names())
        assertEquals(listOf(1 to "k"), map.fold.noopRemoves.map { it.removerIndex to name(it.target) })
    }

    @Test
    fun `incomparable map writes at one key poison that leaf unless a remove strikes one`() {
        val conflict = resolveMap(point(map(put = mapOf("k" to "1"))), point(map(put = mapOf("k" to "2")), contributor = c2))
        // A disagreement at one key poisons only that entry, not the cell. Its path renders as
        // ["k"], and each contributor is labelled with its written value.
        assertNull(conflict.cellPoison)
        val leaf = conflict.leafPoisons.single()
        assertEquals("[\"k\"]", renderPoisonPath(leaf.path))
        assertEquals(listOf("c1 = \"1\"", "c2 = \"2\""), leaf.poison.contributors.map { it.label })

        val struck = resolveMap(
            point(map(put = mapOf("k" to "1")), rank = 1),
            point(map(put = mapOf("k" to "2")), contributor = c2),
            point(map(remove = listOf("k")), rank = 0),
        )
        // c1's remove strikes its own put of k, leaving only c2's value, so nothing is left to
        // conflict.
        assertEquals(emptyList(), struck.leafPoisons)
        assertEquals(listOf("k" to "2"), struck.names())
        assertEquals(listOf(RemovedMapEntry(value("k"), 0)), struck.fold.removed)
    }

    @Test
    fun `writes at one key compose nested records by field and nested lists by fold`() {
        fun record(vararg leaves: Pair<String, String>) =
            MapValueContribution.NestedRecord(leaves.map { (n, v) -> RecordLeaf(n, MapValueContribution.Scalar(value(v))) })
        fun nested(d: ListDescriptor) = MapValueContribution.NestedList(d)
        val cell = resolveMap(
            point(MapDescriptor(SeedOp.SEED, listOf(value("r") to record("a" to "1"), value("l") to nested(list(SeedOp.SEED, listOf("a")))), emptyList(), emptyList())),
            point(MapDescriptor(null, emptyList(), listOf(value("r") to record("b" to "2"), value("l") to nested(list(append = listOf("b")))), emptyList()), contributor = c2),
        )
        assertNull(cell.cellPoison)
        assertEquals(emptyList(), cell.leafPoisons)
        // Entries come back in the order r then l, which the destructuring relies on.
        val (r, l) = cell.fold.entries.map { it.value }
        // Both writes at r are kept field by field, and the list at l folds seed [a] with append
        // [b].
        assertEquals(record("a" to "1", "b" to "2"), r)
        assertEquals(listOf("a", "b"), (l as MapValueContribution.NestedList).descriptor.seedElements.map(::name))
    }
}
