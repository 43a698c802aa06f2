package xdcl.eval

/** A qualified declaration name: its package parts, then its simple name [last]. */
data class QName(val parts: List<String>) {
    val last: String get() = parts.last()

    override fun toString(): String = parts.joinToString(".")
}
