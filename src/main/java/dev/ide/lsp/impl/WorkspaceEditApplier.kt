/*
 * Applies a workspace edit in one of two ways. When `documentChanges` is present, it is used
 * alone: text edits go to documents, and create, rename and delete go through the virtual file
 * system. Only when it is absent are the per-uri `changes` applied. The text edits of one document
 * are applied from the end backwards.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.WorkspaceEdit
import java.net.URI
import java.nio.file.Paths

/**
 * Applies a server's workspace edit to the documents and files; call it in a write command. A read-only document
 * raises ReadOnlyModificationException.
 */
object WorkspaceEditApplier {
    fun applyWorkspaceEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        // `forEach` on a present list yields Unit, not null, so the `?:` branch with `changes`
        // runs only when `documentChanges` is null.
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                applyTextEdits(
                    encoding,
                    change.left.textDocument.uri,
                    change.left.edits.map { e -> e.map({ it.range to it.newText }, { it.range to it.snippet.value }) },
                )
            } else {
                when (val operation = change.right) {
                    is CreateFile -> {
                        // A missing file is created in its parent directory, which must already
                        // exist. An existing file is emptied only when overwrite is set; otherwise
                        // it is left as it is.
                        val existing = VirtualFileManager.getInstance().findFileByUrl(operation.uri)
                        if (existing == null) directoryOf(operation.uri).createChildData(
                            this,
                            Paths.get(URI(operation.uri)).fileName.toString(),
                        )
                        else if (operation.options?.overwrite == true) existing.setBinaryContent(ByteArray(0))
                    }

                    is RenameFile -> {
                        val file = fileOf(operation.oldUri)
                        val target = Paths.get(URI(operation.newUri))
                        // Moves first and then renames, so a/x.ts to b/y.ts first moves x.ts into
                        // b and then renames it to y.ts. When the target equals the source,
                        // neither step runs.
                        if (target.parent != file.path.parent) file.move(this, directoryOf(operation.newUri))
                        if (target.fileName.toString() != file.name) file.rename(this, target.fileName.toString())
                    }

                    is DeleteFile -> VirtualFileManager.getInstance().findFileByUrl(operation.uri)?.delete(this)
                }
            }
        } ?: edit.changes?.forEach { (uri, edits) ->
            applyTextEdits(encoding, uri, edits.map { it.range to it.newText })
        }
    }

    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<Pair<Range, String>>) {
        val document = FileDocumentManager.getInstance().getDocument(fileOf(uri))!!
        // From the end backwards, so that no edit moves the text of the next;
        // at one offset, the last edit goes in first
        edits.map { (range, text) -> rangeToTextRange(encoding, document, range) to text }
            .sortedBy { it.first.startOffset }
            .asReversed()
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun fileOf(uri: String): VirtualFile =
        requireNotNull(VirtualFileManager.getInstance().findFileByUrl(uri)) { "No file at $uri" }

    /**
     * The parent directory must already exist; otherwise `fileOf` throws.
     */
    private fun directoryOf(uri: String) = fileOf(Paths.get(URI(uri)).parent.toUri().toString())
}
