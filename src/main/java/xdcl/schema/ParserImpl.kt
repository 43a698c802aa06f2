/*
 * Turns a source string and its token list into a SchemaFile syntax tree by recursive descent,
 * consuming tokens strictly left to right through the inherited cursor position. parseFile reads
 * an optional package line, then any imports, then top-level declarations. Each declaration is
 * dispatched on its leading keyword to its own parser, and those parsers share helpers for
 * qualified names, property lists, atom types and literals. Every node records start and end
 * source offsets taken from its first and last tokens, so error carets can point back into the
 * source. Errors abort through the cursor's fail helpers instead of being collected, and a depth
 * counter is the only other mutable state; it bounds nested list and map types.
 */
package xdcl.schema

import xdcl.schema.ast.BodyBlock
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ImportDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.PackageDecl
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.TokenCursor
import xdcl.text.TokenList

/**
 * Hand-rolled recursive-descent parser over a [TokenList]. The [TokenList] carries
 * parallel primitive arrays and each token's [TokenKind] ordinal already encodes its
 * variant, so there is no token object per token.
 */
internal class ParserImpl(source: String, tokens: TokenList) : TokenCursor(source, tokens) {
    /** Current nesting depth of list/map types. */
    private var depth = 0

    /** Parse a complete file. Fails on malformed input. */
    fun parseFile(): SchemaFile {
        // Optional package declaration
        val pkg = if (at(TokenKind.PACKAGE)) parsePackageDecl() else null

        // Imports
        val imports = ArrayList<ImportDecl>()
        // Imports are recognised only directly after the optional package line. canStartDecl does
        // not accept IMPORT, so an import that appears after the first declaration ends the
        // declaration loop and is reported by the end-of-input check below.
        while (at(TokenKind.IMPORT)) {
            imports.add(parseImportDecl())
        }

        // Top-level declarations
        val decls = ArrayList<TopLevelDecl>()
        // A doc comment counts as a declaration start because parseTopLevelDecl collects doc
        // comments first and attaches them to the declaration that follows. A doc comment followed
        // by anything other than a declaration keyword fails there.
        while (canStartDecl(peekKind())) decls.add(parseTopLevelDecl())

        // Any token left here is one that none of the loops above accepted, so the input was not
        // fully consumed.
        if (!at(TokenKind.EOF)) {
            // The wording depends on whether anything was parsed. If the first token is `}`,
            // nothing matched and the message asks for a top-level declaration; the same `}` after
            // a valid record asks for end of input.
            val expected = if (pkg != null || imports.isNotEmpty() || decls.isNotEmpty()) {
                "end of input"
            } else {
                "a top-level declaration"
            }
            failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $expected")
        }
        // The file node spans the whole source, from offset zero to the string length, so leading
        // and trailing whitespace around the tokens falls inside it.
        return SchemaFile(
            pkg = pkg,
            imports = imports,
            decls = decls,
            loc = 0,
            endLoc = source.length,
        )
    }

    // ── top-level declarations ─────────────────────────────────────────

    private fun parsePackageDecl(): PackageDecl {
        // The caller has already checked for the package keyword, so this advance only consumes
        // it. Its index gives the declaration start, and the end comes from the last segment of
        // the name.
        val packageTok = advance()
        val name = parseQualifiedName()
        return PackageDecl(
            name = name,
            loc = locOf(packageTok),
            endLoc = name.endLoc,
        )
    }

    /**
     * Has the same shape as parsePackageDecl: it consumes the keyword the caller checked, then
     * reads a dotted name whose end closes the node.
     */
    private fun parseImportDecl(): ImportDecl {
        val importTok = advance()
        val name = parseQualifiedName()
        return ImportDecl(
            name = name,
            loc = locOf(importTok),
            endLoc = name.endLoc,
        )
    }

    private fun parseTopLevelDecl(): TopLevelDecl {
        // Doc comments are consumed before the keyword is inspected, so the dispatch below looks
        // at the token that follows them.
        val docs = collectDocComments()
        return when (peekKind()) {
            TokenKind.TEMPLATE -> parseTemplateDecl(docs)
            TokenKind.RECORD -> parseRecordDecl(docs)
            TokenKind.TRAIT -> parseTraitDecl(docs)
            TokenKind.EXTENSION -> parseExtensionDecl(docs)
            TokenKind.TYPE -> parseTypeAliasDecl(docs)
            else ->
                failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected a top-level declaration")
        }
    }

