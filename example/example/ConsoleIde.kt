// The example: a console that plays the IDE around the library. It opens a project folder, starts a language server
// for it, reads user actions from standard input, one a line, and prints what the IDE would show.
package example

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

const val USAGE = "open FILE | type FILE OFFSET TEXT | save | close FILE | rename FILE OFFSET | write FILE TEXT | " +
    "print FILE | cancel | quit"

/** The typescript-language-server installed by `npm ci`, or the command of the system property `lsp.server.command`. */
fun serverCommand(): List<String> =
    System.getProperty("lsp.server.command")?.split(' ')?.filter(String::isNotEmpty)
        ?: listOf(Paths.get("node_modules/.bin/typescript-language-server").toAbsolutePath().toString(), "--stdio")

fun typescriptDescriptor() = LanguageServerDescriptor(
    "typescript",
    LanguageServer::class.java,
    serverCommand(),
    mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact"),
)

fun main(args: Array<String>) {
    // Without an argument the current folder is used; the path is made absolute and normalized so
    // that the later resolve and relativize calls work from one fixed root.
    val folder = Paths.get(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val project = Project(folder.toString())
    require(Files.isDirectory(folder)) { "no folder $folder" }
    // The listeners are connected before the server is started, so diagnostics published right
    // after the start are printed and counted too.
    subscribe(project, folder)

    val manager = LanguageServerManager.getInstance(project)
    // The server's name from its initialize result is printed when it sent one, otherwise the
    // descriptor's id.
    val server = runBlocking { manager.start(typescriptDescriptor()) }
    println("[ide] ${server.serverInfo?.name ?: server.id} started for $folder")
    println("[ide] $USAGE")

    while (true) {
        // A null line means standard input has ended, which ends the loop just as "quit" does.
        // Dialogs read their answers from the same input between actions.
        val line = Messages.readInputLine()?.trim() ?: break
        if (line.isEmpty()) continue
        if (line == "quit") break
        try {
            run(project, folder, line)
        } catch (e: Exception) {
            // A failing action prints its message and the loop goes on. The cause's message comes
            // first because `invokeAndWait` wraps what the action threw.
            println("[ide] $line: ${e.cause?.message ?: e.message ?: e}")
        }
    }
    runBlocking { manager.stopAll() }
    println("[ide] server stopped")
    // `exitProcess` ends the process even while other threads, such as the EDT, are still alive.
    exitProcess(0)
}

/**
 * Runs one action. After one that changes an open document, waits (at most 15 seconds) for the server to publish
 * that document's diagnostics anew, as a user would before the next action.
 */
fun run(project: Project, folder: Path, line: String) {
    // Splitting with limit 4 keeps the spaces in the text of "type". For example, "type a.ts 10
    // let x" gives offset "10" and text "let x".
    val words = line.split(' ', limit = 4)
    // The file is looked up lazily, so actions without a FILE never touch `words[1]`. An unknown
    // path fails with "no file NAME".
    val file by lazy {
        requireNotNull(VirtualFileManager.getInstance().findFileByNioPath(folder.resolve(words[1]))) {
            "no file ${words[1]}"
        }
    }
    // Both this URI and the key built in `subscribe` come from `Path.toUri`, so they match for the
    // same file. Actions without a FILE give the folder's URI, which is never waited on.
    val uri = folder.resolve(words.getOrElse(1) { "" }).toUri().toString()
    // This is the publish count before the action, or 0 if nothing was published yet. It is set
    // only for the actions that can change a document; null means no wait follows.
    val seenBefore = if (words[0] in setOf("open", "type", "rename", "write")) diagnosticsSeen[uri] ?: 0 else null
    when (words[0]) {
        "open" -> onEdt { FileEditorManager.getInstance(project).openFile(file, true) }

        "type" -> {
            val document = FileDocumentManager.getInstance().getDocument(file)!!
            // `writeCommandAction` suspends and runs the insert on the EDT. The offset counts
            // characters from the start of the document.
            runBlocking {
                writeCommandAction(project, "Typing") { document.insertString(words[2].toInt(), unescape(words[3])) }
            }
        }

        "save" -> onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        "close" -> onEdt { FileEditorManager.getInstance(project).closeFile(file) }

        "rename" -> onEdt {
            val editor = FileEditorManager.getInstance(project).openFile(file, true)
            // The caret offset picks what the renamer renames.
            editor.caretModel.offset = words[2].toInt()
            // The renamer reads the project, editor and file from this context by key name; any
            // other key answers null.
            val context = DataContext {
                when (it) {
                    CommonDataKeys.PROJECT.name -> project
                    CommonDataKeys.EDITOR.name -> editor
                    CommonDataKeys.VIRTUAL_FILE.name -> file
                    else -> null
                }
            }
            LanguageServerChoosingRenamer(context).performRename()
        }

        "write" -> onEdt {
            val path = folder.resolve(words[1])
            // An existing file is overwritten. Otherwise the file is created in its parent folder,
            // which must already exist.
            val target = VirtualFileManager.getInstance().findFileByNioPath(path)
                ?: VirtualFileManager.getInstance()
                    .findFileByNioPath(path.parent)!!
                    .createChildData(null, path.fileName.toString())
            // The line is split again with limit 3 so the whole text, spaces included, is written.
            // For example, "write a.ts let x = 1" writes "let x = 1".
            target.setBinaryContent(unescape(line.split(' ', limit = 3)[2]).toByteArray())
        }

        "print" -> println(FileDocumentManager.getInstance().getDocument(file)!!.text)
        "cancel" ->
            if (ProgressIndicatorBase.running.isEmpty()) println("[ide] no progress is running")
            else ProgressIndicatorBase.running.forEach { it.cancel() }
        else -> println("[ide] unknown action; $USAGE")
    }
    // The wait happens only for a file that is open in an editor.
    if (seenBefore != null && FileEditorManager.getInstance(project).openFiles.any { it.url == uri }) {
        val deadline = System.currentTimeMillis() + 15_000
        // The loop polls every 50 ms until the count passes `seenBefore`. For example, with 2
        // before, it leaves at 3 or after 15000 ms, and a timeout passes silently.
        while ((diagnosticsSeen[uri] ?: 0) <= seenBefore && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }
}

/** How often the server published each document's diagnostics. */
private val diagnosticsSeen = ConcurrentHashMap<String, Int>()

/**
 * This blocks the calling thread until the EDT has run the action; it must not be called from the
 * EDT itself.
 */
private fun onEdt(action: () -> Unit) = SwingUtilities.invokeAndWait(action)

/**
 * Only the escapes `\n` and `\t` are turned into a newline and a tab, so multi-line text fits on
 * one input line.
 */
private fun unescape(text: String) = text.replace("\\n", "\n").replace("\\t", "\t")

private fun subscribe(project: Project, folder: Path) {
    val connection = project.messageBus.connect()
    connection.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(
            configuration: LanguageServerConfiguration<*>,
            params: PublishDiagnosticsParams,
        ) {
            val name = folder.relativize(Paths.get(java.net.URI(params.uri)))
            if (params.diagnostics.isEmpty()) println("[diagnostics] $name: none")
            for (d in params.diagnostics) {
                println(
                    "[diagnostics] $name:${d.range.start.line + 1}:${d.range.start.character + 1} ${d.severity}: " +
                        "${d.message.map({ it }, { it.value })}",
                )
            }
            // The count is raised after printing, under the key normalized by `DocumentUri.of`, so
            // that `run` can see a new publication.
            diagnosticsSeen.merge(DocumentUri.of(params.uri).uri, 1, Int::plus)
        }
    })
    connection.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
        override fun refreshRequested(
            configuration: LanguageServerConfiguration<*>,
            reason: LanguageServerRefreshListener.EditorRefreshReason,
            scope: DocumentUri?,
        ) {
            // A null scope means the refresh applies to every editor.
            println("[refresh] $reason ${scope ?: "all editors"}")
        }
    })
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) =
            println("[editor] opened ${folder.relativize(file.path)}")
        override fun fileClosed(source: FileEditorManager, file: VirtualFile) =
            println("[editor] closed ${folder.relativize(file.path)}")
    })
}
