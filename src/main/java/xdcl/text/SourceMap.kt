package xdcl.text

/** Maps source offsets to 1-based lines and columns. */
class SourceMap private constructor(private val lineStarts: IntArray) {

    /** The 1-based line of [offset]. */
    fun line(offset: Int): Int {
        val i = lineStarts.binarySearch(offset)
        return if (i >= 0) i + 1 else -i - 1
    }

    /** The 1-based column of [offset]. */
    fun column(offset: Int): Int = offset - lineStarts[line(offset) - 1] + 1

    companion object {
        /** Records the start offset of every line of [source]. */
        fun build(source: String): SourceMap {
            val starts = ArrayList<Int>().apply { add(0) }
            source.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
            return SourceMap(starts.toIntArray())
        }
    }
}