    /**
     * Parses `template Name (with A & B)? { body }`. The braces must hold exactly one named body
     * block rather than a bare property list, which is the difference from a record.
     */
    private fun parseTemplateDecl(docs: List<DocComment>): TemplateDecl {
        val templateTok = advance()
        val name = expectIdentifier("expected template name")
        val traits = parseOptionalWithClause()

        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after template name")
        advance()
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        // The span starts at the keyword, so the leading doc comments passed in as docs lie
        // outside it.
        return TemplateDecl(
            docs = docs,
            name = name,
            traits = traits,
            root = body,
            loc = locOf(templateTok),
            endLoc = endOf(close),
        )
    }

    /**
     * Records take the same header as templates, but their braces hold properties directly, read
     * by the comma-tolerant parsePropertyList.
     */
    private fun parseRecordDecl(docs: List<DocComment>): RecordDecl {
        val recordTok = advance()
        val name = expectIdentifier("expected record name")
        val traits = parseOptionalWithClause()

        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after record name")
        advance()
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return RecordDecl(
            docs = docs,
            name = name,
            traits = traits,
            properties = properties,
            loc = locOf(recordTok),
            endLoc = endOf(close),
        )
    }

    private fun parseTraitDecl(docs: List<DocComment>): TraitDecl {
        val traitTok = advance()
        val name = expectIdentifier("expected trait name")

        val properties: List<PropertyDecl>
        val endLoc: Int
        // The trait body is optional. `trait T` alone yields no properties and ends at the name,
        // while `trait T { ... }` ends at the closing brace.
        if (at(TokenKind.LBRACE)) {
            advance()
            properties = parsePropertyList()
            if (!at(TokenKind.RBRACE)) failExpectingClose("}")
            val close = advance()
            endLoc = endOf(close)
        } else {
            properties = emptyList()
            endLoc = name.endLoc
        }

        return TraitDecl(
            docs = docs,
            name = name,
            properties = properties,
            loc = locOf(traitTok),
            endLoc = endLoc,
        )
    }

    /**
     * Parses `extension Name (with A & B)? for X & Y { body }`. The optional with clause and the
     * required target list both go through parseTraitList, and the braces hold a single named body
     * block, as in a template.
     */
    private fun parseExtensionDecl(docs: List<DocComment>): ExtensionDecl {
        val extensionTok = advance()
        val name = expectIdentifier("expected extension name")
        val traits = parseOptionalWithClause()

        if (!at(TokenKind.FOR)) failExpectedAfter("expected 'for' after extension name")
        advance()
        val targetTraits = parseTraitList()

        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after extension target")
        advance()
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return ExtensionDecl(
            docs = docs,
            name = name,
            traits = traits,
            targetTraits = targetTraits,
            root = body,
            loc = locOf(extensionTok),
            endLoc = endOf(close),
        )
    }

    /**
     * Returns an empty list when no `with` follows, so callers never receive null and treat an
     * absent clause the same as an empty one.
     */
    private fun parseOptionalWithClause(): List<TypeRef> = if (at(TokenKind.WITH)) {
        advance()
        parseTraitList()
    } else {
        emptyList()
    }

    /**
     * At least one reference is always required, and each further one must be preceded by `&`. For
     * example, `A & b.C` gives two references, and a trailing `&` fails inside parseQualifiedName.
     */
    private fun parseTraitList(): List<TypeRef> {
        val traits = ArrayList<TypeRef>()
        traits.add(parseTypeRef())
        while (at(TokenKind.AMP)) {
            advance()
            traits.add(parseTypeRef())
        }
        return traits
    }

    /**
     * Parses `type Name = rhs`. The alias ends where its right-hand side ends, which includes a
     * trailing pipe when there is one.
     */
    private fun parseTypeAliasDecl(docs: List<DocComment>): TypeAliasDecl {
        val typeTok = advance()
        val name = expectIdentifier("expected type alias name")

        if (!at(TokenKind.EQUALS)) failExpectedAfter("expected '=' after type alias name")
        advance()

        val ty = parseAliasRhs()
        return TypeAliasDecl(
            docs = docs,
            name = name,
            type = ty,
            loc = locOf(typeTok),
            endLoc = ty.endLoc,
        )
    }

