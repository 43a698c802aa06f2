package xdcl.defaults

/**
 * An entry in the prefab table: a [PrefabLayer] or a [PoisonedPrefab].
 */

sealed interface PrefabEntry {
    val name: String
    /**
     * Null unless set; PoisonedPrefab defaults it to null.
     */
    val shadowedBy: String?
}
