/*
 * Turns a ContainerCellComposer into a two-argument function over MapValueContribution pairs that
 * returns whatever ConflictKind, or null, terminalConflictKind gives.
 */
package xdcl.defaults

import xdcl.eval.MapValueContribution

internal class ContainerCellComposerScanLeafClosure5(
    private val receiver: ContainerCellComposer,
) :
    Function2<MapValueContribution, MapValueContribution, ContainerCellComposer.ConflictKind?> {
    /**
     * The argument order a, b is kept when calling terminalConflictKind.
     */
    override operator fun invoke(a: MapValueContribution, b: MapValueContribution): ContainerCellComposer.ConflictKind? =
        receiver.terminalConflictKind(a, b)
}
