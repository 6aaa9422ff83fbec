/*
 * End-to-end tests that start the real TypeScript language server through LanguageServerManager,
 * in a temporary project that always holds an empty tsconfig.json. Before the server starts, start
 * subscribes to pushed diagnostics on the project's message bus and stores each file's latest
 * messages by file name. The tests wait on these diagnostics to tell that the server has seen an
 * open, edit, save or close. Renames go through renamer, and their dialog, notification and hint
 * output is read back with console. stop shuts every server down after each test.
 */
package dev.ide.lsp

import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import example.typescriptDescriptor
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/** Through the real typescript-language-server, started as the IDE starts it. */
class TypescriptServerTest {
    /**
     * "export function " is 16 characters long, so offset 17 falls inside the name greet.
     */
    private val greet = "export function greet(name: string) {\n  return name;\n}\n"
    private val useGreet = "import { greet } from \"./a\";\ngreet(\"you\");\n"
    private lateinit var project: Project
    /**
     * Keyed by file name alone, and each publish replaces the earlier list for that name.
     */
    private val diagnostics = ConcurrentHashMap<String, List<Diagnostic>>()

    /**
     * The listener is subscribed before the server starts, so no publish that arrives during
     * startup is missed; the return value is everything printed while starting.
     */
    private fun start(vararg files: Pair<String, String>): String = console {
        project = tempProject("tsconfig.json" to "{}", *files)
        project.messageBus.connect().subscribe(
            LanguageServerPushDiagnosticsListener.TOPIC,
            object : LanguageServerPushDiagnosticsListener {
                override fun receivedPushDiagnostics(
                    configuration: LanguageServerConfiguration<*>,
                    params: PublishDiagnosticsParams,
                ) {
                    diagnostics[Paths.get(java.net.URI(params.uri)).fileName.toString()] = params.diagnostics
                }
            },
        )
        runBlocking { LanguageServerManager.getInstance(project).start(typescriptDescriptor()) }
    }

    /**
     * Message texts come from the left side of the Either. A file with no publish yet yields null
     * and so false, which means { true } waits only for a first publish.
     */
    private fun awaitDiagnostics(name: String, expected: (List<String>) -> Boolean) =
        awaitTrue("diagnostics of $name") { diagnostics[name]?.map { it.message.left }?.let(expected) == true }

    /**
     * Reads the current document, which may hold edits that are not saved yet; a file not yet
     * loaded is read from disk.
     */
    private fun text(name: String) = FileDocumentManager.getInstance().getDocument(project.file(name))!!.text

    /**
     * Called directly by the first test as well, so stopAll must tolerate running a second time.
     */
    @AfterEach
    fun stop() = runBlocking { LanguageServerManager.getInstance(project).stopAll() }

    @Test
    fun `a started server is found with its capabilities, shows its progress and diagnostics, and stops`() {
        // Joins the startup output with the output printed while the editor opens, so the progress
        // message can be found in either part.
        val shown = start("a.ts" to "const n: number = \"one\";\n") + console {
            project.openEditor("a.ts")
            awaitDiagnostics("a.ts") { it.any { m -> "not assignable" in m } }
        }
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == "typescript" }
        assertTrue(servers.single().isSupported(project.file("a.ts"), ServerFeatures.TextDocument.rename, null))
        assertEquals(PositionEncoding.UTF16, servers.single().positionEncoding)
        assertTrue("[progress] done: Initializing JS/TS language features" in shown, shown)