    /** alias_rhs := atom_type ( "where" refinement )?
     *             | union_branch (PIPE (doc_comment)* union_branch)* PIPE? */
    private fun parseAliasRhs(): TypeExpr {
        // Checking here, before parsing, produces the alias-specific message instead of
        // parseAtomType's generic one. At end of input that message is placed just after the last
        // consumed token.
        if (!canStartBranch(peekKind())) failExpectedAfter("expected a type after '='")
        val first = parseUnionBranch()
        // Disambiguate: base+refinement (one branch, no `|`) vs union (two or
        // more branches). A doc-commented SINGLE branch is a union member
        // (enums), never a refinement base.
        if (!at(TokenKind.PIPE)) {
            // Single-branch form: base type, then optional refinement. A
            // refinement base must not carry a doc comment.
            if (first.docs.isEmpty() && atIdent("where")) return parseRefinement(first.type)
            // For example, `type Id = string` returns the bare primitive type with no wrapper
            // node.
            if (first.docs.isEmpty()) return first.type
            return UnionType(
                branches = listOf(first),
                loc = first.loc,
                endLoc = first.endLoc,
            )
        }
        val variants = ArrayList<UnionBranch>()
        variants.add(first)
        var endLoc = first.endLoc
        // Each pipe extends the union's end even when no branch follows it, so `type T = A | B |`
        // ends on the trailing pipe.
        while (at(TokenKind.PIPE)) {
            val pipeTok = advance()
            endLoc = endOf(pipeTok)
            // Breaking here instead of failing is what permits a trailing pipe. The lookahead
            // decides whether the tokens after `|` form another branch or start the next
            // declaration.
            if (!canStartBranchAfterDocs()) break
            val v = parseUnionBranch()
            variants.add(v)
            endLoc = v.endLoc
        }
        // This check runs after the loop, so `type T = A | B where it ...` gets a specific message
        // at `where` rather than a later unexpected-token error.
        if (atIdent("where")) {
            failTok(peek(), "refinement clauses (`where ...`) cannot follow a union type")
        }
        return UnionType(
            branches = variants,
            loc = first.loc,
            endLoc = endLoc,
        )
    }

    /**
     * `where` is an identifier, not a token kind, so the caller's atIdent check is what guarantees
     * that this advance consumes it. The predicate's start offset is the subject's, not the
     * `where` keyword's.
     */
    private fun parseRefinement(base: TypeExpr): RefinedType {
        val whereTok = advance()
        val (subject, subjectLoc) = when {
            atIdent("it") -> {
                val t = advance()
                PredicateSubject.Value to locOf(t)
            }
            atIdent("length") -> {
                val t = advance()
                PredicateSubject.Length to locOf(t)
            }
            else -> failExpectedAfter("expected 'it' or 'length' after 'where'")
        }

        // `matches` and `in` are recognised by identifier text, while comparisons are recognised
        // by token kind; for example, `where it >= 0` reaches the third arm.
        val pred: Predicate = when {
            atIdent("matches") -> parseMatchesPredicate(subjectLoc, subject)
            atIdent("in") -> parseInPredicate(subjectLoc, subject)
            isComparisonOp(peekKind()) -> parseComparisonPredicate(subjectLoc, subject)
            else -> failExpectedAfter("expected 'matches', 'in', or a comparison operator after subject")
        }
        return RefinedType(
            base = base,
            predicate = pred,
            whereLoc = locOf(whereTok),
            loc = base.loc,
            endLoc = pred.endLoc,
        )
    }

    /** pred := ... | "matches" string — subject must be `it`. */
    private fun parseMatchesPredicate(subjectLoc: Int, subject: PredicateSubject): MatchesPredicate {
        // Only the value subject may be matched against a pattern. `where length matches "x"`
        // fails with the caret on `matches`, before any token is consumed.
        if (subject != PredicateSubject.Value) {
            failTok(peek(), "'matches' requires 'it' as subject (got 'length')")
        }
        val matchesTok = advance() // `matches`
        if (!at(TokenKind.STRING_LIT)) {
            failExpectedAfter("expected a string literal after 'matches'")
        }
        val patTok = advance()
        // The pattern text comes from the token payload rather than from the source slice.
        val pattern = StringLiteral(payloadOf(patTok) as String, locOf(patTok), endOf(patTok))
        return MatchesPredicate(
            pattern = pattern,
            matchesLoc = locOf(matchesTok),
            loc = subjectLoc,
            endLoc = endOf(patTok),
        )
    }

