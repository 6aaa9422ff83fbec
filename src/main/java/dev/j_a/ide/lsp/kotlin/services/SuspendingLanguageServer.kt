/*
 * Wraps an lsp4j LanguageServer proxy so that coroutines can issue its requests. Each request
 * builds the lsp4j params and awaits the CompletableFuture the proxy returns. If the awaiting
 * coroutine is cancelled, await also cancels that future.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** A server's requests as suspending calls; an error answer is thrown as lsp4j's ResponseErrorException. */
class SuspendingLanguageServer<T : LanguageServer>(val server: T) {
    /**
     * This is a getter, so the service is read from the server on every call rather than stored.
     */
    val textDocumentService: TextDocumentService get() = server.textDocumentService
    val workspaceService: WorkspaceService get() = server.workspaceService

    /**
     * The result is a range, a range with a placeholder, or a default-behaviour answer. Per the
     * protocol, null means the position cannot be renamed.
     */
    suspend fun prepareRenameRequest(
        textDocument: TextDocumentIdentifier,
        position: Position,
    ): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        textDocumentService.prepareRename(PrepareRenameParams(textDocument, position)).await()

    suspend fun renameRequest(
        textDocument: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): WorkspaceEdit? =
        textDocumentService.rename(RenameParams(textDocument, position, newName)).await()

    suspend fun linkedEditingRangeRequest(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        textDocumentService.linkedEditingRange(params).await()

    /**
     * This is a notification, so there is no answer to wait for.
     */
    fun cancelProgress(params: WorkDoneProgressCancelParams) = server.cancelProgress(params)
}
