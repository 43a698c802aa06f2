package xdcl.gradle.reaction

import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.HashMap

import org.gradle.api.xdcl.BindReaction
import org.gradle.api.xdcl.Reaction

/**
 * Everything `@BindReaction` declares across the given carriers, keyed at two levels:
 * the reaction's context type and the facade type it keys on. [reactionsByFacadeFor]
 * picks the facade map for the build's context.
 *
 * A carrier may carry any number of bindings; each reaction class is registered and
 * instantiated only once, however many carriers bind it.
 *
 * The registry never matches a node to a reaction directly — it only yields which
 * reactions are registered for a facade; [ReactionDispatcher] relates nodes to facades.
 */
class ReactionRegistry private constructor(
    /** contextClass -> (facadeClass -> reactions). */
    private val byContext: Map<Class<*>, Map<Class<*>, List<Reaction<*, *>>>>,
) {
    /** The reactions registered for the build's [context], grouped by their facade. */
    internal fun reactionsByFacadeFor(context: Any): Map<Class<*>, List<Reaction<*, *>>> {
        // The context may match several registered context types; their facade maps are
        // then merged.
        val applicable = byContext.entries.filter { (ctx, _) -> ctx.isInstance(context) }
        return when (applicable.size) {
            0 -> emptyMap()
            // A single match returns the stored map itself, not a copy.
            1 -> applicable[0].value
            else -> {
                val merged = HashMap<Class<*>, MutableList<Reaction<*, *>>>()
                for (entry in applicable) {
                    for ((facadeKey, reactionList) in entry.value) {
                        // A reaction class sits under only one context, so concatenating here adds
                        // no duplicates. The order across contexts follows HashMap iteration.
                        merged.getOrPut(facadeKey) { ArrayList() }.addAll(reactionList)
                    }
                }
                merged
            }
        }
    }

    companion object {
        /**
         * Build the registry from the `@BindReaction` annotations on [carriers].
         *
         * Instantiates each reaction once (invoking its zero-arg constructor) — reaction
         * instances are stateless, and the registry caches them so the dispatcher never
         * re-instantiates per walk.
         *
         * @return the registry
         */
        fun scan(vararg carriers: Class<*>): ReactionRegistry {
            val table = HashMap<Class<*>, HashMap<Class<*>, MutableList<Reaction<*, *>>>>()
            val instances = HashMap<Class<*>, Reaction<*, *>>()
            for (carrier in carriers) {
                for (binding in carrier.getAnnotationsByType(BindReaction::class.java)) {
                    val reactionClass = binding.value.java
                    // This skip comes before validation, so each class is checked once, and errors
                    // name the first carrier that binds it.
                    if (reactionClass in instances) continue // each reaction class is registered once
                    // Validation runs before instantiation, so a rejected class's constructor
                    // never runs.
                    requireStateless(carrier, reactionClass)
                    // typeArgsOf returns context first. Reaction<Foo, Bar> yields (Bar, Foo).
                    val (contextClass, facadeClass) = typeArgsOf(reactionClass)
                    val instance = instantiate(reactionClass)
                    instances[reactionClass] = instance
                    table.getOrPut(contextClass) { HashMap() }
                        .getOrPut(facadeClass) { ArrayList() }
                        .add(instance)
                }
            }
            return ReactionRegistry(table)
        }

        /**
         * Reactions are stateless — one cached instance per [reactionClass] is shared
         * across every walk, so a reaction with instance fields is rejected. Enum
         * reactions are rejected too, since the registry constructs reaction instances
         * itself. Walks the `superclass` chain so an inherited field in a base reaction
         * also trips the check.
         */
        private fun requireStateless(carrier: Class<*>, reactionClass: Class<*>) {
            if (reactionClass.isEnum) {
                error(
                    "carrier ${carrier.name} binds reaction ${reactionClass.name}, which is an enum — " +
                        "the runtime constructs reaction instances itself, so a reaction must be a " +
                        "concrete class with a zero-argument constructor",
                )
            }
            var current: Class<*>? = reactionClass
            // Only the class chain is inspected. Static fields pass.
            while (current != null && current != Any::class.java) {
                for (field in current.declaredFields) {
                    if (!Modifier.isStatic(field.modifiers)) {
                        error(
                            "carrier ${carrier.name} binds reaction ${reactionClass.name}, which declares " +
                                "instance field '${field.name}'${if (current != reactionClass)
                                    " (inherited from ${current.name})" else ""} — reactions " +
                                "must be stateless: make the field static, or compute the value inside on()",
                        )
                    }
                }
                current = current.superclass
            }
        }

        private fun instantiate(reactionClass: Class<out Reaction<*, *>>): Reaction<*, *> {
            // This throws when there is no zero-argument constructor. Setting isAccessible lets a
            // private constructor be used.
            val ctor = reactionClass.getDeclaredConstructor()
            ctor.isAccessible = true
            return ctor.newInstance()
        }

        /**
         * Pull `(contextClass, facadeClass)` from [reactionClass]'s `Reaction<T, C>` supertype.
         * Walks the superclass chain so an abstract base that already binds the parameters
         * still works. Both type arguments must be concrete classes.
         */
        private fun typeArgsOf(reactionClass: Class<*>): Pair<Class<*>, Class<*>> {
            var current: Class<*>? = reactionClass
            while (current != null) {
                // Only interfaces declared directly on a class in the chain are seen. A Reaction
                // parameterization reached through another interface is not found.
                for (iface in current.genericInterfaces) {
                    if (iface is ParameterizedType && iface.rawType == Reaction::class.java) {
                        // Type variables, wildcards and parameterized arguments such as
                        // List<String> are not Class instances, so they are rejected.
                        val facade = iface.actualTypeArguments[0] as? Class<*>
                            ?: error("reaction ${reactionClass.name} has a non-concrete facade type")
                        val context = iface.actualTypeArguments[1] as? Class<*>
                            ?: error("reaction ${reactionClass.name} has a non-concrete context type")
                        return context to facade
                    }
                }
                current = current.superclass
            }
            error("${reactionClass.name} does not implement Reaction<T, C>")
        }
    }
}