    /**
     *  set := pred_start "in" "[" lit ("," lit)* ","? "]"
     *  rng := pred_start "in" lit ".." lit
     */
    private fun parseInPredicate(subjectLoc: Int, subject: PredicateSubject): Predicate {
        // Dispatch depends on the token after `in`: a `[` selects a value set, a literal selects a
        // range such as `1..5`, and anything else fails.
        val inTok = advance() // `in`

        // Set form
        if (at(TokenKind.LBRACKET)) {
            // set membership over a length is not supported — reject before consuming
            // the bracket so the carets land on the offending token
            if (subject == PredicateSubject.Length) {
                failTok(peek(), "set membership is not supported on 'length' (use a range like `1..5`)")
            }
            return parseSetMembership(subjectLoc, locOf(inTok))
        }

        // Range form
        if (canStartLiteralValue()) {
            return parseRangeMembership(subjectLoc, subject, locOf(inTok))
        }

        failExpectedAfter("expected '[' (set) or a literal (range bound) after 'in'")
    }

    /** set := pred_start "in" "[" lit ("," lit)* ","? "]" */
    private fun parseSetMembership(subjectLoc: Int, inLoc: Int): SetMembershipPredicate {
        val openBrackTok = advance()
        val values = ArrayList<LiteralValue>()
        // An immediate `]` skips the loop and leaves an empty list, which is rejected below.
        // Otherwise the first literal is required, and each comma may be followed by another
        // literal or by the closing bracket. So `[1, 2,]` yields two values, while `[, 1]` fails
        // inside parseLiteral.
        if (!at(TokenKind.RBRACKET)) {
            values.add(parseLiteral())
            while (at(TokenKind.COMMA)) {
                advance()
                if (at(TokenKind.RBRACKET)) break // permit trailing comma
                values.add(parseLiteral())
            }
        }
        if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
        val closeBrackTok = advance()

        // An empty set `in []` is valid grammar but admits no values, so it
        // is rejected as a parse error.
        if (values.isEmpty()) {
            // The error span runs from `[` to `]` inclusive and marks the whole empty set.
            fail(
                locOf(openBrackTok), endOf(closeBrackTok),
                "empty set is not allowed in 'it in [...]' — no values can satisfy the predicate",
            )
        }
        return SetMembershipPredicate(
            values = values,
            inLoc = inLoc,
            loc = subjectLoc,
            endLoc = endOf(closeBrackTok),
        )
    }

    /** rng := pred_start "in" lit ".." lit */
    private fun parseRangeMembership(
        subjectLoc: Int,
        subject: PredicateSubject,
        inLoc: Int,
    ): RangeMembershipPredicate {
        // Only the `lo..hi` shape is checked here. Bounds of any literal kind are accepted, and
        // their order and kind agreement are not compared.
        val lo = parseLiteral()
        if (!at(TokenKind.DOT_DOT)) failExpectedAfter("expected '..' after range lower bound")
        advance()

        // This explicit check gives a missing upper bound a range-specific message rather than
        // parseLiteral's generic one.
        if (!canStartLiteralValue()) {
            failExpectedAfter("expected a literal as range upper bound after '..'")
        }

        val hi = parseLiteral()
        return RangeMembershipPredicate(
            subject = subject,
            lo = lo,
            hi = hi,
            inLoc = inLoc,
            loc = subjectLoc,
            endLoc = hi.endLoc,
        )
    }

    /** cmp := pred_start ("==" | "!=" | "<" | "<=" | ">" | ">=") lit */
    private fun parseComparisonPredicate(subjectLoc: Int, subject: PredicateSubject): ComparisonPredicate {
        val opTok = advance()
        // This point is reached only after isComparisonOp matched, so the else arm never runs; it
        // is there to make the when expression exhaustive.
        val op = when (kindOf(opTok)) {
            TokenKind.EQ_EQ -> ComparisonOp.EQ
            TokenKind.NOT_EQ -> ComparisonOp.NEQ
            TokenKind.LT -> ComparisonOp.LT
            TokenKind.LE -> ComparisonOp.LE
            TokenKind.GT -> ComparisonOp.GT
            TokenKind.GE -> ComparisonOp.GE
            else -> error("unreachable — caller verified isComparisonOp")
        }

        if (!canStartLiteralValue()) failExpectedAfter("expected a literal after comparison operator")

        // The comparison ends at its literal, so `where length < 10` spans from `length` to `10`.
        val value = parseLiteral()
        return ComparisonPredicate(
            subject = subject,
            op = op,
            value = value,
            loc = subjectLoc,
            endLoc = value.endLoc,
        )
    }

