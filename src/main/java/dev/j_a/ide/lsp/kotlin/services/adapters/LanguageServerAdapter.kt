/*
 * Connects the lsp4j JSON-RPC layer to coroutine code. LanguageServerAdapter states each call a
 * server can make on the client as a suspending or plain function, and LanguageClientBridge
 * implements lsp4j's LanguageClient by running those calls in a given scope. Requests become
 * futures that lsp4j completes back to the server. Acknowledged requests become futures of null.
 * Notifications are launched with no result. Telemetry, progress and trace calls bypass the scope
 * and run directly on the calling thread.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** What a server asks of the client, as suspending calls. */
interface LanguageServerAdapter {
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun telemetryEvent(obj: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    suspend fun getConfigurationValues(params: ConfigurationParams): List<Any>
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    /**
     * Not suspending: the bridge calls it directly, outside the coroutine scope.
     */
    fun handleProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * The lsp4j client that hands each call of the server to a [LanguageServerAdapter] in [scope]. A notification
 * runs at once on lsp4j's thread until it first suspends, so notifications are handled in the order they came.
 */
class LanguageClientBridge(
    private val client: LanguageServerAdapter,
    private val scope: CoroutineScope,
) : LanguageClient {
    /**
     * scope.future starts the block in the scope and completes the future with the block's value.
     * If the block throws, the future completes exceptionally, which lsp4j turns into an error
     * response. Cancelling the scope cancels the future.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    /**
     * Used for requests whose protocol result is null. The block's Unit is dropped, and the future
     * completes with null only once the block has finished, so the server sees the answer after
     * the work is done.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }

    /**
     * Unlike request and done, the block starts at once on the caller's thread instead of being
     * dispatched. Nothing waits for it, and lsp4j gets no future.
     */
    private fun notify(block: suspend () -> Unit) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyWorkspaceEdit(params) }
    override fun registerCapability(params: RegistrationParams) = done { client.registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapabilities(params) }
    override fun telemetryEvent(obj: Any?) = client.telemetryEvent(obj)
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) =
        notify { client.publishDiagnostics(diagnostics) }
    override fun showMessage(messageParams: MessageParams) = notify { client.showMessage(messageParams) }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams) =
        request { client.showMessageRequest(requestParams) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(message: MessageParams) = notify { client.logMessage(message) }
    override fun workspaceFolders() = request { client.getWorkspaceFolders() }
    override fun configuration(configurationParams: ConfigurationParams) =
        request { client.getConfigurationValues(configurationParams) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createWorkDoneProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.handleProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    /**
     * The lsp4j name refreshInlineValues maps to the adapter's refreshInlayValues, and
     * refreshDiagnostics maps to refreshWorkspaceDiagnostics.
     */
    override fun refreshInlineValues() = done { client.refreshInlayValues() }
    override fun refreshDiagnostics() = done { client.refreshWorkspaceDiagnostics() }
}
