package xdcl.defaults

import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * JVM map keyed on reference identity (`===`) rather than `equals`.
 * [expectedSize] is a capacity hint, not a limit.
 */

fun <K, V> identityMapOf(expectedSize: Int = 16): MutableMap<K, V> =
    IdentityHashMap<K, V>(expectedSize)

/**
 * JVM map that is safe for concurrent access from multiple threads.
 */

fun <K, V> threadSafeMapOf(): MutableMap<K, V> = ConcurrentHashMap<K, V>()
