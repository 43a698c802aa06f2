package example

import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope

/** The facade of `example.Service`, as the host would generate it. */
class Service(val name: String, val listener: String) : Facade {
    companion object {
        @JvmStatic
        fun from(node: ConfigurationNode, providers: ProviderFactory): Service {
            val listener = node.field("listener")
            val where = when (listener.resolvedBranch()) {
                "Tcp" -> "tcp port ${listener.field("port").asInt()}"
                else -> "socket ${listener.field("path").asString()}"
            }
            return Service(node.field("name").asString(), where)
        }
    }
}

/** Reacts to a configured service in a build whose context is its path. */
class DescribeService : Reaction<Service, String> {
    override fun on(self: Service, context: String, scope: ReactionScope) {
        println("reaction in $context: service '${self.name}' listens on ${self.listener}")
    }
}
