package xdcl.gradle.reaction

import java.util.HashMap
import java.util.HashSet
import java.util.Optional

import kotlin.collections.ArrayDeque

import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope

import xdcl.eval.CleanMapEntry
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveContainerContribution
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.ExtensibleScope
import xdcl.eval.QName

/**
 * Walks the build's [EffectiveDefinition] and fires the bound reactions against the nodes
 * whose facade they key on.
 *
 * Each record is fired before its own children are walked; a record's active extensions
 * are fired and walked after its properties, with that record as their parent.
 *
 * A node is matched by its **qualified name**: the [binder] resolves the name to a facade
 * class, and every reaction registered for that class or one of its supertypes runs
 * against a single projection of the node. When the root record or an extension record
 * matches no reaction, its qualified name is handed to [onUnhandled].
 */
class ReactionDispatcher(
    private val registry: ReactionRegistry,
    internal val binder: FacadeBinder,
    private val onUnhandled: (QName, Any) -> Unit,
) {

    /** Run the reactions bound for [context] against [definition]. */
    fun dispatch(context: Any, definition: EffectiveDefinition) {
        // The facade map is resolved once per dispatch, so every node in this walk sees the same
        // reactions.
        val reactions = registry.reactionsByFacadeFor(context)
        val walk = Walk(reactions, context)
        // The root is fired through the reporting path, so an unmatched root reaches onUnhandled.
        walk.fire(definition.record)
        walk.walkChildren(definition.record)
    }

    /**
     * Holds per-dispatch state: the parent stack and the closure memo. Neither is shared between
     * dispatches.
     */
    private inner class Walk(
        private val reactions: Map<Class<*>, List<Reaction<*, *>>>,
        private val context: Any,
    ) {
        /** Records enclosing the node being walked, outermost first — the scope's parents. */
        private val ancestors = ArrayDeque<EffectiveRecord>()

        /** Per-walk memo of the reactions resolved for each facade class. */
        private val matchedByFacade = HashMap<Class<*>, List<Reaction<*, *>>>()

        /** Fire reactions for every descendant of [record], each record before its own children. */
        fun walkChildren(record: EffectiveRecord) {
            // Pushing the record before its properties and extensions are walked makes it the
            // nearest parent of everything beneath it. The pop at the end keeps it out of its
            // siblings' scopes.
            ancestors.addLast(record)
            for (property in record.properties) walkValue(property.value)
            // Active extensions fire with [record] as their parent.
            for (activeExtension in record.activeExtensions) {
                fire(activeExtension.record)
                walkChildren(activeExtension.record)
            }
            ancestors.removeLast()
        }

        /**
         * Records nested anywhere in a property value are fired without reporting. Primitives,
         * poison, defaults and contributions hold no records to walk. In a composed map, only
         * CleanMapEntry values are descended into.
         */
        private fun walkValue(value: EffectiveValue) {
            when (value) {
                is EffectiveRecord -> { fireRecord(value); walkChildren(value) }
                is EffectiveList -> value.elements.forEach(::walkValue)
                is EffectiveMap -> value.entries.forEach { walkValue(it.value) }
                is EffectivePrimitive, is EffectivePoison,
                is EffectiveDefaultsEntry, is EffectiveContainerContribution -> Unit
                is EffectiveComposedList -> value.elements.forEach { walkValue(it.value) }
                is EffectiveComposedMap -> value.entries.forEach { entry ->
                    if (entry is CleanMapEntry) walkValue(entry.value)
                }
            }
        }

        fun fire(node: EffectiveRecord) = fireAt(node, reportUnhandled = true)
        private fun fireRecord(node: EffectiveRecord) = fireAt(node, reportUnhandled = false)

        /** Project [node] (resolved by qualified name) and run any matching reactions,
         *  with its ancestors as the scope. An unmatched node fires nothing and is
         *  reported to [onUnhandled] only when [reportUnhandled] is set. */
        private fun fireAt(node: EffectiveRecord, reportUnhandled: Boolean) {
            // A record whose type is not an ExtensibleScope has no qualified name, so it fires
            // nothing and is never reported.
            val qname = qnameOf(node) ?: return
            // Skip the facade lookup entirely when nothing is bound for this context.
            val facadeClass = when {
                // With no reactions for this context, every named node counts as unhandled.
                reactions.isEmpty() -> null
                else -> binder.facadeClassFor(qname)
            }
            val matched = facadeClass?.let { matchedReactionsFor(it) }
            // Both an unbound name and a facade with no reactions in its type closure are
            // unhandled.
            if (facadeClass == null || matched.isNullOrEmpty()) {
                if (reportUnhandled) onUnhandled(qname, context)
                return
            }
            // All matched reactions receive this one projection and one scope snapshot.
            val self = binder.project(facadeClass, EffectiveValueNode(node))
            val scope = scopeOf()
            for (reaction in matched) @Suppress("UNCHECKED_CAST")
            (reaction as Reaction<Any, Any>).on(self, context, scope)
        }

        /**
         * Memoised list of reactions registered against [facadeClass] *or any of its
         * superclasses/interfaces*, so a reaction registered for a base type fires for
         * every subtype the facade binder resolves. The closure is computed once per
         * facade class and cached for the rest of the dispatch.
         */
        private fun matchedReactionsFor(facadeClass: Class<*>): List<Reaction<*, *>> =
            matchedByFacade.getOrPut(facadeClass) {
                val out = ArrayList<Reaction<*, *>>()
                val seen = HashSet<Class<*>>()
                val frontier = ArrayDeque<Class<*>>()
                frontier.add(facadeClass)
                while (frontier.isNotEmpty()) {
                    val current = frontier.removeFirst()
                    if (!seen.add(current)) continue
                    reactions[current]?.let(out::addAll)
                    val zuper = current.superclass
                    if (zuper != null && zuper != Any::class.java) frontier.add(zuper)
                    frontier.addAll(current.interfaces)
                }
                out
            }

        /**
         * The scope for the node being reacted: `ancestor` resolves the nearest parent
         * whose facade is assignable to the requested type, `ancestors()` projects every
         * parent that resolves to a facade, nearest first. The parents are snapshotted
         * when the scope is created.
         */
        private fun scopeOf(): ReactionScope = object : ReactionScope {
            // The copy is taken when the scope is created, so later pushes and pops in the walk do
            // not change it. For the root it is empty.
            private val nearestFirst = ancestors.toList().asReversed()

            override fun <A : Any> ancestor(facadeType: Class<A>): Optional<A> {
                for (parent in nearestFirst) {
                    // Parents without a facade are skipped, and the search continues outward.
                    val parentFacade = facadeOrNull(parent) ?: continue
                    // Matching is by assignability, so asking for a base type returns the nearest
                    // parent whose facade is that type or a subtype.
                    if (facadeType.isAssignableFrom(parentFacade)) {
                        @Suppress("UNCHECKED_CAST")
                        return Optional.of(
                            binder.project(parentFacade, EffectiveValueNode(parent)) as A,
                        )
                    }
                }
                return Optional.empty()
            }

            override fun ancestors(): List<Any> = nearestFirst.mapNotNull { parent ->
                facadeOrNull(parent)?.let { binder.project(it, EffectiveValueNode(parent)) }
            }
        }

        /**
         * Uses the binder alone, so a parent counts as an ancestor even when no reaction is bound
         * to its facade.
         */
        fun facadeOrNull(record: EffectiveRecord): Class<out Facade>? {
            val qname = qnameOf(record) ?: return null
            return binder.facadeClassFor(qname)
        }
    }

    private fun qnameOf(record: EffectiveRecord): QName? =
        (record.type as? ExtensibleScope)?.qname
}
