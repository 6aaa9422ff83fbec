/*
 * Declares two listener contracts on the IDE message bus: one for diagnostics a server pushed, and
 * one for a server's requests to refresh what the editors show. Every method has an empty default
 * body, so a subscriber overrides only the calls it needs. Each contract pairs a first call with
 * an after call for the same arguments; in the client tests the after call follows the first one.
 * Subscribers and publishers both use the TOPIC field as the key.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Diagnostics that a server pushed, published on the project's message bus. */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}

/** A server's request that the editors show fresh data, for one document ([scope]) or for all (null). */
interface LanguageServerRefreshListener {
    /**
     * In the client tests, TextDocumentPushDiagnostics is the one reason that comes with a
     * document scope; the other reasons arrive with null.
     */
    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics,
        SemanticTokens,
        CodeLenses,
        InlayHints,
        InlayValues,
        WorkspaceDiagnostics,
    }

    fun refreshRequested(
        configuration: LanguageServerConfiguration<*>,
        reason: EditorRefreshReason,
        scope: DocumentUri?,
    ) {}

    fun afterRefreshRequested(
        configuration: LanguageServerConfiguration<*>,
        reason: EditorRefreshReason,
        scope: DocumentUri?,
    ) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
