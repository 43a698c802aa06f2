package xdcl.defaults

// The resolved prefab table: named entries keyed by name, in insertion order.
class PrefabTable private constructor(private val byName: Map<String, PrefabEntry>) {

    fun entries(): Map<String, PrefabEntry> = byName

    fun get(name: String): PrefabEntry? = byName[name]

    fun isEmpty(): Boolean = byName.isEmpty()

    companion object {
        val EMPTY = PrefabTable(emptyMap())

        internal fun of(byName: Map<String, PrefabEntry>): PrefabTable =
            if (byName.isEmpty()) EMPTY else PrefabTable(LinkedHashMap(byName))
    }
}
