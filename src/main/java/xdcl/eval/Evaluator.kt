package xdcl.eval

import xdcl.data.ast.DataValue

/** Entry point of data evaluation. */
object Evaluator {
    /** A new evaluator of values against [registry]'s types, with its own error list. */
    fun bodyEvaluator(registry: SchemaRegistry, prefabResolver: PrefabResolver): BodyEvaluator =
        BodyEvaluator(registry, prefabResolver)
}

/** Checks data values against resolved types, collecting [EvalError]s. */
class BodyEvaluator internal constructor(
    private val registry: SchemaRegistry,
    private val prefabResolver: PrefabResolver,
) {
    private val errors = ArrayList<EvalError>()

    /** The errors collected so far; the list starts over. */
    fun takeErrors(): List<EvalError> = errors.toList().also { errors.clear() }

    /** [value] checked against [type]; null, with an error, when it does not fit. */
    fun evaluateStandalone(value: DataValue, type: ResolvedType): EffectiveValue? = TODO()

    /** The list operations of [value]: a list literal is a plain seed, a block carries operations. */
    fun extractListDescriptor(value: DataValue, type: ResolvedList): ListDescriptor? = TODO()

    /** The map operations of [value]: a map literal is a plain seed, a block carries operations. */
    fun extractMapDescriptor(value: DataValue, type: ResolvedMap): MapDescriptor? = TODO()
}
