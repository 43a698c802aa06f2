// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A resolved configuration value as the facades read it. */
public interface ConfigurationNode {
    ConfigurationNode field(String name);

    Optional<ConfigurationNode> findField(String name);

    int asInt();

    boolean asBool();

    String asString();

    double asFloat();

    <T> List<T> asList(NodeMapper<T> element);

    <K, V> Map<K, V> asMap(NodeMapper<K> keyFn, NodeMapper<V> valueFn);

    /** The name of the union branch the value resolved to. */
    String resolvedBranch();
}
