package xdcl.data.ast

import xdcl.text.Located

/**
 * Base type for every node of a `.xdcl` data document, the language defaults rules are
 * written in.
 */
sealed interface DataNode : Located
