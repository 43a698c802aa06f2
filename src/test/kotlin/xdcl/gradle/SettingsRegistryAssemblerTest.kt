/*
 * Tests settings-registry assembly from schema roots written to disk under META-INF/xdcl and
 * composed with the bootstrap. The tests cover cross-root resolution, the lookup of rule
 * properties in a settings block, and the positioned diagnostics for parse and resolution
 * failures.
 */
package xdcl.gradle

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import xdcl.classpath.SchemaRoot
import xdcl.data.ast.Identifier
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.ResolvedRefined

class SettingsRegistryAssemblerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes the file to dir/name/META-INF/xdcl/path, creating its parents. The name is also the
     * root's label, which prefixes diagnostics as "a!META-INF/…".
     */
    private fun root(name: String, path: String, text: String): SchemaRoot {
        dir.resolve("$name/META-INF/xdcl/$path").apply { parentFile.mkdirs() }.writeText(text)
        return SchemaRoot(dir.resolve(name), name)
    }

    private fun assemble(vararg roots: SchemaRoot) = SettingsRegistryAssembler.assemble(UniverseComposer.compose(schemaRoots = roots.toList()))

    /**
     * All positions are zero because the checks compare object identity, not locations.
     */
    private fun assignment(name: String) = PropertyAssignment(Identifier(name, 0, 0), ListValue(emptyList(), 0, 0), 0, 0)

    @Test
    fun `assembles the bootstrap and both roots into one registry`() {
        val a = root("a", "lib/types.xdsl", "package lib\ntrait Named { name: String }\ntype Port = Int where it > 0\n")
        val b = root("b", "app.xdsl", "package app\nimport lib\nrecord Server with Named { port: Port }\n")
        val registry = (assemble(a, b) as AssemblyResult.Assembled).registry
        val server = registry.recordsWithSimpleName("Server").single()
        assertEquals(listOf("port", "name"), server.properties.map { it.name })
        // Port is declared in root a and used from root b through import lib, and it keeps its
        // qualified name lib.Port.
        assertEquals("lib.Port", (server.properties[0].type as ResolvedRefined).qname.toString())
        assertEquals(listOf(server), registry.scopesWithTrait(registry.traitsWithSimpleName("Named").single()))

        val rules = assignment("defaultRules")
        val prefabs = PropertyAssignment(Identifier("prefabRules", 0, 0), MapValue(emptyList(), 0, 0), 0, 0)
        // The other property comes first, so the lookups must match by property name, not by
        // position.
        val settings = NamedBlock(listOf(Identifier("settings", 0, 0)), listOf(assignment("other"), prefabs, rules), null, 0, 0)
        assertSame(rules, registry.defaultRuleProperty(settings))
        assertSame(prefabs, registry.prefabRuleProperty(settings))
        // The same properties under the head Server instead of settings give no default rule
        // property.
        assertNull(registry.defaultRuleProperty(settings.copy(head = listOf(Identifier("Server", 0, 0)))))
    }

    @Test
    fun `a parse error or an unresolved type fails with document, line and column`() {
        val broken = assemble(root("a", "bad.xdsl", "record Broken {\n  x Int\n}\n"))
        assertEquals("a!META-INF/xdcl/bad.xdsl:2:5: expected ':' after property name 'x'", (broken as AssemblyResult.Failed).diagnostics)
        val unresolved = assemble(root("b", "x.xdsl", "record R {\n  x: Missing\n}\n"))
        // In "  x: Missing", the unknown name starts at column 6.
        assertEquals("b!META-INF/xdcl/x.xdsl:2:6: unknown type 'Missing'", (unresolved as AssemblyResult.Failed).diagnostics)
    }
}
