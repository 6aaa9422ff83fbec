package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/** Asks for the new text of the linked ranges, prefilled with the current one, and writes it into each of them. */
suspend fun startLinkedEditing(editor: Editor, target: LinkedEditingRangeTarget) {
    val server = LanguageServerManager.getInstance(editor.project)
        .findServerConfigurations { it.id == target.serverId }
        .firstOrNull() ?: return
    val newText = askNewName(editor.project, target.placeholder) ?: return
    val ranges = target.ranges.ranges.map { rangeToTextRange(server.positionEncoding, editor.document, it) }
    writeCommandAction(editor.project, LanguageServerMessageBundle.i18n("rename.linked.command")) {
        ranges.sortedByDescending { it.startOffset }
            .forEach { editor.document.replaceString(it.startOffset, it.endOffset, newText) }
    }
}

/** Asks for the new name in a dialog prefilled with [placeholder]; null when the user cancels. */
internal fun askNewName(project: Project, placeholder: String): String? = Messages.showInputDialog(
    project,
    LanguageServerMessageBundle.i18n("rename.dialog.message", placeholder),
    LanguageServerMessageBundle.i18n("rename.dialog.title"),
    null,
    placeholder,
)

/** Tells in the editor why nothing was renamed: the server's error, or nothing to rename at the caret. */
fun showRenameError(editor: Editor, error: ResponseErrorException?) {
    val message = error?.responseError?.message
    HintManager.getInstance().showErrorHint(
        editor,
        if (message != null) LanguageServerMessageBundle.i18n("rename.error.hint", message)
        else LanguageServerMessageBundle.i18n("rename.nothing.hint"),
    )
}
