package xdcl.text

/** A node with a source span: [loc] is its start offset, [endLoc] its end offset (exclusive). */
interface Located {
    val loc: Int
    val endLoc: Int
}