    private fun isComparisonOp(kind: TokenKind): Boolean = when (kind) {
        TokenKind.EQ_EQ, TokenKind.NOT_EQ,
        TokenKind.LT, TokenKind.LE,
        TokenKind.GT, TokenKind.GE,
        -> true
        else -> false
    }

    /**
     * Mirrors the successful arms of parseLiteral. Callers use it to choose a branch, or to report
     * a message specific to their context before parseLiteral could report a generic one.
     */
    private fun canStartLiteralValue(): Boolean = when (peekKind()) {
        TokenKind.TRUE, TokenKind.FALSE, TokenKind.INT_LIT, TokenKind.FLOAT_LIT,
        TokenKind.STRING_LIT, TokenKind.SYMBOL_LIT,
        -> true
        else -> false
    }

    /**
     * Words such as `where`, `it`, `matches` and `in` arrive as IDENT tokens, so they are
     * recognised by comparing the identifier payload with the expected text.
     */
    private fun atIdent(name: String): Boolean {
        val t = peek()
        return kindOf(t) == TokenKind.IDENT && payloadOf(t) == name
    }

    // ── compound building blocks ───────────────────────────────────────

    /** union_branch := (doc_comment)* atom_type */
    private fun parseUnionBranch(): UnionBranch {
        val docs = collectDocComments()
        val ty = parseAtomType()
        // When docs are present, the branch starts at its first doc comment, so its span covers
        // its documentation.
        val loc = if (docs.isNotEmpty()) docs[0].loc else ty.loc
        return UnionBranch(
            docs = docs,
            type = ty,
            loc = loc,
            endLoc = ty.endLoc,
        )
    }

    /**
     * Used for the first branch after `=`, where any contextual keyword counts as a type name.
     * Later branches use the stricter canStartBranchAfterDocs.
     */
    private fun canStartBranch(kind: TokenKind): Boolean = kind == TokenKind.DOC_COMMENT || canStartBranchType(kind)

    private fun canStartBranchType(kind: TokenKind): Boolean = when (kind) {
        TokenKind.BOOL_KW, TokenKind.INT_KW, TokenKind.FLOAT_KW,
        TokenKind.STRING_KW, TokenKind.SYMBOL_KW, TokenKind.LBRACKET,
        -> true
        else -> opensTypeRef(kind)
    }

    /** True if this token can open a named type reference (`atom_type`'s
     *  `type_ref` arm): a plain identifier OR a contextual keyword used as a
     *  type name. Shared by `parseAtomType` and the branch predicates. */
    private fun opensTypeRef(kind: TokenKind): Boolean =
        kind == TokenKind.IDENT || isContextualKeyword(kind)

    /** True iff a (possibly doc-commented) union branch follows.
     *  Used after a `|`: unlike [canStartBranch], a contextual keyword
     *  followed by a name token is NOT a branch start — it opens the
     *  next declaration, leaving the `|` as a trailing one. */
    private fun canStartBranchAfterDocs(): Boolean {
        // Scans ahead without consuming anything. Doc comments are skipped only during the scan,
        // so parseUnionBranch can still collect them if a branch follows. After `|`, a contextual
        // keyword followed by a name token ends the union; the same keyword followed by anything
        // else is read as a type name.
        var i = pos
        while (kind(tokens, i) == TokenKind.DOC_COMMENT) i++
        val kindAfterDocs = kind(tokens, i)
        return if (isContextualKeyword(kindAfterDocs)) {
            // A keyword not followed by a name is used as a type name.
            !isNameToken(kind(tokens, i + 1))
        } else {
            canStartBranchType(kindAfterDocs)
        }
    }

    /** Collect consecutive doc_comment tokens. */
    private fun collectDocComments(): List<DocComment> {
        // The early return avoids allocating a list when no doc comment is present.
        if (!at(TokenKind.DOC_COMMENT)) return emptyList()
        val docs = ArrayList<DocComment>()
        while (at(TokenKind.DOC_COMMENT)) {
            val t = advance()
            docs.add(
                DocComment(
                    text = payloadOf(t) as String,
                    loc = locOf(t),
                    endLoc = endOf(t),
                ),
            )
        }
        return docs
    }

