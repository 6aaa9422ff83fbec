/*
 * Applies a watched-files registration by passing its file watchers, with the server configuration
 * and the applier's own language server, to the applier's send routine.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class WatcherRegistrationLambda(
  private val applier: SendDidChangeWatchedFilesChangeApplier,
  private val configuration: LanguageServerConfiguration<*>,
  private val options: DidChangeWatchedFilesRegistrationOptions
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      // The server is read from the applier at call time rather than stored in this object.
      SendDidChangeWatchedFilesChangeApplier.send(applier, configuration, applier.languageServer(), options.watchers)
    } catch (e: IllegalStateException) {
      throw passThrough(e)
    }
  }

  // Hands the exception back unchanged so the caller rethrows it as is.
  private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
