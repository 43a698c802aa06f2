// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

/** Maps one configuration node to a value. */
@FunctionalInterface
public interface NodeMapper<T> {
    T map(ConfigurationNode node);
}