    /** type_ref := qualified_name */
    private fun parseTypeRef(): TypeRef {
        // A type reference is just a qualified name wrapped in a node with the same span.
        val name = parseQualifiedName()
        return TypeRef(name = name, loc = name.loc, endLoc = name.endLoc)
    }

    /** qualified_name := IDENT ("." IDENT)* */
    private fun parseQualifiedName(): QualifiedName {
        // Each segment goes through expectIdentifier, so segments may also be contextual keywords.
        // `a.b.c` gives three parts spanning from `a` to `c`, while `a.` fails after the dot.
        val first = expectIdentifier("expected identifier")
        val segments = ArrayList<Identifier>()
        segments.add(first)
        var lastEnd = first.endLoc
        while (at(TokenKind.DOT)) {
            advance()
            val seg = expectIdentifier("expected identifier after '.'")
            segments.add(seg)
            lastEnd = seg.endLoc
        }
        return QualifiedName(parts = segments, loc = first.loc, endLoc = lastEnd)
    }

    /** body_block := (IDENT | contextual keyword) "{" property* "}" */
    private fun parseBodyBlock(): BodyBlock {
        // The block name can be any identifier or contextual keyword, e.g. `root { ... }`. Its
        // braces are separate from those of the enclosing template or extension, so a template
        // body ends with two closing braces.
        val name = expectIdentifier("expected body block name")
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after body block name")
        advance()
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return BodyBlock(
            rootName = name,
            properties = properties,
            loc = name.loc,
            endLoc = endOf(close),
        )
    }

    /** Parse `property*` into a list. */
    private fun parsePropertyList(): List<PropertyDecl> {
        val properties = ArrayList<PropertyDecl>()
        // Commas are skipped before the first property and after each one, so `{ a: int, b:
        // string, }`, `{ a: int b: string }` and `{ , }` are all accepted.
        skipCommas()
        while (canStartProperty()) {
            properties.add(parsePropertyDecl())
            skipCommas()
        }
        return properties
    }

    /** Commas are optional property separators. */
    private fun skipCommas() {
        while (at(TokenKind.COMMA)) advance()
    }

    /** Whether the cursor sits at the start of the next property. */
    private fun canStartProperty(): Boolean {
        val kindNow = peekKind()
        return when (kindNow) {
            TokenKind.IDENT, TokenKind.DOC_COMMENT -> true
            // Contextual keyword opening a property: only when the field is
            // written `name:` (a value-position keyword followed by `:` is a
            // field name, not the value of a previous field).
            else -> isContextualKeyword(kindNow) && kind(tokens, pos + 1) == TokenKind.COLON
        }
    }

    /** property := (doc_comment)* IDENT ":" type_expr "?"? ("=" lit)? */
    private fun parsePropertyDecl(): PropertyDecl {
        val docs = collectDocComments()
        if (docs.isNotEmpty()) skipCommas()

        val name = expectIdentifier("expected property name")
        if (!at(TokenKind.COLON)) failExpectedAfter("expected ':' after property name '${name.name}'")
        advance()

        val ty = parseTypeExpr()
        var endLoc = ty.endLoc

        // A `?` marks the property optional, extends its span, and must come before any default.
        val optional = at(TokenKind.QUESTION)
        if (optional) {
            val q = advance()
            endLoc = endOf(q)
        }

        // A default cannot follow the optional marker: `x: int? = 3` fails at `=`, while `x: int =
        // 3` stores 3 and ends the property at that literal.
        val defaultValue: LiteralValue? = if (at(TokenKind.EQUALS)) {
            if (optional) {
                failTok(peek(), "optional property '${name.name}' cannot have a default value")
            }
            advance()
            val lit = parseLiteral()
            endLoc = lit.endLoc
            lit
        } else {
            null
        }

        return PropertyDecl(
            docs = docs,
            name = name,
            type = ty,
            optional = optional,
            default = defaultValue,
            loc = name.loc,
            endLoc = endLoc,
        )
    }

    // ── type expressions ───────────────────────────────────────────────

