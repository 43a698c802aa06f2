package xdcl.data.ast

/**
 * `Head { … }`: a block headed by one or more names (`A & B { … }` heads a rule with two).
 * [simpleName] is the head's single name, or `null` for a compound head.
 */
data class NamedBlock(
    val head: List<Identifier>,
    val properties: List<PropertyAssignment>,
    val docComment: DocComment?,
    override val loc: Int,
    override val endLoc: Int,
) : DataValue {
    val simpleName: Identifier? get() = head.singleOrNull()
}
