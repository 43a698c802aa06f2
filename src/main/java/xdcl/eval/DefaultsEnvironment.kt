package xdcl.eval

import xdcl.data.ast.NamedBlock

/**
 * The resolved defaults: every scope's property cells, each carrier's activated extensions with
 * their cells and activation origins, and the diagnostics of the resolution.
 */
class DefaultsEnvironment private constructor(
    private val byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
    private val extensions: Map<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>,
    private val activationOrigins: Map<ExtensibleScope, Map<ResolvedExtension, List<ActivationOrigin>>>,
) {
    fun entries(): Map<ExtensibleScope, Map<String, DefaultsCell>> = byScope

    fun forScope(scope: ExtensibleScope): Map<String, DefaultsCell> = byScope[scope] ?: emptyMap()

    /** Carriers with an activated extension, or with extension cells. */
    fun extensionActivationCarriers(): Set<ExtensibleScope> = extensions.keys + activationOrigins.keys

    fun activatedExtensionsFor(carrier: ExtensibleScope): Map<ResolvedExtension, Map<String, DefaultsCell>> {
        val cells = extensions[carrier] ?: emptyMap()
        val activated = activationOrigins[carrier]?.keys ?: return cells
        return cells + activated.filter { it !in cells }.associateWith { emptyMap() }
    }

    fun activationOriginsFor(carrier: ExtensibleScope, ext: ResolvedExtension): List<ActivationOrigin> =
        activationOrigins[carrier]?.get(ext) ?: emptyList()

    fun isEmpty(): Boolean = byScope.isEmpty() && extensions.isEmpty() && activationOrigins.isEmpty()

    /** The same cells, with [errors] and [warnings] added to this environment's diagnostics. */
    fun withExtraDiagnostics(errors: List<EvalError>, warnings: List<RegistryWarning>): DefaultsEnvironment =
        DefaultsEnvironment(byScope, this.errors + errors, this.warnings + warnings, extensions, activationOrigins)

    companion object {
        val EMPTY = DefaultsEnvironment(emptyMap(), emptyList(), emptyList(), emptyMap(), emptyMap())

        fun of(
            byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning>,
            extensions: Map<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>>,
            activationOrigins: Map<ExtensibleScope, Map<ResolvedExtension, List<ActivationOrigin>>>,
        ): DefaultsEnvironment = DefaultsEnvironment(byScope, errors, warnings, extensions, activationOrigins)
    }
}

/** Resolves a single defaults rule against a registry. */
fun interface DefaultsRuleResolver {
    fun resolve(registry: SchemaRegistry, rule: NamedBlock): EffectiveDefaultsEntry?
}

/** The defaults rules of one document. */
data class DefaultsInput(val documentName: String, val rules: List<NamedBlock>)

/** Resolves names through a prefab table. */
interface PrefabResolver {
    /** Prefabs that head a rule as a template. */
    fun topLevelNames(): List<String>

    /** Prefabs usable as record values. */
    fun valueNames(): List<String>

    /** Prefabs usable as extension activations. */
    fun activationNames(): List<String>

    fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution?

    fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution?

    fun resolveRuleHead(name: String): PrefabResolution?
}

/** What a prefab name resolves to. */
sealed interface PrefabResolution {
    /** The prefab's [target] scope and the [environment] it was defined under. */
    data class Found(val target: ExtensibleScope, val environment: DefaultsEnvironment, val name: String) : PrefabResolution

    data class Poisoned(val contributors: List<PoisonContributor>, val detail: String) : PrefabResolution

    /** A prefab used in a position its target's kind does not fit. */
    data class WrongKind(val kindLabel: String, val scopeName: String) : PrefabResolution
}

/** The resolver of an empty prefab table. */
val noPrefabs: PrefabResolver = object : PrefabResolver {
    override fun topLevelNames(): List<String> = emptyList()
    override fun valueNames(): List<String> = emptyList()
    override fun activationNames(): List<String> = emptyList()
    override fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution? = null
    override fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution? = null
    override fun resolveRuleHead(name: String): PrefabResolution? = null
}
