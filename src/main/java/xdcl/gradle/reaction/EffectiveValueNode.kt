/*
 * Wraps one evaluated configuration value so callers can walk it. Record properties become child
 * nodes, primitives are read as the kind the caller expects, and lists and maps are converted
 * element by element through mappers supplied by the caller. Each child is a new
 * EffectiveValueNode, so the poison check in init runs at every step of a walk. A conflict
 * therefore surfaces at the first node that reaches it. Readers throw when the value has a
 * different shape.
 */
package xdcl.gradle.reaction

import java.util.Optional
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.NodeMapper
import xdcl.eval.CleanMapEntry
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.renderTypeName

/**
 * A [ConfigurationNode] over one resolved [EffectiveValue]; [field] / [findField] project a record
 * property, so a facade's constructor parameters fold to their resolved leaves.
 */
class EffectiveValueNode(private val value: EffectiveValue) : ConfigurationNode {

    /**
     * A poisoned value is not data: it fails loudly here, so the conflict has to be resolved explicitly
     * before the value can be materialized.
     */
    init {
        // The check runs at construction, so a poisoned value can never exist as a node, even
        // briefly.
        if (value is EffectivePoison) {
            error(
                "reached a poisoned value (${value.contributors.joinToString(" vs ") { it.label }}) — " +
                    "materializing it requires resolving the conflict explicitly (${value.detail})"
            )
        }
    }

    /**
     * A missing property becomes an error here. Calling this on a non-record node still throws
     * from findField.
     */
    override fun field(name: String): ConfigurationNode =
        findField(name).orElseGet { throw IllegalStateException("no property '$name' on this record (${value::class.simpleName})") }

    override fun findField(name: String): Optional<ConfigurationNode> {
        val record = value as? EffectiveRecord
            ?: throw IllegalStateException("findField('$name') on a non-record node (${value::class.simpleName})")
        // If names repeat, find returns the first match. A missing property yields an empty
        // Optional rather than an error.
        val prop = record.properties.find { it.name == name } ?: return Optional.empty()
        // Wrapping the child runs its poison check, so a poisoned property throws here instead of
        // returning an Optional.
        return Optional.of(EffectiveValueNode(prop.value))
    }

    /**
     * A primitive of another kind fails with a ClassCastException from the cast, not with the
     * message from primitive().
     */
    override fun asInt(): Int = (primitive() as PrimitiveValue.Int).v.toInt()

    override fun asBool(): Boolean = (primitive() as PrimitiveValue.Bool).v

    /**
     * Strings and symbols both read back as their text.
     */
    override fun asString(): String = when (val p = primitive()) {
        is PrimitiveValue.Str -> p.v
        is PrimitiveValue.Sym -> p.v
        else -> throw IllegalStateException("expected a String/Symbol primitive, got ${p::class.simpleName}")
    }

    override fun asFloat(): Double = (primitive() as PrimitiveValue.Float).v

    override fun <T> asList(element: NodeMapper<T>): List<T> = when (value) {
        is EffectiveList -> value.elements.map { element.map(EffectiveValueNode(it)) }
        is EffectiveComposedList -> value.elements.map { element.map(EffectiveValueNode(it.value)) }
        else -> throw IllegalStateException("asList on a non-list node (${value::class.simpleName})")
    }

    override fun <K, V> asMap(keyFn: NodeMapper<K>, valueFn: NodeMapper<V>): Map<K, V> {
        // LinkedHashMap keeps the source entry order. If two keys map to equal K values, the later
        // entry overwrites the earlier one.
        val out = LinkedHashMap<K, V>()
        when (value) {
            is EffectiveMap -> value.entries.forEach {
                out[keyFn.map(EffectiveValueNode(it.key))] = valueFn.map(EffectiveValueNode(it.value))
            }
            // A poisoned key fails loudly: materializing a conflict is explicit, never silent.
            is EffectiveComposedMap -> value.entries.forEach { entry ->
                when (entry) {
                    is CleanMapEntry -> out[keyFn.map(EffectiveValueNode(entry.key))] = valueFn.map(EffectiveValueNode(entry.value))
                    is PoisonedMapEntry -> throw IllegalStateException(
                        "asMap reached a poisoned key (${entry.contributors.joinToString(" vs ") { it.label }}) — " +
                            "materializing it requires resolving the conflict explicitly (${entry.detail})"
                    )
                }
            }
            else -> throw IllegalStateException("asMap on a non-map node (${value::class.simpleName})")
        }
        return out
    }

    override fun resolvedBranch(): String {
        // A record reports its qname.last, a primitive the name of its kind, and any other type
        // its rendered type name.
        return when (val type = value.type) {
            is ResolvedRecord -> type.qname.last
            is ResolvedPrimitive -> type.kind.name
            else -> renderTypeName(type)
        }
    }

    private fun primitive(): PrimitiveValue =
        (value as? EffectivePrimitive)?.value
            ?: throw IllegalStateException("expected a primitive node (${value::class.simpleName})")
}
