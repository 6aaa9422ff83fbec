/*
 * Tests the client side of a language server connection through the fixture's client. It covers
 * dynamic registration, workspace edits, messages, documents, logging, workspace folders and
 * configuration, work-done progress, partial results and the listener topics. Each test builds a
 * ClientFixture, sometimes over a temporary project or a custom descriptor, and calls the client
 * the way a server would. It then checks the project files, the messages recorded by the fixture's
 * server, captured console output, or recorded listener events.
 */
package dev.ide.lsp

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.util.messages.Topic
import dev.ide.lsp.impl.PartialResultCollector
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.ServerSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import example.serverCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths

class LanguageServerClientTest {
    /**
     * Subscribes listener to topic on the project's message bus for the rest of the test.
     */
    private fun <L : Any> ClientFixture.record(topic: Topic<L>, listener: L) =
        project.messageBus.connect().subscribe(topic, listener)

    @Test
    fun `registrations make features supported until they are unregistered`() = runBlocking {
        val f = ClientFixture(project = tempProject("a.ts" to "", "notes.txt" to ""))
        val file = f.project.file("a.ts")
        // The check is a lambda so it is re-evaluated after each registration change. Rename needs
        // both the server feature and the client's rename capability; prepareRename needs only the
        // server side.
        val rename = {
            f.configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }
        val prepare = { f.configuration.isSupported(file, ServerFeatures.TextDocument.prepareRename, null) }
        // Before any registration, rename is not supported.
        assertFalse(rename())

        val options = JsonParser.parseString("""{"prepareProvider": true}""")
        // One registration for textDocument/rename with prepareProvider true. Rename accepts any
        // options and prepareRename checks that flag, so both become true.
        f.client.registerCapabilities(RegistrationParams(listOf(Registration("r1", "textDocument/rename", options))))
        assertTrue(rename())
        assertTrue(prepare())
        // The same registration does not make notes.txt supported.
        assertFalse(f.configuration.isSupported(f.project.file("notes.txt"), ServerFeatures.TextDocument.rename, null))

        // Unregistering by the id r1 takes the feature away again.
        f.client.unregisterCapabilities(UnregistrationParams(listOf(Unregistration("r1", "textDocument/rename"))))
        assertFalse(rename())
    }

    @Test
    fun `applyEdit changes documents and creates, renames and deletes files`() = runBlocking {
        val f = ClientFixture(project = tempProject("a.ts" to "let a = 1;\nlet b = 2;\n", "b.ts" to "b", "e.ts" to "e"))
        val dir = Paths.get(f.project.basePath)
        val uri = { name: String -> dir.resolve(name).toUri().toString() }
        // Replaces columns 4 to 5 of each line, the a of "let a = 1;" and the b of "let b = 2;",
        // with x and y.
        val textEdit = TextDocumentEdit(
            VersionedTextDocumentIdentifier(uri("a.ts"), null),
            listOf(
                TextEdit(Range(Position(0, 4), Position(0, 5)), "x"),
                TextEdit(Range(Position(1, 4), Position(1, 5)), "y"),
            ).map { Either.forLeft(it) },
        )
        // Mixes text edits and resource operations in one edit: create c.ts, rename b.ts to d.ts
        // and delete e.ts. The folder should end with a.ts, c.ts and d.ts.
        val edit = WorkspaceEdit(listOf<Either<TextDocumentEdit, ResourceOperation>>(
            Either.forLeft(textEdit),
            Either.forRight(CreateFile(uri("c.ts"))),
            Either.forRight(RenameFile(uri("b.ts"), uri("d.ts"))),
            Either.forRight(DeleteFile(uri("e.ts"))),
        ))

        assertTrue(f.client.applyWorkspaceEdit(ApplyWorkspaceEditParams(edit)).isApplied)

        // The new text is read from the in-memory document, not from disk.
        assertEquals(
            "let x = 1;\nlet y = 2;\n",
            FileDocumentManager.getInstance().getDocument(f.project.file("a.ts"))!!.text,
        )
        assertEquals(listOf("a.ts", "c.ts", "d.ts"), Files.list(dir).map { it.fileName.toString() }.sorted().toList())
    }

