// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

import java.util.List;
import java.util.Optional;

/** The records enclosing the one being reacted to, as facades. */
public interface ReactionScope {
    /** The nearest enclosing facade assignable to {@code facadeType}. */
    <A> Optional<A> ancestor(Class<A> facadeType);

    /** Every enclosing facade, nearest first. */
    List<Object> ancestors();
}
