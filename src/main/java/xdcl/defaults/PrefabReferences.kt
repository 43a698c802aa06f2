package xdcl.defaults

import xdcl.eval.EvalError
import xdcl.eval.SchemaRegistry

// Defaults references the prefab bodies in [prefabInputs] make to names in
// [tableNames], collected via PrefabComposer.referenceSites in input order.
fun prefabReferenceSites(
    prefabInputs: List<PrefabInput>,
    tableNames: Set<String>,
    registry: SchemaRegistry,
): List<PrefabReferenceSite> {
    // With no names to match, no reference can be collected, so the resolver is never built.
    if (tableNames.isEmpty()) return emptyList()
    val headResolver = DefaultsEntryResolver(registry)
    val out = mutableListOf<PrefabReferenceSite>()
    for (input in prefabInputs) {
        for (rule in input.entries) {
            out.addAll(PrefabComposer.referenceSites(rule.rule, tableNames, headResolver))
        }
    }
    return out
}

// The names a prefab-object list defines — its declared entry keys, in
// first-occurrence order.
fun prefabNamesOf(inputs: List<PrefabInput>): Set<String> {
    val out = LinkedHashSet<String>()
    // Duplicate names across inputs collapse to their first position.
    for (input in inputs) for (rule in input.entries) out.add(rule.name)
    return out
}

// A plugin may reference only its own defaults' prefabs plus those of plugins
// it declares. Every prefab reference in [ownPrefabInputs] to a name that is
// not in [allowed] but has an owner in [ownerByName] yields an error naming
// that owner. An empty [ownerByName] disables the check entirely.
fun prefabVisibilityViolations(
    ownDocumentName: String,
    ownPrefabInputs: List<PrefabInput>,
    allowed: Set<String>,
    ownerByName: Map<String, String>,
    registry: SchemaRegistry,
): List<EvalError> {
    if (ownerByName.isEmpty()) return emptyList()
    // Own prefab names join the owned names so references to either are collected; own names
    // absent from ownerByName are then dropped at the owner lookup.
    val allNames = LinkedHashSet(prefabNamesOf(ownPrefabInputs)).also { it.addAll(ownerByName.keys) }
    val out = mutableListOf<EvalError>()
    for (site in prefabReferenceSites(ownPrefabInputs, allNames, registry)) {
        // Allowed names pass before the owner lookup, so an allowed prefab never errors even when
        // another plugin owns it.
        if (site.name in allowed) continue
        val owner = ownerByName[site.name] ?: continue
        out.add(EvalError(
            site.loc,
            ownDocumentName,
            "prefab '${site.name}' is defined by plugin '$owner', which this plugin does not declare; " +
                "add it to plugins [ … ] to reference it",
            site.endLoc,
        ))
    }
    return out
}