    @Test
    fun `showMessage notifies with the server's name, unless its type is suppressed`() {
        val f = ClientFixture()
        // console captures what the notifications print. Only the Warning shows, because the
        // default window support suppresses Log messages; the title is the server name the fixture
        // supplies.
        val shown = console {
            runBlocking {
                f.client.showMessage(MessageParams(MessageType.Warning, "careful"))
                f.client.showMessage(MessageParams(MessageType.Log, "quiet"))
            }
        }
        assertEquals("[notification WARNING] Language Server: careful\n", shown)
    }

    @Test
    fun `showMessageRequest answers null in unit test mode`() = runBlocking {
        val request = ShowMessageRequestParams(listOf(MessageActionItem("Yes")))
        request.message = "Proceed?"
        // In unit test mode, no action item comes back.
        assertNull(ClientFixture().client.showMessageRequest(request))
    }

    @Test
    fun `showDocument opens the file, and a URL without a file answers false`() = runBlocking {
        val f = ClientFixture(project = tempProject("a.ts" to ""))
        val file = f.project.file("a.ts")
        // A file URL opens the file in an editor. An https URL that names no local file answers
        // isSuccess false.
        assertTrue(f.client.showDocument(ShowDocumentParams(file.url)).isSuccess)
        assertEquals(listOf(file), FileEditorManager.getInstance(f.project).openFiles)
        assertFalse(f.client.showDocument(ShowDocumentParams("https://example.invalid/a.ts")).isSuccess)
    }

    @Test
    fun `logMessage goes to the server's logger`() = runBlocking {
        val logged = mutableListOf<String>()
        // An anonymous descriptor subclass overrides serverSupport with a logger that records its
        // info messages.
        val descriptor = object : LanguageServerDescriptor<LanguageServer>(
            "t",
            LanguageServer::class.java,
            serverCommand(),
            mapOf("ts" to "typescript"),
        ) {
            override val serverSupport = ServerSupport(object : Logger("t") {
                override fun info(message: String) {
                    logged += message
                }
            })
        }
        // An Info message is expected to reach the logger's info call exactly as sent.
        ClientFixture(descriptor = descriptor).client.logMessage(MessageParams(MessageType.Info, "Using TypeScript"))
        assertEquals(listOf("Using TypeScript"), logged)
    }

    @Test
    fun `workspace folders and configuration values come from the descriptor`() = runBlocking {
        val settings = JsonParser.parseString("""{"typescript": {"format": {"semicolons": "insert"}}}""").asJsonObject
        val project = tempProject()
        val descriptor = LanguageServerDescriptor(
            "t",
            LanguageServer::class.java,
            serverCommand(),
            mapOf("ts" to "typescript"),
            settings,
        )
        val client = ClientFixture(project = project, descriptor = descriptor).client

        // With the default WorkspaceFolders, the only folder is the project's base path.
        assertEquals(
            listOf(Paths.get(project.basePath).toUri().toString()),
            client.getWorkspaceFolders().map { it.uri },
        )
        // Three sections traced through ClientConfiguration. typescript.format walks two keys down
        // to the inner object. typescript.missing stops at a missing key and gives JSON null. The
        // empty section splits into no keys, so the whole settings object comes back.
        val values = client.getConfigurationValues(
            ConfigurationParams(
                listOf("typescript.format", "typescript.missing", "").map {
                    ConfigurationItem().apply { section = it }
                },
            ),
        )
        assertEquals(listOf(settings["typescript"].asJsonObject["format"], JsonNull.INSTANCE, settings), values)
    }

