/*
 * Turns a set of parsed schema documents into resolved traits, records, templates and extensions,
 * and collects every problem found as an error instead of stopping. resolve works in phases that
 * depend on each other: it registers all declarations by qualified name, then validates each
 * document's imports, then creates every trait and every other declaration object. It fills their
 * properties only after all of those objects exist. Name lookup goes through the declaration map
 * and each document's scope. Type aliases are resolved lazily and memoized, and an in-progress set
 * catches cycles between aliases.
 */
package xdcl.eval

import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts
import xdcl.text.Located

/**
 * Resolves every declaration of [documents]: declaration objects are created first and their
 * properties filled afterwards, so types may refer to themselves through records. Problems are
 * collected in [errors].
 */
internal class RegistryResolver(private val documents: List<ParsedNamedSchema>) {
    val errors = ArrayList<EvalError>()
    val traits = ArrayList<ResolvedTrait>()
    val records = ArrayList<ResolvedRecord>()
    val templates = ArrayList<ResolvedTemplate>()
    val extensions = ArrayList<ResolvedExtension>()

    /** A declaration with its qualified name and its document. */
    private class Declared(val qname: QName, val decl: TopLevelDecl, val document: ParsedNamedSchema)

    /** A document's name, package and valid imports. */
    private class DocumentScope(val documentName: String, val packageParts: List<String>, val imports: List<QName>)

    /**
     * Keyed by package parts plus simple name. It keeps insertion order, so objects are created
     * and errors are reported in document order.
     */
    private val declared = LinkedHashMap<QName, Declared>()
    private val scopes = HashMap<ParsedNamedSchema, DocumentScope>()
    private val traitsByQName = HashMap<QName, ResolvedTrait>()
    private val recordsByQName = HashMap<QName, ResolvedRecord>()
    /**
     * Caches null results too, so an alias that failed to resolve is not tried again and does not
     * report its errors twice.
     */
    private val aliasTypes = HashMap<QName, ResolvedType?>()
    private val aliasesInProgress = HashSet<QName>()

    /**
     * This index is built lazily on first lookup, which runs only after the first loop of resolve
     * has filled declared. A group holding more than one declaration makes a bare simple name
     * ambiguous.
     */
    private val bySimpleName by lazy { declared.values.groupBy { it.qname.last } }

    private val Declared.scope: DocumentScope get() = scopes.getValue(document)

    fun resolve() {
        for (document in documents) for (decl in document.file.decls) {
            val qname = QName(document.file.packageParts + decl.name.name)
            // The first declaration of a name wins, and later duplicates are only reported.
            if (qname in declared) report(document.documentName, decl.name, "'$qname' is declared twice")
            else declared[qname] = Declared(qname, decl, document)
        }
        // An import may name a package rather than a declaration. A document with an empty package
        // contributes no package name.
        val packages = documents.map { QName(it.file.packageParts) }.filter { it.parts.isNotEmpty() }.toSet()
        for (document in documents) {
            val imports = document.file.imports.mapNotNull { import ->
                val qname = QName(import.name.parts.map { it.name })
                // Invalid imports are dropped from the scope after being reported, so lookup never
                // consults them.
                if (qname in declared || qname in packages) qname
                else null.also { report(document.documentName, import.name, "import '$qname' names no declaration or package") }
            }
            scopes[document] = DocumentScope(document.documentName, document.file.packageParts, imports)
        }
        // Declarations first, then their properties: traits' before those of the scopes carrying them.
        val fills = ArrayList<() -> Unit>()
        // All traits must exist before the next loop, because resolveTraits runs immediately when
        // a record, template or extension is created and looks traits up only in traitsByQName.
        for (d in declared.values) (d.decl as? TraitDecl)?.let { decl ->
            val trait = ResolvedTrait(d.qname).also { traits += it; traitsByQName[d.qname] = it }
            fills += { trait.properties = resolveProperties(decl.properties, d.scope) }
        }
        for (d in declared.values) when (val decl = d.decl) {
            is RecordDecl -> {
                val record = ResolvedRecord(d.qname, resolveTraits(decl.traits, d.scope))
                    .also { records += it; recordsByQName[d.qname] = it }
                fills += {
                    record.properties = resolveProperties(decl.properties, d.scope) + record.traits.flatMap { it.properties }
                }
            }
            is TemplateDecl -> {
                val template = ResolvedTemplate(d.qname, resolveTraits(decl.traits, d.scope), decl.root.rootName.name)
                    .also { templates += it }
                fills += { template.rootProperties = resolveProperties(decl.root.properties, d.scope) }
            }
            is ExtensionDecl -> {
                val carried = resolveTraits(decl.traits, d.scope)
                val extension = ResolvedExtension(d.qname, carried, resolveTraits(decl.targetTraits, d.scope), decl.root.rootName.name)
                    .also { extensions += it }
                fills += { extension.rootProperties = resolveProperties(decl.root.properties, d.scope) }
            }
            is TypeAliasDecl -> fills += { resolveAlias(d) }
            is TraitDecl -> {}
        }
        // Every record exists by now, so a record named inside a property type always has an entry
        // in recordsByQName.
        fills.forEach { it() }
    }