    /** Parse a single atom type. Union types are declared via `type` aliases. */
    private fun parseTypeExpr(): TypeExpr {
        // The `|` check gives `x: A | B` a precise message. Without it, parsePropertyList would
        // stop at `|` and the enclosing block would report a missing `}`.
        val ty = parseAtomType()
        if (at(TokenKind.PIPE)) {
            failTok(peek(), "unexpected '|'; union types must be declared via 'type' alias")
        }
        return ty
    }

    /** atom_type := BOOL | INT | FLOAT | STRING | SYMBOL
     *             | qualified_name
     *             | "[" type_expr "]"               → list
     *             | "[" type_expr ":" type_expr "]" → map */
    private fun parseAtomType(): TypeExpr {
        val t = peek()
        val k = kindOf(t)
        // Each type keyword maps to one primitive kind and consumes only its own token, `[` opens
        // a list or map, and anything else must start a named reference.
        when (k) {
            TokenKind.BOOL_KW -> {
                advance()
                return PrimitiveType(PrimitiveKind.Bool, loc = locOf(t), endLoc = endOf(t))
            }
            TokenKind.INT_KW -> {
                advance()
                return PrimitiveType(PrimitiveKind.Int, loc = locOf(t), endLoc = endOf(t))
            }
            TokenKind.FLOAT_KW -> {
                advance()
                return PrimitiveType(PrimitiveKind.Float, loc = locOf(t), endLoc = endOf(t))
            }
            TokenKind.STRING_KW -> {
                advance()
                return PrimitiveType(PrimitiveKind.String, loc = locOf(t), endLoc = endOf(t))
            }
            TokenKind.SYMBOL_KW -> {
                advance()
                return PrimitiveType(PrimitiveKind.Symbol, loc = locOf(t), endLoc = endOf(t))
            }
            TokenKind.LBRACKET -> return parseListOrMapType()
            else -> {
                // A named type reference (`atom_type`'s type_ref arm): a plain
                // identifier OR a contextual keyword used as a type name.
                if (opensTypeRef(k)) return parseTypeRef()
                failTok(t, "expected a type, got '${tokenDisplay(t)}'")
            }
        }
    }

    /** `[T]` (list) or `[K : V]` (map). Recurses into [parseTypeExpr]. */
    private fun parseListOrMapType(): TypeExpr {
        // The bracket is consumed before the depth check, so a too-deep error points at this
        // bracket's token.
        val openBrackTok = advance()
        return nested(openBrackTok) {
            // `[]` is rejected here, with the caret on `]`.
            if (at(TokenKind.RBRACKET)) failTok(peek(), "expected a type before ']'")

            val firstTy = parseTypeExpr()

            // A colon after the first type distinguishes a map `[string: int]` from a list
            // `[string]`. Keys, values and elements all go through parseTypeExpr, so `[A | B]`
            // fails too.
            if (at(TokenKind.COLON)) {
                advance()
                val valueTy = parseTypeExpr()
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val closeMap = advance()
                MapType(
                    key = firstTy,
                    value = valueTy,
                    loc = locOf(openBrackTok),
                    endLoc = endOf(closeMap),
                )
            } else {
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val closeList = advance()
                ListType(
                    element = firstTy,
                    loc = locOf(openBrackTok),
                    endLoc = endOf(closeList),
                )
            }
        }
    }

    // ── literals ──────────────────────────────────────────────────────

    /** lit := NUMBER | BOOL | STRING | symbol_literal */
    private fun parseLiteral(): LiteralValue {
        val t = peek()
        when (kindOf(t)) {
            TokenKind.TRUE -> { advance(); return BoolLiteral(true, locOf(t), endOf(t)) }
            TokenKind.FALSE -> { advance(); return BoolLiteral(false, locOf(t), endOf(t)) }
            TokenKind.INT_LIT -> {
                advance()
                // The casts rely on the pairing of token kind and payload type: integer literals
                // carry a Long payload, and float literals carry a Double.
                return IntLiteral(payloadOf(t) as Long, locOf(t), endOf(t))
            }
            TokenKind.FLOAT_LIT -> {
                advance()
                return FloatLiteral(payloadOf(t) as Double, locOf(t), endOf(t))
            }
            TokenKind.STRING_LIT -> {
                advance()
                return StringLiteral(payloadOf(t) as String, locOf(t), endOf(t))
            }
            TokenKind.SYMBOL_LIT -> {
                advance()
                return SymbolLiteral(payloadOf(t) as String, locOf(t), endOf(t))
            }
            // A colon in literal position is reported as a symbol literal that is missing its
            // name.
            TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
            // An invalid token carries its own error text as its payload, and that text is
            // reported unchanged.
            TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
            else -> failTok(t, "expected a literal, got '${tokenDisplay(t)}'")
        }
    }

