package xdcl.defaults

import xdcl.eval.MapDescriptor

internal class ContainerCellComposerResolveMapClosure2(private val receiver: ContainerCellComposer) :
    Function2<MapDescriptor, MapDescriptor, Boolean> {
    override operator fun invoke(p0: MapDescriptor, p1: MapDescriptor): Boolean =
        receiver.mapSeedPayloadsAgree(p0, p1)
}
