/*
 * Stores tokens column-wise in four parallel arrays, so a token is just an index into all of them.
 * TokenListBuilder fills the next slot of every array on each add, and build passes the same
 * arrays to TokenList with the count of filled slots.
 */
package xdcl.text

/** Tokens as parallel primitive arrays: kind ordinal, start offset, length and payload of each. */
class TokenList internal constructor(
    private val kinds: IntArray,
    private val locs: IntArray,
    private val lengths: IntArray,
    private val payloads: Array<Any?>,
    val size: Int,
) {
    fun kindOrdinal(i: Int): Int = kinds[i]
    fun loc(i: Int): Int = locs[i]
    fun length(i: Int): Int = lengths[i]
    fun payload(i: Int): Any? = payloads[i]
}

/** Appends tokens and [build]s the [TokenList]. */
class TokenListBuilder(initialCapacity: Int) {
    private var kinds = IntArray(initialCapacity)
    private var locs = IntArray(initialCapacity)
    private var lengths = IntArray(initialCapacity)
    private var payloads = arrayOfNulls<Any?>(initialCapacity)
    private var size = 0

    fun add(kindOrdinal: Int, loc: Int, length: Int, payload: Any?) {
        if (size == kinds.size) {
            // Doubles when full, for example 4 slots become 8, resizing all four arrays together
            // so a token's index stays aligned across them.
            val capacity = size * 2
            kinds = kinds.copyOf(capacity)
            locs = locs.copyOf(capacity)
            lengths = lengths.copyOf(capacity)
            payloads = payloads.copyOf(capacity)
        }
        kinds[size] = kindOrdinal
        locs[size] = loc
        lengths[size] = length
        payloads[size] = payload
        size++
    }

    /**
     * Arrays may be longer than size; slots from size onward are unused capacity.
     */
    fun build(): TokenList = TokenList(kinds, locs, lengths, payloads, size)
}
