package xdcl.eval

import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PrimitiveKind

/** A schema type with every name resolved to its declaration. */
sealed interface ResolvedType

data class ResolvedPrimitive(val kind: PrimitiveKind) : ResolvedType

data class ResolvedList(val element: ResolvedType) : ResolvedType

data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType

/** A union type alias: a value is of exactly one of its [branches]. */
class ResolvedUnion(val qname: QName, val branches: List<ResolvedType>) : ResolvedType

/** A refined type alias: [base] values that satisfy [predicate]. */
class ResolvedRefined(val qname: QName, val base: ResolvedType, val predicate: Predicate) : ResolvedType

/** A property of a record, template root or extension root. */
class ResolvedProperty(val name: String, val type: ResolvedType)

/** A trait: properties that every scope carrying it has. */
class ResolvedTrait(val qname: QName) {
    var properties: List<ResolvedProperty> = emptyList()
        internal set
}

/**
 * A declaration that defaults rules address and extensions attach to: a template, an extension
 * or a record. [traits] are the traits it carries.
 */
sealed interface ExtensibleScope : ResolvedType {
    val qname: QName
    val traits: List<ResolvedTrait>
}

/** A record; [properties] are its own and its traits' properties. */
class ResolvedRecord(override val qname: QName, override val traits: List<ResolvedTrait>) : ExtensibleScope {
    var properties: List<ResolvedProperty> = emptyList()
        internal set
}

/** A template, whose root body `rootName { … }` carries [rootProperties]. */
class ResolvedTemplate(
    override val qname: QName,
    override val traits: List<ResolvedTrait>,
    val rootName: String,
) : ExtensibleScope {
    var rootProperties: List<ResolvedProperty> = emptyList()
        internal set
}

/** An extension, applicable to the scopes that carry all of its [targetTraits]. */
class ResolvedExtension(
    override val qname: QName,
    override val traits: List<ResolvedTrait>,
    val targetTraits: List<ResolvedTrait>,
    val rootName: String,
) : ExtensibleScope {
    var rootProperties: List<ResolvedProperty> = emptyList()
        internal set
}

/** The properties a value of this record declares: its own and its traits'. */
val ResolvedRecord.declaredProperties: List<ResolvedProperty> get() = properties

val ExtensibleScope.kindLabel: String
    get() = when (this) {
        is ResolvedTemplate -> "template"
        is ResolvedExtension -> "extension"
        is ResolvedRecord -> "record"
    }

/** The scope's name as a rule head writes it. */
val ExtensibleScope.scopeLabel: String get() = qname.last

/** How a type is written in a schema: `Int`, `[String]`, `[String: Int]`, or its declared name. */
fun renderTypeName(t: ResolvedType): String = when (t) {
    is ResolvedPrimitive -> t.kind.name
    is ResolvedList -> "[${renderTypeName(t.element)}]"
    is ResolvedMap -> "[${renderTypeName(t.key)}: ${renderTypeName(t.value)}]"
    is ResolvedUnion -> t.qname.last
    is ResolvedRefined -> t.qname.last
    is ExtensibleScope -> t.qname.last
}

/** The bootstrap's rule-block record, the element type of `defaultRules` and `prefabRules`. */
val DEFAULTS_RULE: QName = QName(listOf("xdcl", "settings", "DefaultsRule"))

/** Whether [t] is, or holds, the defaults rule-block type. */
fun containsDefaultRule(t: ResolvedType): Boolean = when (t) {
    is ResolvedRecord -> t.qname == DEFAULTS_RULE
    is ResolvedList -> containsDefaultRule(t.element)
    is ResolvedMap -> containsDefaultRule(t.key) || containsDefaultRule(t.value)
    is ResolvedUnion -> t.branches.any { containsDefaultRule(it) }
    is ResolvedRefined -> containsDefaultRule(t.base)
    else -> false
}
