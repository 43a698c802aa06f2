/*
 * Adapts a ContainerCellComposer into a two-argument Boolean function that delegates each
 * MapDescriptor pair to mapSeedPayloadsAgree.
 */
package xdcl.defaults

import xdcl.eval.MapDescriptor

internal class ContainerCellComposerResolveMapClosure2(private val receiver: ContainerCellComposer) :
    Function2<MapDescriptor, MapDescriptor, Boolean> {
    override operator fun invoke(a: MapDescriptor, b: MapDescriptor): Boolean =
        receiver.mapSeedPayloadsAgree(a, b)
}
