package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition

/** A bootstrap schema document added to the composed registry. */
internal data class BootstrapSchemaData(
    override val documentName: String,
    override val source: String,
) : UniverseComposition.BootstrapSchema
