/*
 * Helpers for tests that drive the language-server client. tempProject writes files into a fresh
 * temporary directory and builds a Project over it, and Project.file and openEditor turn names
 * relative to that project into virtual files and open editors. onEdt runs work on the Swing event
 * dispatch thread. console captures what hints and notifications print to standard output and
 * feeds typed answers in on standard input. awaitTrue polls for results that arrive
 * asynchronously. RecordingServer and ClientFixture let a client run without a real server
 * process, and RecordingServer keeps every notification it is sent.
 */
package dev.ide.lsp

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.ClientCapabilityFactory
import dev.ide.lsp.impl.LanguageServerClient
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import example.typescriptDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * Each pair is a path relative to the new directory and that file's text, so a name such as
 * "src/a.ts" also creates its folder; with no pairs the directory stays empty.
 */
fun tempProject(vararg files: Pair<String, String>): Project {
    val dir = Files.createTempDirectory("lsp-test")
    // createDirectories does nothing for a folder that already exists, so a top-level name simply
    // reuses the temporary directory itself before the file is written.
    for ((name, text) in files) Files.createDirectories(dir.resolve(name).parent).also {
        Files.writeString(dir.resolve(name), text)
    }
    return Project(dir.toString())
}

/**
 * Resolves the name against basePath; the !! throws NullPointerException when no virtual file
 * exists there.
 */
fun Project.file(name: String): VirtualFile =
    VirtualFileManager.getInstance().findFileByNioPath(java.nio.file.Paths.get(basePath, name))!!

/**
 * invokeAndWait would wrap a thrown exception in InvocationTargetException, so runCatching
 * captures the outcome inside the call and getOrThrow rethrows the original on the calling thread;
 * calling this from the event dispatch thread itself makes invokeAndWait throw.
 */
fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
}

/**
 * The caret is a character offset into the document, so caret = 17 in "export function greet"
 * lands inside "greet".
 */
fun Project.openEditor(name: String, caret: Int = 0): Editor =
    onEdt { FileEditorManager.getInstance(this).openFile(file(name), true).also { it.caretModel.offset = caret } }

/**
 * The data context answers only the project, editor and file keys, matched by key name, and gives
 * null for any other key.
 */
fun renamer(editor: Editor) = LanguageServerChoosingRenamer(DataContext {
    when (it) {
        CommonDataKeys.PROJECT.name -> editor.project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
        else -> null
    }
})

/** What [action] prints, with [input] as standard input. */
fun console(input: String = "", action: () -> Unit): String {
    // System.out and System.in are process-wide, so output from other threads while the action
    // runs is captured too; the finally block restores both streams even when the action throws.
    val out = ByteArrayOutputStream()
    val (oldOut, oldIn) = System.out to System.`in`
    System.setOut(PrintStream(out, true))
    System.setIn(input.byteInputStream())
    try {
        action()
    } finally {
        System.setOut(oldOut)
        System.setIn(oldIn)
    }
    return out.toString()
}

/**
 * Checks the condition every 20 ms for up to 20 seconds. A condition that is already true returns
 * at once; otherwise, after the deadline, check throws IllegalStateException with "Timed out: "
 * and the message.
 */
fun awaitTrue(message: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out: $message" }
        Thread.sleep(20)
    }
}

/** A server that answers nothing and records what the client sends it. */
class RecordingServer : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Written from the session's threads while the test reads it, so the list is copy-on-write;
     * didChangeConfiguration is the one notification shown here that is not recorded.
     */
    val received = CopyOnWriteArrayList<Any>()

    /**
     * Answers with empty ServerCapabilities, so the server advertises no features unless
     * ClientFixture's configuration says otherwise.
     */
    override fun initialize(params: InitializeParams) =
        CompletableFuture.completedFuture(InitializeResult(ServerCapabilities()))
    override fun shutdown() = CompletableFuture.completedFuture<Any>(null)
    override fun exit() {}
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { received += params }
    override fun didOpen(params: DidOpenTextDocumentParams) { received += params }
    override fun didChange(params: DidChangeTextDocumentParams) { received += params }
    override fun didClose(params: DidCloseTextDocumentParams) { received += params }
    override fun didSave(params: DidSaveTextDocumentParams) { received += params }
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) { received += params }
}

/** A client joined to a [RecordingServer] the way LanguageServerManager joins it to a started one. */
class ClientFixture(
    capabilities: ServerCapabilities = ServerCapabilities(),
    val project: Project = tempProject(),
    descriptor: LanguageServerDescriptor<LanguageServer> = typescriptDescriptor(),
) {
    val server = RecordingServer()
    /**
     * The same capabilities object goes to both the client and the configuration, so the two agree
     * on what was offered.
     */
    private val clientCapabilities = ClientCapabilityFactory.createClientCapabilities()
    val client = LanguageServerClient(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
    /**
     * Wraps the recording server for suspending calls, which run on Dispatchers.Default.
     */
    val session = ServerSession(SuspendingLanguageServer<LanguageServer>(server), CoroutineScope(Dispatchers.Default))
    /**
     * The configuration reads client.capabilitiesStore, so client must be declared above it;
     * Kotlin runs property initializers in declaration order.
     */
    val configuration =
        LanguageServerConfiguration(
            project,
            descriptor,
            session,
            clientCapabilities,
            InitializeResult(capabilities),
            client.capabilitiesStore,
        )

    /**
     * Runs after all properties exist, because setConfiguration needs the finished configuration
     * and the configuration needs the session.
     */
    init {
        client.setServer(session)
        client.setConfiguration(configuration)
    }
}
