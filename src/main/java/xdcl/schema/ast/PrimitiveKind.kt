/*
 * Enum with five entries that lists the kinds a PrimitiveType can hold in its kind field.
 */
package xdcl.schema.ast

public enum class PrimitiveKind {
    Bool,
    Int,
    Float,
    String,
    Symbol,
}
