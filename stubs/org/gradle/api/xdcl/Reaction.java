// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

/** Reacts to a configured facade of type {@code T} in a context of type {@code C}. */
public interface Reaction<T, C> {
    void on(T self, C context, ReactionScope scope);
}
