package xdcl.defaults

import xdcl.eval.MapValueContribution

internal class ContainerCellComposerScanLeafClosure5(
    private val receiver: ContainerCellComposer,
) :
    Function2<MapValueContribution, MapValueContribution, ContainerCellComposer.ConflictKind?> {
    override operator fun invoke(p0: MapValueContribution, p1: MapValueContribution): ContainerCellComposer.ConflictKind? =
        receiver.terminalConflictKind(p0, p1)
}
