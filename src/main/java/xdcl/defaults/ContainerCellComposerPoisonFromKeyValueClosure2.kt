/*
 * Adapts a ContainerCellComposer into a function value that hands each MapValueContribution to
 * mapValueContributionLiteral, returning its nullable String.
 */
package xdcl.defaults

import xdcl.eval.MapValueContribution

internal class ContainerCellComposerPoisonFromKeyValueClosure2(
    private val receiver: ContainerCellComposer,
) :
    Function1<MapValueContribution, String?> {
    override operator fun invoke(c: MapValueContribution): String? = receiver.mapValueContributionLiteral(c)
}
