// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

/** Marker for a generated typed view of a configuration node; each has a static {@code from(ConfigurationNode, ProviderFactory)}. */
public interface Facade {
}