    private fun resolveProperties(properties: List<PropertyDecl>, scope: DocumentScope): List<ResolvedProperty> =
        properties.mapNotNull { p ->
            resolveType(p.type, scope)?.let { ResolvedProperty(p.name.name, it) }
        }

    private fun resolveTraits(refs: List<TypeRef>, scope: DocumentScope): List<ResolvedTrait> = refs.mapNotNull { ref ->
        val d = lookup(ref.name, scope) ?: return@mapNotNull null
        traitsByQName[d.qname]
            ?: null.also { report(scope.documentName, ref.name, "${kindOf(d.decl)} '${d.qname}' is not a trait") }
    }

    /**
     * An alias may be resolved from its own fill or earlier through a reference to it. Either way
     * the memo returns the same result.
     */
    private fun resolveAlias(d: Declared): ResolvedType? {
        if (d.qname in aliasTypes) return aliasTypes[d.qname]
        aliasesInProgress += d.qname
        val type = when (val t = (d.decl as TypeAliasDecl).type) {
            is UnionType -> t.branches.map { resolveType(it.type, d.scope) }
                .let { branches -> if (null in branches) null else ResolvedUnion(d.qname, branches.filterNotNull()) }
            is RefinedType -> resolveType(t.base, d.scope)?.let { ResolvedRefined(d.qname, it, t.predicate) }
            else -> resolveType(t, d.scope)
        }
        aliasesInProgress -= d.qname
        aliasTypes[d.qname] = type
        return type
    }

    private fun resolveType(type: TypeExpr, scope: DocumentScope): ResolvedType? = when (type) {
        is PrimitiveType -> ResolvedPrimitive(type.kind)
        is ListType -> resolveType(type.element, scope)?.let { ResolvedList(it) }
        is MapType -> resolveType(type.key, scope)?.let { key -> resolveType(type.value, scope)?.let { ResolvedMap(key, it) } }
        is TypeRef -> lookup(type.name, scope)?.let { d ->
            when {
                d.decl is RecordDecl -> recordsByQName.getValue(d.qname)
                d.decl !is TypeAliasDecl ->
                    null.also { report(scope.documentName, type.name, "${kindOf(d.decl)} '${d.qname}' is not a value type") }
                // This catches cycles of any length. If A = [B] and B = [A], resolving A starts B,
                // and B's reference to A lands here with A still in progress, so B resolves to
                // null and A then does too.
                d.qname in aliasesInProgress ->
                    null.also { report(scope.documentName, type.name, "type alias '${d.qname}' refers to itself") }
                else -> resolveAlias(d)
            }
        }
        // A union or a refinement stands only at the top of an alias.
        is UnionType, is RefinedType -> null
    }

    /**
     * The declaration [name] refers to: in the document's package, as an imported declaration, in an
     * imported package, as a full name, and failing those, a simple name declared once in all documents.
     */
    private fun lookup(name: QualifiedName, scope: DocumentScope): Declared? {
        val parts = name.parts.map { it.name }
        // Lookup order for X from package p.q: p.q.X, then an import that names X itself, then X
        // under every imported package, then X as a full name, then the only declaration named X
        // anywhere.
        declared[QName(scope.packageParts + parts)]?.let { return it }
        scope.imports.firstNotNullOfOrNull { import -> declared[import]?.takeIf { parts == listOf(import.last) } }
            ?.let { return it }
        // Several imported packages declaring the same name make this step ambiguous; the later
        // steps run only when it finds nothing.
        val candidates = scope.imports.mapNotNull { declared[QName(it.parts + parts)] }.distinct()
            .ifEmpty { listOfNotNull(declared[QName(parts)]) }
            .ifEmpty { if (parts.size == 1) bySimpleName[parts[0]].orEmpty() else emptyList() }
        return when (candidates.size) {
            0 -> null.also { report(scope.documentName, name, "unknown type '${parts.joinToString(".")}'") }
            1 -> candidates[0]
            else -> null.also {
                val names = candidates.joinToString(", ") { "'${it.qname}'" }
                report(scope.documentName, name, "ambiguous type '${parts.joinToString(".")}': $names")
            }
        }
    }

    private fun kindOf(decl: TopLevelDecl): String = when (decl) {
        is TraitDecl -> "trait"
        is RecordDecl -> "record"
        is TemplateDecl -> "template"
        is ExtensionDecl -> "extension"
        is TypeAliasDecl -> "type"
    }

    /**
     * The error spans from the start to the end location of the offending name or reference.
     */
    private fun report(documentName: String, at: Located, message: String) {
        errors += EvalError(at.loc, documentName, message, at.endLoc)
    }
}
