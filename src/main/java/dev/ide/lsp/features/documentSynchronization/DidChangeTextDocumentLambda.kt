/*
 * Sends a didChange notification for one document to a language server, built from the versioned
 * identifier and content changes captured at construction; an IllegalStateException raised while
 * sending leaves invoke as the same instance.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeTextDocumentLambda(
  private val documentIdentifier: VersionedTextDocumentIdentifier,
  private val changes: List<TextDocumentContentChangeEvent>
) {
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
    try {
      // Both fields go into one params object, so the whole change list travels in a single
      // notification.
      server.textDocumentService.didChange(DidChangeTextDocumentParams(documentIdentifier, changes))
    } catch (e: IllegalStateException) {
      throw passThrough(e)
    }
  }

  // Hands the exception back unchanged so the caller rethrows it as is.
  private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
