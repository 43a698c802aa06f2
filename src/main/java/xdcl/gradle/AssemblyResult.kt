package xdcl.gradle

import xdcl.eval.EvalError
import xdcl.eval.SchemaRegistry
import xdcl.text.SourceMap

/** Outcome of assembling the composed universe and plugin contributions into a [SchemaRegistry]. */
sealed interface AssemblyResult {
    /** Composition succeeded and produced [registry]. */
    data class Assembled(val registry: SchemaRegistry) : AssemblyResult

    /**
     * Composition produced errors. [errors] are the engine failures; [schemaSourceMaps]
     * maps each composed schema document name to its source map; [diagnostics] is the
     * rendered diagnostic text.
     */
    data class Failed(
        val errors: List<EvalError>,
        val schemaSourceMaps: Map<String, SourceMap>,
        val diagnostics: String,
    ) : AssemblyResult
}
