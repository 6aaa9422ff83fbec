/*
 * Forwards a batch of watched-file events to a language server's workspace service as one
 * didChangeWatchedFiles notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeWatchedFilesLambda(private val changes: List<FileEvent>) {
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
    try {
      // The event list is passed as captured, so an empty list still produces a notification.
      server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
    } catch (e: IllegalStateException) {
      throw passThrough(e)
    }
  }

  // Hands the exception back unchanged so the caller rethrows it as is.
  private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
