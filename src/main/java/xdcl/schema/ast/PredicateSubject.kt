/*
 * Enum with two entries, Value and Length, that names the possible predicate subjects.
 */
package xdcl.schema.ast

public enum class PredicateSubject {
    Value,
    Length,
}
