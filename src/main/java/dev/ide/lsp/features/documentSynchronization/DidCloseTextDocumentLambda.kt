/*
 * Tells a language server that the document at the captured URI was closed, through a didClose
 * notification on its text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DidCloseTextDocumentLambda(private val uri: DocumentUri) {
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
    try {
      // The URI becomes a plain text document identifier, since close params carry no version.
      server.textDocumentService.didClose(DidCloseTextDocumentParams(uri.asIdentifier()))
    } catch (e: IllegalStateException) {
      throw passThrough(e)
    }
  }

  // Hands the exception back unchanged so the caller rethrows it as is.
  private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
