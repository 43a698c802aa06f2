// Stand-in for the host's XDCL API (a Gradle with XDCL support), which no registry serves:
// only the members that XDCL calls.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The defaults (and prefabs) a plugin contributes, carried on its plugin class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDefaults {
    String pluginId();

    String defaults();

    String[] dependsOn() default {};

    String prefabs() default "";
}
