/*
 * Turns qnames into facade classes by reflective class lookup, caching hits and misses alike, then
 * builds facades by calling each class's static from method, which is cached per class too.
 */
package xdcl.gradle.reaction

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade

import xdcl.conventions.JavaNames
import xdcl.eval.QName

// Cache marker for qnames that have no facade class.
private val NO_FACADE: Class<*> = Void.TYPE

/**
 * Resolves qnames to facade classes by reflection: the facade for
 * `a.b.c` is the class `a.b.<javaName(c)>` in [classLoader], and its
 * static `from(node, providers)` is invoked directly.
 */
class ReflectiveFacadeBinder(
    private val providers: ProviderFactory,
    private val classLoader: ClassLoader = ReflectiveFacadeBinder::class.java.classLoader,
) : FacadeBinder {

    private val facadeClasses = ConcurrentHashMap<QName, Class<*>>()
    private val fromMethods = ConcurrentHashMap<Class<*>, Method>()

    override fun facadeClassFor(qname: QName): Class<out Facade>? {
        // Misses are stored as the NO_FACADE marker, so a qname without a facade is looked up by
        // reflection only once. Under contention, lookup may run twice, and the first stored value
        // wins.
        val cls = facadeClasses.getOrPut(qname) { lookup(qname) }
        @Suppress("UNCHECKED_CAST")
        return if (cls === NO_FACADE) null else cls as Class<out Facade>
    }

    private fun lookup(qname: QName): Class<*> {
        val c = try {
            // Passing false loads the class without running its static initializers.
            Class.forName(facadeFqn(qname), false, classLoader)
        } catch (e: ClassNotFoundException) {
            return NO_FACADE
        }
        // A class that exists but does not implement Facade is treated like a missing one.
        return if (Facade::class.java.isAssignableFrom(c)) c else NO_FACADE
    }

    /**
     * For parts [a, b, c] this yields "a.b." followed by javaName(c).
     */
    private fun facadeFqn(qname: QName): String =
        (qname.parts.dropLast(1) + JavaNames.javaName(qname.last)).joinToString(".")

    override fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade {
        val from = fromMethods.getOrPut(facadeClass) {
            facadeClass.getMethod("from", ConfigurationNode::class.java, ProviderFactory::class.java)
                .apply { trySetAccessible() }
        }
        // The receiver is null because from is static. Exceptions thrown inside from arrive
        // wrapped in InvocationTargetException.
        return from.invoke(null, node, providers) as Facade
    }
}
