package xdcl.gradle.reaction

import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import xdcl.eval.QName

/**
 * The facade registry the reaction dispatcher holds: it maps a type to its generated facade class and projects
 * resolved nodes onto facades.
 */
public interface FacadeBinder {

    /**
     * The generated facade class for type `qname`, or `null` if the type has no facade.
     */
    public fun facadeClassFor(qname: QName): Class<out Facade>?

    /**
     * Project a resolved [node] onto its typed facade of class [facadeClass].
     */
    public fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade
}