    @Test
    fun `cancelling a cancellable progress sends its token to the server`() = runBlocking {
        val f = ClientFixture()
        // Two string tokens: fixed begins a progress that cannot be cancelled, and long begins one
        // that can.
        val (fixed, cancellable) = Either.forLeft<String, Int>("fixed") to Either.forLeft<String, Int>("long")
        for ((token, canCancel) in listOf(fixed to false, cancellable to true)) {
            f.client.createWorkDoneProgress(WorkDoneProgressCreateParams(token))
            val begin = WorkDoneProgressBegin().apply { title = "Indexing"; this.cancellable = canCancel }
            f.client.handleProgress(ProgressParams(token, Either.forLeft(begin)))
        }
        // Cancelling every running indicator must send a cancel only for the cancellable token.
        console { ProgressIndicatorBase.running.toList().forEach { it.cancel() } }
        awaitTrue("the cancel") { f.server.received.isNotEmpty() }
        // Calling handleWorkDoneToken on both tokens is expected to add one more cancel, again
        // only for the cancellable token, so the server receives that token twice.
        f.client.handleWorkDoneToken(fixed)
        f.client.handleWorkDoneToken(cancellable)
        awaitTrue("the second cancel") { f.server.received.size == 2 }
        assertEquals(
            listOf(cancellable, cancellable),
            f.server.received.map { (it as WorkDoneProgressCancelParams).token },
        )
        // Ends the cancellable progress and releases the client's progress handling.
        f.client.handleProgress(ProgressParams(cancellable, Either.forLeft(WorkDoneProgressEnd())))
        f.client.disposeProgress()
    }

    @Test
    fun `partial results reach the registered collector until an empty array finishes it`() = runBlocking {
        val f = ClientFixture()
        val token = Either.forRight<String, Int>(7)
        // A scope with a parallelism of one runs the collector's work one piece at a time.
        val collector = PartialResultCollector(CoroutineScope(Dispatchers.Default.limitedParallelism(1)))
        // Registers the collector directly in the session under the integer token 7, the token the
        // progress notifications below carry.
        f.session.partialResultCollectors[token] = collector
        f.client.handleProgress(ProgressParams(token, Either.forRight(JsonParser.parseString("[1, 2]"))))
        f.client.handleProgress(ProgressParams(token, Either.forRight(JsonParser.parseString("[3]"))))
        // An empty array ends the stream, so the result is [1, 2, 3], the earlier partials joined
        // together. withTimeout fails the test after five seconds if the result never completes.
        f.client.handleProgress(ProgressParams(token, Either.forRight(JsonArray())))
        assertEquals(JsonParser.parseString("[1, 2, 3]"), withTimeout(5000) { collector.result.await() })
    }

    @Test
    fun `diagnostics and refresh requests reach the project's listeners`() = runBlocking {
        val f = ClientFixture()
        val events = mutableListOf<String>()
        f.record(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(
                configuration: LanguageServerConfiguration<*>,
                params: PublishDiagnosticsParams,
            ) {
                events += "received ${params.uri}"
            }

            override fun afterReceivedPushDiagnostics(
                configuration: LanguageServerConfiguration<*>,
                params: PublishDiagnosticsParams,
            ) {
                events += "after ${params.uri}"
            }
        })
        // Only refreshRequested is overridden; afterRefreshRequested keeps its empty default.
        f.record(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(
                configuration: LanguageServerConfiguration<*>,
                reason: EditorRefreshReason,
                scope: DocumentUri?,
            ) {
                events += "$reason $scope"
            }
        })
        // Pushed diagnostics are expected to produce received, then after, then a refresh with
        // reason TextDocumentPushDiagnostics scoped to that URI. Each refresh request then
        // produces its reason with a null scope.
        f.client.publishDiagnostics(PublishDiagnosticsParams("file:///tmp/a.ts", emptyList()))
        f.client.refreshSemanticTokens()
        f.client.refreshCodeLenses()
        f.client.refreshInlayHints()
        f.client.refreshInlayValues()
        f.client.refreshWorkspaceDiagnostics()
        assertEquals(
            listOf(
                "received file:///tmp/a.ts", "after file:///tmp/a.ts", "TextDocumentPushDiagnostics file:///tmp/a.ts",
                "SemanticTokens null", "CodeLenses null", "InlayHints null", "InlayValues null",
                "WorkspaceDiagnostics null",
            ),
            events,
        )
    }
}
