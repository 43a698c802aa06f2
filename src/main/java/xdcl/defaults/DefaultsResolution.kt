package xdcl.defaults

import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver

/** Composed defaults-only result: environment + resolver + prefab table + composition order. */
class DefaultsResolution(
    val environment: DefaultsEnvironment,
    val ruleResolver: DefaultsRuleResolver,
    val prefabs: PrefabTable = PrefabTable.EMPTY,
    internal val strata: Strata = Strata.single(StratumId("single")),
    internal val authority: AuthorityOrder = AuthorityOrder.NONE,
)