    // ── nesting depth ──────────────────────────────────────────────────

    /** Runs [body] one nesting level deeper, failing at [open] once the
     *  depth exceeds [MAX_NESTING_DEPTH]. */
    private inline fun <T> nested(open: Int, body: () -> T): T {
        // The counter rises before the check, so with a limit of 512 the 512th nested bracket
        // still parses and the 513th fails at its own `[`. The finally block restores the depth
        // when body returns or throws, which keeps sibling types, such as a map's key and value,
        // at the same level.
        depth++
        if (depth > MAX_NESTING_DEPTH) failTok(open, "nesting too deep")
        try {
            return body()
        } finally {
            depth--
        }
    }

    // ── token cursor helpers ───────────────────────────────────────────

    private fun kind(tokens: TokenList, i: Int): TokenKind = tokens.kind(i)

    private fun peekKind(): TokenKind = kind(tokens, pos)

    /**
     * Compares the raw ordinal stored in the token list with the expected kind's ordinal, without
     * converting it to a TokenKind first.
     */
    private fun at(kind: TokenKind): Boolean = tokens.kindOrdinal(pos) == kind.ordinal

    private fun kindOf(i: Int): TokenKind = kind(tokens, i)

    private fun failExpectedAfter(message: String): Nothing {
        // At end of input there is no token to underline. A zero-width span is placed at the end
        // of the last consumed token, so the caret sits next to the incomplete construct.
        if (at(TokenKind.EOF)) {
            val loc = previousEnd()
            fail(loc, loc, message)
        }
        failTok(peek(), message)
    }

    private fun failExpectingClose(closer: String): Nothing {
        val t = peek()
        // Unlike failExpectedAfter, an unclosed construct at end of input is reported with a
        // zero-width span at the end-of-input token itself.
        if (kindOf(t) == TokenKind.EOF) {
            fail(locOf(t), locOf(t), "unexpected end of input; expected '$closer'")
        }
        failTok(t, "expected '$closer'")
    }

    /** Accept an identifier or any contextual keyword (keywords are
     * valid identifiers once the parser has seen that position is a
     * name slot). Rejects reserved keywords, which are never valid
     * identifiers. */
    private fun expectIdentifier(message: String): Identifier {
        val t = peek()
        val k = kindOf(t)
        // A plain identifier takes its name from the token payload.
        if (k == TokenKind.IDENT) {
            advance()
            return Identifier(payloadOf(t) as String, loc = locOf(t), endLoc = endOf(t))
        }
        if (isContextualKeyword(k)) {
            advance()
            // Contextual keywords span exactly the identifier text, so the
            // slice is the name.
            return Identifier(tokenText(t), loc = locOf(t), endLoc = endOf(t))
        }
        // A reserved keyword gets a dedicated message that names the word; any other token falls
        // back to the caller's message.
        if (isReservedKeyword(k)) {
            failTok(t, "'${tokenText(t)}' is a reserved keyword")
        }
        failTok(t, message)
    }

    /** Render a token for an "unexpected" message (end of input for EOF). */
    private fun tokenDisplay(i: Int): String {
        val k = kindOf(i)
        // Display text for an end-of-input token is the phrase "end of input"; any other token is
        // shown as its source text.
        return if (k == TokenKind.EOF) "end of input" else tokenText(i)
    }

    /**
     * Doc comments are accepted here because they lead a declaration, as parseTopLevelDecl
     * expects.
     */
    private fun canStartDecl(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TEMPLATE,
        TokenKind.RECORD,
        TokenKind.TRAIT,
        TokenKind.EXTENSION,
        TokenKind.TYPE,
        TokenKind.DOC_COMMENT,
        -> true
        else -> false
    }

    /**
     * The limit bounds the recursion between parseListOrMapType and parseTypeExpr, so very deeply
     * nested brackets fail with a message instead of recursing without bound.
     */
    private companion object {
        /** Maximum nesting depth for list/map types. */
        const val MAX_NESTING_DEPTH: Int = 512
    }
}
