/*
 * Tests that DocumentSynchronizer keeps the server informed about documents and files. One test
 * covers full-text sync of an open editor through open, change, save and close. The other covers
 * how the watchers a server registers filter file system events. Each test starts the synchronizer
 * on the EDT, compares what the fixture's server received, and disposes the synchronizer at the
 * end.
 */
package dev.ide.lsp

import com.google.gson.JsonParser
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.ide.lsp.features.documentSynchronization.DocumentSynchronizer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.SaveOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Paths

class DocumentSynchronizerTest {
    /**
     * Creates the synchronizer for the fixture's configuration and client, and starts it on the
     * EDT.
     */
    private fun started(f: ClientFixture) =
        DocumentSynchronizer(f.configuration, f.client).also { onEdt { it.start() } }

    @Test
    fun `full sync sends the whole text with rising versions, and saves carry the text when asked`() {
        val capabilities = ServerCapabilities()
        // Full change sync with save options that include the text, so each change carries the
        // whole document and didSave carries it too.
        capabilities.setTextDocumentSync(
            TextDocumentSyncOptions().apply { change = TextDocumentSyncKind.Full; setSave(SaveOptions(true)) },
        )
        val f = ClientFixture(capabilities, tempProject("a.ts" to "let a;\n"))
        val editor = f.project.openEditor("a.ts")
        val synchronizer = started(f)
        runBlocking {
            // Two edits in one command are each sent on their own, at versions 1 and 2, after the
            // open's version 0.
            writeCommandAction(f.project, "type") {
                editor.document.insertString(0, "// x\n")
                editor.document.deleteString(0, 1)
            }
        }
        onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        onEdt { FileEditorManager.getInstance(f.project).closeFile(editor.virtualFile) }

        val uri = editor.virtualFile.url
        // Deleting offset 0 of "// x\n" leaves "/ x\n", and the saved text equals the last change.
        assertEquals(
            listOf(
                "open $uri 0 let a;\n", "change 1 // x\nlet a;\n", "change 2 / x\nlet a;\n",
                "save / x\nlet a;\n", "close $uri",
            ),
            f.server.received.map {
                when (it) {
                    is DidOpenTextDocumentParams ->
                        "open ${it.textDocument.uri} ${it.textDocument.version} ${it.textDocument.text}"
                    is DidChangeTextDocumentParams ->
                        "change ${it.textDocument.version} ${it.contentChanges.single().text}"
                    is DidSaveTextDocumentParams -> "save ${it.text}"
                    is DidCloseTextDocumentParams -> "close ${it.textDocument.uri}"
                    else -> it.toString()
                }
            },
        )
        onEdt { synchronizer.dispose() }
    }

    @Test
    fun `watchers decide by glob pattern and kind which file changes are sent`() = runBlocking {
        val f = ClientFixture(project = tempProject("src/old.json" to "{}"))
        val synchronizer = started(f)
        val dir = Paths.get(f.project.basePath)
        // Watch kinds are LSP bit flags (create 1, change 2, delete 4), so kind 5 means create and
        // delete. The second watcher has no kind and so takes every kind; its pattern is relative
        // to the project folder.
        val watchers = """{"watchers": [
            {"globPattern": "**/*.ts", "kind": 5},
            {"globPattern": {"baseUri": "${dir.toUri()}", "pattern": "src/*.json"}}
        ]}"""
        f.client.registerCapabilities(
            RegistrationParams(
                listOf(Registration("w", "workspace/didChangeWatchedFiles", JsonParser.parseString(watchers))),
            ),
        )

        // notes.txt matches no pattern. The content written into the new x.ts is a change, which
        // kind 5 drops. The change to old.json matches the relative pattern.
        onEdt {
            val root = f.project.file(".")
            root.createChildData(null, "x.ts").setBinaryContent("let x;".toByteArray())
            root.createChildData(null, "notes.txt")
            f.project.file("src/old.json").setBinaryContent("[]".toByteArray())
            f.project.file("x.ts").delete(null)
        }

        // Every received message is cast to DidChangeWatchedFilesParams, so only watched-file
        // notifications are expected. URIs are made relative to the project folder for comparison.
        val sent = f.server.received
            .flatMap { (it as DidChangeWatchedFilesParams).changes }
            .map { "${dir.relativize(Paths.get(java.net.URI(it.uri)))} ${it.type}" }
        assertEquals(listOf("x.ts Created", "src/old.json Changed", "x.ts Deleted"), sent)
        onEdt { synchronizer.dispose() }
    }
}
