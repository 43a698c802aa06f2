/*
 * Gives every node a distinct source span from one counter, in creation order; named, eq and
 * settings combine the leaf builders into property assignments, blocks and a whole settings
 * document.
 */
package xdcl

import xdcl.data.ast.*

/** Builds data-AST nodes for tests, each at its own offsets so diagnostics can tell them apart. */
class DataAst {
    private var next = 0

    // Gives the node the span [next, next + width) and then skips one offset, so no two spans
    // touch. For example, ident("ab") on a fresh builder gets 0..2, and the next node starts at 3.
    private fun <T> at(width: Int, make: (Int, Int) -> T): T = make(next, next + width).also { next += width + 1 }

    fun ident(name: String) = at(name.length) { l, e -> Identifier(name, l, e) }

    /** `A { … }`, or `A & B { … }` for a compound head. */
    fun named(head: String, vararg properties: PropertyAssignment): NamedBlock {
        val heads = head.split("&").map { ident(it.trim()) }
        // The heads take their spans first. The block's own one-wide span follows them, and the
        // block runs from the first head's start to the end of that span.
        return at(1) { _, e -> NamedBlock(heads, properties.toList(), null, heads.first().loc, e) }
    }

    fun anon(vararg properties: PropertyAssignment) = at(2) { l, e -> AnonymousBlock(properties.toList(), l, e) }

    infix fun String.eq(value: DataValue): PropertyAssignment {
        val name = ident(this)
        // The value is built before the name because it is the call's argument, so its offsets
        // come first; minOf and maxOf make the span cover both anyway.
        return PropertyAssignment(name, value, minOf(name.loc, value.loc), maxOf(name.endLoc, value.endLoc))
    }

    fun list(vararg elements: DataValue) = at(2) { l, e -> ListValue(elements.toList(), l, e) }

    fun map(vararg entries: Pair<DataValue, DataValue>) =
        at(2) { l, e -> MapValue(entries.map { (k, v) -> MapEntry(k, v, null, k.loc, v.endLoc) }, l, e) }

    // The two extra offsets stand for the quotes.
    fun str(v: String) = at(v.length + 2) { l, e -> StringValue(v, l, e) }
    fun int(v: Long) = at(v.toString().length) { l, e -> IntValue(v, l, e) }
    fun bool(v: Boolean) = at(v.toString().length) { l, e -> BoolValue(v, l, e) }
    fun name(v: String) = at(v.length) { l, e -> IdentifierValue(v, l, e) }

    /** A settings document: `settings { defaultRules = [rules], prefabRules = [name: rule] }`. */
    fun settings(rules: List<NamedBlock>, prefabs: List<Pair<String, NamedBlock>> = emptyList()): ConfigFile {
        // prefabRules is left out entirely when there are no prefabs, rather than written as an
        // empty map.
        val body = named(
            "settings",
            *listOfNotNull(
                "defaultRules" eq list(*rules.toTypedArray()),
                if (prefabs.isEmpty()) null else "prefabRules" eq map(*prefabs.map { (k, v) -> name(k) to v }.toTypedArray()),
            ).toTypedArray(),
        )
        // The file spans from 0 to the counter, which by now lies past every node built so far.
        return ConfigFile(listOf(body), 0, next)
    }
}
