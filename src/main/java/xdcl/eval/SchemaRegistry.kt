package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

/** A schema document's name and text. */
data class NamedSchema(val documentName: String, val source: String)

/** A schema document that parsed. */
class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap) {
    companion object {
        /** The parsed document, or null when it does not parse. Thread-safe. */
        fun parse(schema: NamedSchema): ParsedNamedSchema? = TODO()
    }
}

/** The outcome of building a [SchemaRegistry]. */
sealed interface RegistryBuildResult {
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult

    /** [schemaSourceMaps] maps each document name to its source map. */
    data class Errors(val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : RegistryBuildResult
}

/** Every declaration of a set of schema documents, resolved. */
class SchemaRegistry private constructor() {

    fun resolveTemplate(rootName: String): ResolvedTemplate? = TODO()

    fun templatesWithSimpleName(name: String): List<ResolvedTemplate> = TODO()

    fun findExtensionsByRootName(rootName: String): List<ResolvedExtension> = TODO()

    fun extensionsWithSimpleName(name: String): List<ResolvedExtension> = TODO()

    fun traitsWithSimpleName(name: String): List<ResolvedTrait> = TODO()

    fun recordsWithSimpleName(name: String): List<ResolvedRecord> = TODO()

    /** Every name a rule may be headed by. */
    fun knownRuleHeadNames(): List<String> = TODO()

    /** The names of templates, extensions and records: a prefab's head. */
    fun knownConcreteRuleHeadNames(): List<String> = TODO()

    /** The trait names a compound head may name. */
    fun knownForTypeNames(): List<String> = TODO()

    /** Every scope carrying [trait]. */
    fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> = TODO()

    /** Why [ext] does not apply to [carrier]; null when it does. */
    fun extensionApplicabilityError(ext: ResolvedExtension, carrier: ExtensibleScope): String? = TODO()

    /** The only record branch of [union] that accepts [keys] best, if one does. */
    fun selectUniqueBestRecordBranch(union: ResolvedUnion, keys: Set<String>): ResolvedRecord? = TODO()

    fun recordBranchAcceptsKeys(keys: Set<String>, record: ResolvedRecord): Boolean = TODO()

    fun unknownPropertySuggestions(name: String, carrier: ResolvedType): List<String> = TODO()

    fun unknownPropertyMessage(name: String, carrier: ResolvedType): String = TODO()

    /** The assignment of [body]'s `defaultRules` list, if it has one. */
    fun defaultRuleProperty(body: NamedBlock): PropertyAssignment? = TODO()

    /** The assignment of [body]'s `prefabRules` map, if it has one. */
    fun prefabRuleProperty(body: NamedBlock): PropertyAssignment? = TODO()

    companion object {
        /** Parses and resolves [entries]; a parse error is reported as an error. */
        fun build(entries: List<NamedSchema>): RegistryBuildResult = TODO()

        fun buildFromParsed(parsed: List<ParsedNamedSchema>): RegistryBuildResult = TODO()
    }
}

/** Renders schema errors, each with its document, line and column. */
object EvalErrorFormatter {
    fun formatSchemaErrors(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): String = TODO()
}
