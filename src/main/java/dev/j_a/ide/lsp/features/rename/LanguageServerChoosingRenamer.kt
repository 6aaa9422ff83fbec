/*
 * Implements a rename for files handled by language servers, using the project, editor, file and
 * caret offset read from the data context. The interactive entry point first asks servers that
 * support linked editing ranges for ranges at the caret, and starts linked editing with the first
 * non-empty answer. Otherwise it goes through servers that support rename, optionally sends
 * prepareRename to choose the placeholder, asks the user for a name and applies the returned
 * workspace edit in a write command. Server requests run inside a blocking modal progress task,
 * and UI work is switched to the EDT. Text shown to the user comes from stored strings that the
 * companion object decodes lazily.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Keeps only the data context. Each entry point reads project, editor and file from it again, and
 * returns silently if any of them is missing.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-25724, 23671))

    override fun performRename() {
        // The caret and the editor are read directly below, before the modal task starts, so this
        // must run on the EDT.
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The caret offset is captured once here. Every later position sent to a server is
        // converted from this same offset using that server's own position encoding.
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        // Saves all open documents before any server is asked. The same call after the modal task
        // writes out the documents changed by the rename.
        FileDocumentManager.getInstance().saveAllDocuments()

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(-25721, 2694)),
        ) {
            // Linked editing takes precedence: the dialog-based rename runs only when no server
            // returned non-empty linked ranges.
            if (!renameWithLinkedEditingRanges(project, fileUri, file, editor, document, editorOffset)) {
                performInteractiveLanguageServerRename(project, file, editor, editorOffset, fileUri)
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        // This variant skips linked editing and the dialog. When JVM assertions are enabled, the
        // assertion fails outside unit-test mode.
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decryptString(-25716, 24748)
        }

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }
        // With no supporting server, nothing is saved and no progress is shown.
        if (servers.isEmpty()) return

        FileDocumentManager.getInstance().saveAllDocuments()

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(-25723, -16860)),
        ) {
            val textDocument = fileUri.asIdentifier()
            for (server in servers) {
                // The position is recomputed for each server because each configuration may use a
                // different position encoding, so the same offset can map to a different character
                // column.
                val symbolPosition = server.positionEncoding.offsetToPosition(document, editorOffset)
                // applyRename returns true once a server has answered, even with no edits, so
                // later servers are not asked. It returns false after a read-only or
                // response-error notification, and then the next server is tried.
                if (applyRename(server, textDocument, symbolPosition, newName)) {
                    break
                }
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Tries servers in order until one accepts the symbol at the caret. A ResponseErrorException
     * that escapes the per-server call ends the loop early; applyRename catches its own, so such
     * an exception comes from prepareRename.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri,
    ) {
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }
        var renameError: ResponseErrorException? = null

        try {
            val textDocument = fileUri.asIdentifier()

            for (server in servers) {
                if (performInteractiveLanguageServerRename(project, server, editor, editorOffset, virtualFile, textDocument)) {
                    return
                }
            }
        } catch (ex: ResponseErrorException) {
            renameError = ex
        }

        // Also reached when every server declined, and then renameError is still null. After a
        // caught exception it holds that exception.
        withContext(Dispatchers.EDT) {
            showRenameError(editor, renameError)
        }
    }

    /**
     * Returns true once this server has produced a placeholder, whether or not the user then
     * confirms a name. Returning false lets the caller try the next server.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
        documentIdentifier: TextDocumentIdentifier,
    ): Boolean {
        val position = readAction {
            configuration.positionEncoding.offsetToPosition(editor.document, editorOffset)
        }
        // prepareRename is sent only when the server supports it for this file. Otherwise
        // targetTextRange stays null and the identifier range found locally is used.
        val needsPrepareRename = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val targetTextRange: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
            if (needsPrepareRename) {
                configuration.sendRequestAsync {
                    prepareRenameRequest(documentIdentifier, position)
                }
            } else {
                null
            }

        // A server that supports prepareRename but answers null is treated as having no renamable
        // symbol at the caret, so it is skipped.
        if (needsPrepareRename && targetTextRange == null) {
            return false
        }

        // With no prepareRename result, or a default-behavior answer whose flag is true, the
        // identifier range around the caret comes from the language syntax support. A plain Range
        // or a PrepareRenameResult is converted to a text range, so a Range over columns 4 to 9 of
        // a line yields the text between those columns. A default-behavior answer whose flag is
        // false falls to null.
        val initialPlaceholder = readAction {
            editor.document.charsSequence.let { charsSequence ->
                val targetRange =
                    when {
                        // unsupported
                        targetTextRange == null ->
                            configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                                editor.document,
                                editorOffset,
                                null,
                            )

                        targetTextRange.isFirst ->
                            rangeToTextRange(
                                configuration.positionEncoding,
                                editor.document,
                                targetTextRange.first,
                            )

                        targetTextRange.isSecond ->
                            rangeToTextRange(
                                configuration.positionEncoding,
                                editor.document,
                                targetTextRange.second.range,
                            )

                        targetTextRange.isThird && targetTextRange.third.isDefaultBehavior ->
                            configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                                editor.document,
                                editorOffset,
                                null,
                            )

                        else ->
                            null
                    }

                targetRange?.subSequence(charsSequence)?.toString()
            }
        }
        // Null means there is no usable range, so the caller moves on to the next server.
        if (initialPlaceholder == null) return false

        withContext(Dispatchers.EDT) {
            // The dialog runs on the EDT. If the user cancels it, the method still returns true,
            // so no other server is asked.
            val newName = askNewName(project, initialPlaceholder) ?: return@withContext
            applyRename(configuration, documentIdentifier, position, newName)
        }

        return true
    }

    /**
     * Sends textDocument/rename to one server and applies the result. Returns true when the server
     * answered, and false after a read-only or response error has been reported as a notification.
     */
    private suspend fun applyRename(
        server: LanguageServerConfiguration<*>,
        textDocument: TextDocumentIdentifier,
        position: Position,
        name: String,
    ): Boolean {
        try {
            val edits =
                server.sendRequestAsync {
                    renameRequest(textDocument, position, name)
                }
            // A null result from the server still counts as handled and leads to true.
            if (edits != null) {
                // All edits of the workspace edit are applied inside one write command for the
                // server's project, so they form a single command.
                writeCommandAction(
                    server.project,
                    RefactoringBundle.message(decryptString(-25713, -26810)),
                ) {
                    WorkspaceEditApplier.applyWorkspaceEdit(server.positionEncoding, edits)
                }
            }
            return true
        } catch (ex: CancellationException) {
            // Cancellation of the modal progress is rethrown unchanged, never turned into a
            // notification or a false result.
            throw ex
        } catch (ex: ReadOnlyModificationException) {
            // Raised when an edit targets a read-only document. It is reported in the server's
            // rename-error message group, and the method falls through to return false.
            server
                .descriptor
                .clientCustomization
                .windowUserInterfaceSupport
                .getMessageGroup(
                    ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError,
                ).createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-25714, -14957)),
                    LanguageServerMessageBundle.i18n(decryptString(-25728, -1316)),
                    NotificationType.ERROR,
                ).notify(server.project)
        } catch (ex: ResponseErrorException) {
            // When the response error carries a message, the text includes the error code and that
            // message escaped for HTML, so the server's text shows literally. Otherwise a generic
            // text is used.
            val message =
                ex
                    .responseError
                    ?.message
                    ?.let {
                        LanguageServerMessageBundle.i18n(
                            decryptString(-25726, -22120),
                            ex.responseError.code,
                            MarkupEscaping.escapeForHtml(ex.responseError.message),
                        )
                    }
                    ?: LanguageServerMessageBundle.i18n(decryptString(-25727, -6195))
            server
                .descriptor
                .clientCustomization
                .windowUserInterfaceSupport
                .getMessageGroup(
                    ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError,
                ).createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-25722, -4373)),
                    message,
                    NotificationType.ERROR,
                ).notify(server.project)
        }

        // Reached only after one of the two reported errors.
        return false
    }

    /**
     * Asks each server that supports linked editing ranges for ranges at the offset, in order. The
     * first non-empty answer starts linked editing and returns true; false means no server gave
     * ranges.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int,
    ): Boolean {
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(
                virtualFile,
                ServerFeatures.TextDocument.linkedEditingRange,
                ClientFeatures.TextDocument.linkedEditingRanges,
            )
        }

        for (server in servers) {
            val position =
                readAction {
                    server.positionEncoding.offsetToPosition(document, fileOffset)
                }
            val params =
                LinkedEditingRangeParams().also {
                    it.textDocument = fileUri.asIdentifier()
                    it.position = position
                }

            val linkedRanges: LinkedEditingRanges? =
                server
                    .sendRequestAsync { linkedEditingRangeRequest(params) }
            // Only the first range supplies the placeholder text, while the complete
            // LinkedEditingRanges object goes to the target.
            if (linkedRanges != null && linkedRanges.ranges.isNotEmpty()) {
                val textRange =
                    readAction {
                        rangeToTextRange(server.positionEncoding, document, linkedRanges.ranges.first())
                    }
                val initialPlaceholder =
                    textRange.subSequence(document.charsSequence).toString()
                // The target records the placeholder, the file, the original offset, the server id
                // and all ranges for the linked editing session.
                val target =
                    LinkedEditingRangeTarget(
                        initialPlaceholder,
                        DocumentUri.of(virtualFile),
                        fileOffset,
                        server.id,
                        linkedRanges,
                    )
                // Editor changes must happen on the EDT, so linked editing is started after
                // switching from the progress coroutine.
                withContext(Dispatchers.EDT) {
                    startLinkedEditing(editor, target)
                }
                return true
            }
        }

        return false
    }

    companion object {
        /**
         * Seven masks, cycled by a character's index within its piece (i % 7) and combined with
         * the block key in the first decoding pass.
         */
        private val PIECE_MASKS = intArrayOf(15, 22, 40, 10, 111, 69, 10)

        /**
         * 256 entries, indexed by the low byte of a stored string's first char, giving the value
         * subtracted from both seed bytes.
         */
        private val KEY_TABLE = intArrayOf(
            163, 129, 149, 6, 104, 58, 107, 217, 53, 221, 232, 70, 110, 90, 195, 203,
            204, 190, 52, 147, 108, 67, 44, 18, 214, 124, 39, 76, 33, 93, 197, 48,
            212, 87, 170, 176, 153, 131, 50, 177, 116, 219, 9, 216, 0, 71, 98, 54,
            240, 8, 105, 60, 86, 156, 113, 242, 133, 243, 17, 152, 19, 228, 122, 194,
            12, 34, 75, 73, 255, 128, 41, 208, 25, 188, 89, 95, 244, 157, 141, 22,
            32, 250, 13, 28, 7, 106, 49, 100, 158, 207, 77, 24, 85, 151, 173, 74,
            198, 23, 31, 167, 239, 134, 68, 35, 136, 14, 143, 199, 117, 189, 220, 42,
            180, 97, 178, 202, 236, 102, 69, 230, 142, 5, 183, 56, 61, 235, 247, 115,
            140, 132, 103, 46, 191, 155, 126, 15, 91, 226, 109, 251, 223, 227, 187, 150,
            146, 99, 79, 249, 92, 21, 184, 120, 3, 139, 114, 135, 168, 123, 137, 231,
            213, 127, 185, 159, 186, 1, 166, 238, 80, 253, 192, 222, 144, 201, 224, 51,
            63, 55, 206, 254, 193, 72, 229, 225, 10, 64, 29, 88, 78, 38, 138, 112,
            215, 164, 26, 118, 130, 125, 148, 162, 233, 210, 119, 30, 83, 172, 27, 4,
            47, 37, 245, 171, 16, 234, 179, 62, 65, 218, 59, 36, 248, 252, 160, 82,
            43, 181, 84, 182, 165, 169, 241, 161, 237, 45, 209, 205, 211, 196, 2, 154,
            20, 145, 66, 96, 11, 57, 40, 111, 94, 101, 246, 200, 175, 121, 174, 81,
        )

        /**
         * Holds the twelve pieces after the first decoding pass. decodedStrings caches the second
         * pass for each index and starts all null.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Two packed blocks; every piece after the first of a block is preceded by its length as a char.
            val strings = arrayOfNulls<String>(12)
            var count = 0
            val blocks = arrayOf("\u001b\u0018\u00f7lU\u00ae\u00ac\u00daIJ\u0005\u00b0\u00867]\u00c5I\u00eaf\u00fa\u00f4y\u00a9V\u00abe\u00f2\niJ\u00a5\"\u0099\u00cdU9m", "{\u00f9\u00ecG!\u00dc5\u009eg~\u0087\u0093\u00b8\u00eb\u00a3\u0011\u0012^wH\u0096\u00b5\u00e6\u00a7\u00cb3\u0091\u00d0\u00d5,\u00e9\u00ed\u00fc\u00ee\u00f2\u000f}\u00dco\u0010o\u00f0]\u001b\u00d7\u00dd\u00a4\u009b B\u0093\$\u0016kA\u0015\u0094\u0096\u0083\u00ca\u00bb_L\u0005\u00b8\u0096\u008d\u00e6D\u0099\u00d0\u00835A\u0086FYp\u00bb\u00bfW\u00ebu\u0001\u0094\u00b2\u00efT\u0001]!\u0010|\u0081\u00f7\u008c\u00ca\u0080A\u00db.@+9S\u00bd^B\u008e\u0010a,\u001d\u0097\u00df \u000f\u00d2\u00c4*\u00f5\u001a\u00ec\u008c'\u0086\u00e2S\$\u00d6\u00b0\u00cb\u000e\u00b2\u00c7m\u0016\u009c\u00f4\u0009\u00aa\u00d4\u0010\u00c2\u00b2wg\u00ce\u0082P\u00e8\u009a\u00acs\u0089\u00f1M\u00050\u00eft\u00db\u008bG\"r\u00ae\u00cd\u00ad\u0005\u0081\u00b1(\u00fd\u0003\u0084\u008e\u00a1\u00e7\u00ae\u00c8 \\\\;\u00a5V\u00a6\u00b6\u0006\"\u0016a\u00b2A\u0005v\u00faM\u000c\u00cc\u0015\u001a\u00da\u00ffo\u00ee\u00ef\u0010\u00a2\u00fa\u00b93I\u00d8C\u008e\u00a1\u008c\u0099\u0086\u00b2)4\u00be\u00d2mt\u00ca*`K\u0014\u00b5|-\u00b7\u0082\u00c1\u0082\u00ef\u000f\u0012z\u00f6\u00eb\u00880y-p4\u00f5'|\u00cc\u008b\u00ecF'rQ\u001f\u00bf")
            // Length of each block's first piece. Every later length comes from the single char in
            // front of its piece.
            val firstLengths = intArrayOf('%'.code, '\u0010'.code)
            val keys = intArrayOf(99, 82)
            for (block in blocks.indices) {
                val data = blocks[block]
                var pieceLength = firstLengths[block]
                var position = 0
                while (true) {
                    // For example, with a first length of 3, chars 0 to 2 form the first piece,
                    // the char at 3 gives the next length n, and the next piece spans chars 4 to 3
                    // + n.
                    val chars = data.substring(position, position + pieceLength).toCharArray()
                    for (i in chars.indices) {
                        // Each char is XORed with the block key combined with the mask for its
                        // position within the piece.
                        chars[i] = (chars[i].code xor (keys[block] xor PIECE_MASKS[i % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    position += pieceLength
                    // A block ends when a piece ends exactly at the end of the data, so no length
                    // char follows its last piece.
                    if (position >= data.length) {
                        break
                    }
                    pieceLength = data[position].code
                    position++
                }
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        // Decodes a stored string on first use and caches the result.
        private fun decryptString(id: Int, seed: Int): String {
            // The id is XORed with a fixed constant and cut to 16 bits to give the array index.
            // The result must fall within 0 to 11, or the lookup throws.
            val index = (id xor 0xffff9b86.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                val start = KEY_TABLE[chars[0].code and 0xff]
                // Both running keys start from one byte of the seed minus the table value, wrapped
                // into 0 to 255. For example, a low byte of 10 and a table value of 200 give 10 -
                // 200 + 256 = 66.
                var evenKey = (seed and 0xff) - start
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - start
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each char, its key is
                // rotated right by three bits within a byte and XORed with the char just decoded,
                // so a key of 1 becomes 32 before that XOR.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded string is interned and cached, so later calls with the same id skip
                // decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