        stop()
        assertTrue(LanguageServerManager.getInstance(project).findServerConfigurations { true }.isEmpty())
    }

    @Test
    fun `edits and saves reach the server, and closing drops the document`() {
        // b.ts starts empty, so an empty diagnostic list shows that the server has opened it.
        start("a.ts" to greet, "b.ts" to "")
        val editor = project.openEditor("b.ts")
        awaitDiagnostics("b.ts") { it.isEmpty() }
        runBlocking {
            writeCommandAction(project, "type") {
                // greet returns string, so assigning its result to a number makes the server
                // report "not assignable".
                editor.document.insertString(0, useGreet + "let x: number = greet(\"n\");\n")
            }
        }
        awaitDiagnostics("b.ts") { it.any { m -> "not assignable" in m } }
        runBlocking {
            writeCommandAction(project, "type") {
                // The second line starts at useGreet.length, and "let x: " is 7 characters long,
                // so offsets +7 to +13 cover "number", which becomes "string".
                editor.document.replaceString(useGreet.length + 7, useGreet.length + 13, "string")
            }
        }
        // Saving sends didSave; the next wait checks that the server's view is consistent with the
        // edited text.
        onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        awaitDiagnostics("b.ts") { it.none { m -> "not assignable" in m } }

        // "let " is 4 characters long, so the caret sits on x.
        editor.caretModel.offset = useGreet.length + 4
        onEdt { renamer(editor).performRename("y") }
        assertEquals(useGreet + "let y: string = greet(\"n\");\n", text("b.ts"))
        // The renamed text is on disk as well as in the document.
        assertEquals(text("b.ts"), Files.readString(project.file("b.ts").path))

        // The entry for b.ts is already empty, so it is removed first; otherwise the next wait
        // would pass on the old list instead of one published after the close.
        diagnostics.remove("b.ts")
        onEdt { FileEditorManager.getInstance(project).closeFile(project.file("b.ts")) }
        awaitDiagnostics("b.ts") { it.isEmpty() }
    }

    @Test
    fun `performRename renames the declaration and its uses in other files`() {
        start("a.ts" to greet, "b.ts" to useGreet)
        val editor = project.openEditor("a.ts", caret = 17)
        // Any publish for a.ts will do; it shows that the server has opened the file before the
        // rename is asked for.
        awaitDiagnostics("a.ts") { true }
        onEdt { renamer(editor).performRename("hello") }
        assertEquals(greet.replace("greet", "hello"), text("a.ts"))
        // b.ts was never opened, so its new text is read straight from disk.
        assertEquals(useGreet.replace("greet", "hello"), Files.readString(project.file("b.ts").path))
    }

    @Test
    fun `the interactive rename renames to the answer of its dialog, and a cancelled dialog changes nothing`() {
        start("a.ts" to greet, "b.ts" to useGreet)
        val editor = project.openEditor("a.ts", caret = 17)
        // The dialog's single input is a blank line, and the test expects the text to be
        // unchanged.
        val asked = console("\n") { onEdt { renamer(editor).performRename() } }
        assertTrue("[dialog] Rename: New name for greet: [greet]" in asked, asked)
        assertEquals(greet, text("a.ts"))

        console("salute\n") { onEdt { renamer(editor).performRename() } }
        assertEquals(greet.replace("greet", "salute"), text("a.ts"))
        assertEquals(useGreet.replace("greet", "salute"), text("b.ts"))
    }

    @Test
    fun `linked editing renames a tsx element's opening and closing tag together`() {
        val view = "export const view = <div>hi</div>;\n"
        start("a.tsx" to view)
        // One past the start of the first "div" is inside the opening tag's name; both tags are
        // expected to change.
        val editor = project.openEditor("a.tsx", caret = view.indexOf("div") + 1)
        console("span\n") { onEdt { renamer(editor).performRename() } }
        assertEquals(view.replace("div", "span"), text("a.tsx"))
    }

    @Test
    fun `rename errors show a notification or a hint`() {
        start("a.ts" to greet)
        val editor = project.openEditor("a.ts", caret = 17)
        // The change is refused when it reaches the document, and the failure is reported as an
        // ERROR notification.
        editor.document.setReadOnly(true)
        val readOnly = console { onEdt { renamer(editor).performRename("hello") } }
        assertTrue("[notification ERROR] Cannot rename: A document to change is read-only" in readOnly, readOnly)
        assertEquals(greet, text("a.ts"))

        // Just after "{" there is no symbol, so the server's prepareRename refuses, and this is
        // shown as an editor hint instead.
        editor.caretModel.offset = greet.indexOf("{") + 1
        val nothing = console { onEdt { renamer(editor).performRename() } }
        assertTrue(
            "[hint] a.ts: Cannot rename: Request textDocument/prepareRename failed with message: You cannot rename"
                in nothing,
            nothing,
        )
    }
}
