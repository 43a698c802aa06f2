package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.classpath.ClasspathSchemaLoader
import xdcl.eval.EvalErrorFormatter
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry

/**
 * Assembles a [xdcl.eval.SchemaRegistry] from a [UniverseComposition] by
 * taking the bootstrap schemas, appending the schemas loaded from every
 * classpath schema root, and building the registry from the result.
 */
object SettingsRegistryAssembler {

    /**
     * Builds the registry from the bootstrap schemas followed by the classpath
     * schemas. Returns an [AssemblyResult.Failed] result carrying the formatted
     * diagnostic when the build reports errors.
     */
    fun assemble(composition: UniverseComposition): AssemblyResult {
        // 1. Bootstrap schemas first.
        var entries = composition.bootstrapSchemas.map { NamedSchema(it.documentName, it.source) }

        // 2. Schemas loaded from the classpath roots.
        entries += ClasspathSchemaLoader.loadDirectories(
            composition.classpathRoots.map { it.toSchemaRoot() },
        )

        // 3. Parse in parallel, then build the registry.
        return when (val result = buildParallel(entries)) {
            is RegistryBuildResult.Built -> AssemblyResult.Assembled(result.registry)
            is RegistryBuildResult.Errors -> AssemblyResult.Failed(
                result.errors,
                result.schemaSourceMaps,
                EvalErrorFormatter.formatSchemaErrors(result.errors, result.schemaSourceMaps),
            )
        }
    }

    /**
     * Parallelizes the `parse` step across a [java.util.stream.Stream] of the
     * input entries, then builds the registry from the parsed schemas via
     * [xdcl.eval.SchemaRegistry.buildFromParsed]. When any parse fails, falls
     * back to [xdcl.eval.SchemaRegistry.build] so an `Errors` result is produced.
     */
    private fun buildParallel(entries: List<NamedSchema>): RegistryBuildResult {
        // toArray keeps the list's encounter order even on a parallel stream, so parsed schemas
        // stay in input order with the bootstrap schemas first. filterIsInstance drops every parse
        // result that is not a ParsedNamedSchema.
        val collected = entries.parallelStream()
            .map { ParsedNamedSchema.parse(it) }
            .toArray()
            .filterIsInstance<ParsedNamedSchema>()
        // A shorter array means at least one entry did not parse. Every entry is then parsed again
        // on this path, so a failing build pays for parsing twice.
        if (collected.size != entries.size) {
            // At least one parse failed; fall back to the single-threaded path
            // so the errors are reported.
            return SchemaRegistry.build(entries)
        }
        // Reached only when every entry parsed, so collected matches entries one to one and in the
        // same order.
        return SchemaRegistry.buildFromParsed(collected)
    }
}
