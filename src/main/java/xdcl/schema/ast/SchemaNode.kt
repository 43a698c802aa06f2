package xdcl.schema.ast

import xdcl.text.Located

/**
 * Base type for every node in a parsed `.xdcl` file.
 */
sealed interface SchemaNode : Located
