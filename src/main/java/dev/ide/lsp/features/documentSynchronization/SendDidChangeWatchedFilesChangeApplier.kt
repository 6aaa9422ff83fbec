package dev.ide.lsp.features.documentSynchronization

import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.services.LanguageServer
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths

/** Sends one batch of file changes to a server, as far as the watchers of its registrations ask for them. */
internal class SendDidChangeWatchedFilesChangeApplier(
  private val session: ServerSession<*>,
  private val events: List<FileEvent>,
) {
  fun languageServer(): SuspendingLanguageServer<out LanguageServer> = session.languageServer

  companion object {
    suspend fun send(
      applier: SendDidChangeWatchedFilesChangeApplier,
      configuration: LanguageServerConfiguration<*>,
      server: SuspendingLanguageServer<out LanguageServer>,
      watchers: List<FileSystemWatcher>,
    ) {
      val projectPath = Paths.get(configuration.project.basePath)
      val changes = applier.events.filter { event -> watchers.any { it.matches(event, projectPath) } }
      if (changes.isNotEmpty()) DidChangeWatchedFilesLambda(changes)(server)
    }

    /**
     * The watcher's kind has the event's bit (create 1, change 2, delete 4; all when absent), and its glob
     * matches the file: a relative pattern below its base, a plain one the whole path or the path below the project.
     */
    private fun FileSystemWatcher.matches(event: FileEvent, projectPath: Path): Boolean {
      if ((kind ?: 7) and (1 shl (event.type.value - 1)) == 0) return false
      val path = Paths.get(URI(event.uri))
      val pattern = globPattern
      if (pattern.isLeft) return matches(pattern.left, path) ||
        path.startsWith(projectPath) && matches(pattern.left, projectPath.relativize(path))
      val relative = pattern.right
      val base = Paths.get(URI(relative.baseUri.map({ it.uri }, { it })))
      return path.startsWith(base) && matches(relative.pattern, base.relativize(path))
    }

    private fun matches(glob: String, path: Path) = FileSystems.getDefault().getPathMatcher("glob:$glob").matches(path)
  }
}
