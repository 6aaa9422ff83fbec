package dev.j_a.ide.lsp.api.semanticTokens

/** The protocol's standard semantic token types. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames() = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The protocol's standard semantic token modifiers. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames() = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

private fun constants(holder: Class<*>) = holder.fields.map { it.get(null) as String }
