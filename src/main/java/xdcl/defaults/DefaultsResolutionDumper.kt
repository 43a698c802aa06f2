package xdcl.defaults

import xdcl.eval.DefaultsCell
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonedCell
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedType
import xdcl.eval.UnionCell
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName

/**
 * Renders one [DefaultsCell]'s value WITHOUT its schema path prefix: `123 (policy)`,
 * `(branch tcp, policy)`, `(poisoned: grants vs policy — two values)`, and so on.
 * Composed container cells ([ListComposedCell] / [MapComposedCell]) are not
 * rendered here and fail with an error.
 */

object DefaultsResolutionDumper {
    /**
     * Returns one line with no trailing newline; a composed container cell throws instead of
     * producing output.
     */
    fun renderCellLine(cell: DefaultsCell, declaredType: ResolvedType?): String = buildString {
        appendCell(cell, declaredType)
        // Every arm ends its line with a newline; the caller gets the bare line.
    }.trimEnd('\n')

    private fun StringBuilder.appendCell(cell: DefaultsCell, declared: ResolvedType?) {
        when (cell) {
            is ResolvedDefault -> appendLine("${renderValue(cell.value)} (${cell.stratum})")

            // The cell's detail may already be parenthesized; strip that so the
            // poison line carries a single pair.
            is PoisonedCell -> appendLine(poisonLine(cell.contributors, cell.detail.removeSurrounding("(", ")")))

            is RecordPresenceCell -> appendLine("(present, ${cell.stratum})")

            is UnionCell -> {
                // A union cell holding a scalar renders like a resolved default, e.g. `123
                // (policy)`. Only a union cell without a scalar shows its branch type name.
                val scalar = cell.scalarValue
                if (scalar != null) {
                    appendLine("${renderValue(scalar)} (${cell.stratum})")
                } else {
                    appendLine("(branch ${renderTypeName(cell.branch)}, ${cell.stratum})")
                }
            }

            is ListComposedCell, is MapComposedCell -> error(
                "DefaultsResolutionDumper.renderCellLine never renders a composed container cell in production",
            )
        }
    }

    /**
     * Renders an [EffectiveValue]: a primitive yields [renderPrimitiveLiteral]'s
     * output for its value; any other variant (and a primitive that
     * [renderPrimitiveLiteral] returns null for) yields `"<compound>"`.
     */
    internal fun renderValue(value: EffectiveValue): String =
        when {
            // A primitive the literal renderer returns null for prints the same `<compound>`
            // marker as a non-primitive value, so the two cannot be told apart in the output.
            value is EffectivePrimitive -> renderPrimitiveLiteral(value.value) ?: "<compound>"
            else -> "<compound>"
        }

    /**
     * One poisoned cell line in the shape
     * `(poisoned: <A> vs <B> — <detail>)`.
     */
    internal fun poisonLine(contributors: List<PoisonContributor>, detail: String): String =
        "(poisoned: ${contributors.joinToString(" vs ") { it.label }} — $detail)"
}
