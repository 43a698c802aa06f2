package xdcl.data.ast

/** A value on the right of a property assignment, in a list or in a map. */
sealed interface DataValue : DataNode
