/*
 * Keeps one running server's copy of its documents in step with the editor, and tells it about
 * file changes it watches. When a served file opens, `fileOpened` sends didOpen at version 0 and
 * attaches this object as the document's listener. After that, each edit sends didChange with the
 * next version, carrying either the full text or the changed range, as the server's sync kind
 * asks. Saves send didSave when the server wants them, and closing sends didClose and forgets the
 * uri. Batches of file system events become file events, sent through the server's watcher
 * registrations. Every notification goes through `send`, so one mutex orders them all; `start`
 * must run after the server is initialized.
 */
package dev.ide.lsp.features.documentSynchronization

import com.google.gson.JsonElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.BulkFileListener
import com.intellij.openapi.vfs.VFileCreateEvent
import com.intellij.openapi.vfs.VFileDeleteEvent
import com.intellij.openapi.vfs.VFileEvent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.LanguageServerClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells one running server what happens to the documents it serves (open in an editor, edited, saved, closed) and to
 * the files it watches. Its notifications reach the server in the order of the events.
 */
internal class DocumentSynchronizer(
  private val configuration: LanguageServerConfiguration<*>,
  private val client: LanguageServerClient,
) : FileEditorManagerListener, DocumentListener, FileDocumentManagerListener, BulkFileListener {
  private val session = configuration.session
  private val order = Mutex()
  /**
   * Version per managed uri: 0 at didOpen, then one higher for each change sent, so the third edit
   * of a document goes out as version 3.
   */
  private val versions = ConcurrentHashMap<DocumentUri, Int>()
  /**
   * The project bus carries editor open and close events; the application bus carries saves and
   * file system batches. `dispose` disconnects both.
   */
  private val connections = listOf(
    configuration.project.messageBus.connect(),
    ApplicationManager.getApplication().messageBus.connect(),
  )
  private val sync = configuration.serverCapabilities.textDocumentSync
  /**
   * `textDocumentSync` is either a sync kind or options holding one. When the server sends none,
   * the kind is None and `documentChanged` sends nothing.
   */
  private val changeKind =
    if (sync == null) TextDocumentSyncKind.None else if (sync.isLeft) sync.left else sync.right.change
  /**
   * Set in `beforeDocumentChange` and read in `documentChanged` for the same event. It must be
   * taken before the edit, because the old end position exists only in the old text: replacing 3
   * characters at offset 10 gives the positions of offsets 10 and 13 as they were before the edit.
   */
  private var changedRange: Range? = null

  /** Call on the EDT. */
  fun start() {
    connections[0].subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
    connections[1].subscribe(FileDocumentManagerListener.TOPIC, this)
    connections[1].subscribe(VirtualFileManager.VFS_CHANGES, this)
    val editors = FileEditorManager.getInstance(configuration.project)
    // Files already open when the server starts get their didOpen here, just as if they had only
    // now been opened.
    editors.openFiles.forEach { fileOpened(editors, it) }
  }

  /** Call on the EDT. */
  fun dispose() {
    connections.forEach { it.disconnect() }
    FileEditorManager.getInstance(configuration.project).openFiles.forEach {
      // Removes this listener from every document still open, because `fileClosed` will not run
      // for them.
      FileDocumentManager.getInstance().getDocument(it)?.removeDocumentListener(this)
    }
  }

  private fun send(notification: suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit) {
    // UNDISPATCHED runs the coroutine at once, on the calling thread, up to its first suspension,
    // so each call queues on the fair mutex in call order. Each notification therefore reaches the
    // server only after all earlier ones.
    session.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      order.withLock { notification(session.languageServer) }
    }
  }

  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    // Skips files the descriptor does not serve, and files that `manage` reports as already
    // managed, so a file never gets a second didOpen.
    if (!configuration.descriptor.isSupported(file) || !client.manage(file)) return
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val uri = DocumentUri.of(file)
    versions[uri] = 0
    val item = TextDocumentItem(uri.uri, configuration.descriptor.languageId(file), 0, document.text)
    send { it.textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    // The listener is attached after didOpen is queued, so the first didChange always follows the
    // open.
    document.addDocumentListener(this)
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    val uri = DocumentUri.of(file)
    // Only files this client opened on the server get a didClose.
    if (!client.isManaged(uri)) return
    FileDocumentManager.getInstance().getDocument(file)?.removeDocumentListener(this)
    send(DidCloseTextDocumentLambda(uri)::invoke)
    client.unmanage(uri)
    versions.remove(uri)
  }

  override fun beforeDocumentChange(event: DocumentEvent) {
    // Positions use the encoding the server chose at initialize, so for example the columns may
    // count UTF-16 units.
    val encoding = configuration.positionEncoding
    changedRange = Range(
      encoding.offsetToPosition(event.document, event.offset),
      encoding.offsetToPosition(event.document, event.offset + event.oldLength),
    )
  }

  override fun documentChanged(event: DocumentEvent) {
    val uri = managedUri(event.document) ?: return
    // For None or any other kind, the method returns before the version is raised, so versions
    // stay in step with the changes the server has actually received.
    val change = when (changeKind) {
      TextDocumentSyncKind.Full -> TextDocumentContentChangeEvent(event.document.text)
      TextDocumentSyncKind.Incremental -> TextDocumentContentChangeEvent(changedRange, event.newFragment.toString())
      else -> return
    }
    // `merge` returns the new count; it is never null here, because the merged value is non-null.
    val version = versions.merge(uri, 1, Int::plus)!!
    send(DidChangeTextDocumentLambda(VersionedTextDocumentIdentifier(uri.uri, version), listOf(change))::invoke)
  }

  override fun afterDocumentSaved(document: Document) {
    val uri = managedUri(document) ?: return
    // didSave is sent only when the sync is given as options with a save entry. A save entry of
    // false sends nothing, true sends without text, and save options send the text only when
    // `includeText` is true.
    val save = sync?.right?.save ?: return
    if (save.isLeft && !save.left) return
    val text = if (save.isRight && save.right.includeText == true) document.text else null
    send(DidSaveTextDocumentLambda(DidSaveTextDocumentParams(uri.asIdentifier(), text))::invoke)
  }

  override fun after(events: List<VFileEvent>) {
    // Each event of the batch becomes one file event; any event that is neither a create nor a
    // delete counts as Changed.
    val fileEvents = events.map {
      val type = when (it) {
        is VFileCreateEvent -> FileChangeType.Created
        is VFileDeleteEvent -> FileChangeType.Deleted
        else -> FileChangeType.Changed
      }
      FileEvent(Paths.get(it.path).toUri().toString(), type)
    }
    // One applier holds the whole batch, and every registration filters that same batch against
    // its own watchers.
    val applier = SendDidChangeWatchedFilesChangeApplier(session, fileEvents)
    for (registration in client.capabilitiesStore.registrations("workspace/didChangeWatchedFiles")) {
      val options = gson.fromJson(
        registration.registerOptions as JsonElement,
        DidChangeWatchedFilesRegistrationOptions::class.java,
      )
      // Each registration is handled as its own notification under the mutex, so watched file
      // changes keep their order with document notifications.
      send { WatcherRegistrationLambda(applier, configuration, options)(session.coroutineScope) }
    }
  }

  private fun managedUri(document: Document): DocumentUri? =
    FileDocumentManager.getInstance().getFile(document)?.let(DocumentUri::of)?.takeIf(client::isManaged)

  private companion object {
    // lsp4j's own Gson, which holds the protocol's type adapters, reads the loosely typed
    // `registerOptions` JSON.
    val gson = MessageJsonHandler(emptyMap()).gson
  }
}
