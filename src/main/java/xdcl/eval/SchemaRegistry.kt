package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

/** A schema document's name and text. */
data class NamedSchema(val documentName: String, val source: String)

/** A schema document that parsed. */
class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap) {
    companion object {
        /** The parsed document, or null when it does not parse. Thread-safe. */
        fun parse(schema: NamedSchema): ParsedNamedSchema? =
            (Parser.parse(schema.documentName, schema.source) as? ParseResult.Valid)
                ?.let { ParsedNamedSchema(schema.documentName, it.file, it.sourceMap) }
    }
}

/** The outcome of building a [SchemaRegistry]. */
sealed interface RegistryBuildResult {
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult

    /** [schemaSourceMaps] maps each document name to its source map. */
    data class Errors(val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : RegistryBuildResult
}

/** Every declaration of a set of schema documents, resolved. */
class SchemaRegistry private constructor(
    private val templates: List<ResolvedTemplate>,
    private val extensions: List<ResolvedExtension>,
    private val traits: List<ResolvedTrait>,
    private val records: List<ResolvedRecord>,
) {
    private val templatesByRootName = templates.groupBy { it.rootName }
    private val templatesBySimpleName = templates.groupBy { it.qname.last }
    private val extensionsByRootName = extensions.groupBy { it.rootName }
    private val extensionsBySimpleName = extensions.groupBy { it.qname.last }
    private val traitsBySimpleName = traits.groupBy { it.qname.last }
    private val recordsBySimpleName = records.groupBy { it.qname.last }
    private val scopes: List<ExtensibleScope> = templates + extensions + records

    fun resolveTemplate(rootName: String): ResolvedTemplate? = templatesByRootName[rootName]?.first()

    fun templatesWithSimpleName(name: String): List<ResolvedTemplate> = templatesBySimpleName[name].orEmpty()

    fun findExtensionsByRootName(rootName: String): List<ResolvedExtension> = extensionsByRootName[rootName].orEmpty()

    fun extensionsWithSimpleName(name: String): List<ResolvedExtension> = extensionsBySimpleName[name].orEmpty()

    fun traitsWithSimpleName(name: String): List<ResolvedTrait> = traitsBySimpleName[name].orEmpty()

    fun recordsWithSimpleName(name: String): List<ResolvedRecord> = recordsBySimpleName[name].orEmpty()

    /** Every name a rule may be headed by. */
    fun knownRuleHeadNames(): List<String> = (knownConcreteRuleHeadNames() + knownForTypeNames()).distinct().sorted()

    /** The names of templates, extensions and records: a prefab's head. */
    fun knownConcreteRuleHeadNames(): List<String> = (
        templates.flatMap { listOf(it.rootName, it.qname.last) } +
            extensions.flatMap { listOf(it.rootName, it.qname.last) } +
            records.map { it.qname.last }
        ).distinct().sorted()

    /** The trait names a compound head may name. */
    fun knownForTypeNames(): List<String> = traits.map { it.qname.last }.distinct().sorted()

    /** Every scope carrying [trait]. */
    fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> = scopes.filter { trait in it.traits }

    /** Why [ext] does not apply to [carrier]; null when it does. */
    fun extensionApplicabilityError(ext: ResolvedExtension, carrier: ExtensibleScope): String? {
        val missing = ext.targetTraits.filter { it !in carrier.traits }
        if (missing.isEmpty()) return null
        return "extension '${ext.rootName}' does not apply to ${carrier.kindLabel} '${carrier.qname.last}': " +
            "it lacks ${missing.joinToString(", ") { "trait '${it.qname.last}'" }}"
    }

    /** The only record branch of [union] that accepts [keys] best, if one does. */
    fun selectUniqueBestRecordBranch(union: ResolvedUnion, keys: Set<String>): ResolvedRecord? {
        val accepting = union.branches.filterIsInstance<ResolvedRecord>().filter { recordBranchAcceptsKeys(keys, it) }
        if (accepting.size <= 1) return accepting.singleOrNull()
        val unset = accepting.groupBy { r -> r.properties.count { it.name !in keys } }
        return unset.getValue(unset.keys.min()).singleOrNull()
    }

    fun recordBranchAcceptsKeys(keys: Set<String>, record: ResolvedRecord): Boolean =
        record.properties.map { it.name }.containsAll(keys)

    fun unknownPropertySuggestions(name: String, carrier: ResolvedType): List<String> =
        DidYouMean.suggestNames(name, propertiesOf(carrier).map { it.name }.sorted())

    fun unknownPropertyMessage(name: String, carrier: ResolvedType): String {
        val label = when (carrier) {
            is ResolvedTemplate -> "template '${carrier.rootName}'"
            is ResolvedExtension -> "extension '${carrier.rootName}'"
            is ResolvedRecord -> "record '${carrier.qname.last}'"
            else -> "type '${renderTypeName(carrier)}'"
        }
        val suffix = DidYouMean.formatSuffix(unknownPropertySuggestions(name, carrier)) ?: ""
        return "property '$name' is not declared on $label$suffix"
    }

    /** The assignment of [body]'s `defaultRules` list, if it has one. */
    fun defaultRuleProperty(body: NamedBlock): PropertyAssignment? = ruleProperty(body) { it is ResolvedList }

    /** The assignment of [body]'s `prefabRules` map, if it has one. */
    fun prefabRuleProperty(body: NamedBlock): PropertyAssignment? = ruleProperty(body) { it is ResolvedMap }

    /** The assignment in template root [body] of a rule-block property whose type passes [shape]. */
    private fun ruleProperty(body: NamedBlock, shape: (ResolvedType) -> Boolean): PropertyAssignment? {
        val template = body.simpleName?.let { resolveTemplate(it.name) } ?: return null
        val names = template.rootProperties.filter { shape(it.type) && containsDefaultRule(it.type) }.map { it.name }
        return body.properties.firstOrNull { it.name.name in names }
    }

    private fun propertiesOf(carrier: ResolvedType): List<ResolvedProperty> = when (carrier) {
        is ResolvedTemplate -> carrier.rootProperties
        is ResolvedExtension -> carrier.rootProperties
        is ResolvedRecord -> carrier.properties
        else -> emptyList()
    }

    companion object {
        /** Parses and resolves [entries]; a parse error is reported as an error. */
        fun build(entries: List<NamedSchema>): RegistryBuildResult {
            val results = entries.map { it.documentName to Parser.parse(it.documentName, it.source) }
            val errors = results.flatMap { (documentName, result) ->
                (result as? ParseResult.Invalid)?.errors.orEmpty().map { EvalError(it.loc, documentName, it.message, it.endLoc) }
            }
            if (errors.isNotEmpty()) {
                return RegistryBuildResult.Errors(errors, results.associate { (name, result) -> name to result.sourceMap })
            }
            return buildFromParsed(
                results.map { (name, result) -> ParsedNamedSchema(name, (result as ParseResult.Valid).file, result.sourceMap) },
            )
        }

        fun buildFromParsed(parsed: List<ParsedNamedSchema>): RegistryBuildResult {
            val resolver = RegistryResolver(parsed).apply { resolve() }
            if (resolver.errors.isNotEmpty()) {
                return RegistryBuildResult.Errors(resolver.errors, parsed.associate { it.documentName to it.sourceMap })
            }
            return RegistryBuildResult.Built(SchemaRegistry(resolver.templates, resolver.extensions, resolver.traits, resolver.records))
        }
    }
}

/** Renders schema errors, each with its document, line and column. */
object EvalErrorFormatter {
    fun formatSchemaErrors(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): String =
        errors.joinToString("\n") { e ->
            val map = sourceMaps.getValue(e.documentName)
            "${e.documentName}:${map.line(e.loc)}:${map.column(e.loc)}: ${e.message}"
        }
}
