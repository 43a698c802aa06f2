package xdcl.schema.ast

import xdcl.text.Located

/**
 * Base type for every node in a parsed `.xdsl` file.
 */
sealed interface SchemaNode : Located
