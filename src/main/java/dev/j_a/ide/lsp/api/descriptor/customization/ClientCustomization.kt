/*
 * Holds the overridable hooks through which a descriptor changes client behaviour: how the text at
 * a caret is cut into an identifier, and how server messages reach the user. Each hook is an open
 * class with a working default, reached through ClientCustomization, so a subclass overrides only
 * the members it wants to change.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
}

open class LanguageSyntaxSupport {
    /** The identifier at [offset] (Java's identifier characters), or null where there is none. */
    open fun findIdentifierRange(document: Document, offset: Int, file: VirtualFile?): TextRange? {
        val text = document.charsSequence
        var start = offset
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        var end = offset
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}

/** How the server's messages reach the user: log messages are suppressed, the others are notifications. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Notification, Suppressed }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /**
     * Only the Log type is suppressed; Error, Warning and Info all become notifications.
     */
    open fun getMessageType(params: MessageParams) =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup("Language server: $type")

    open fun showMessage(project: Project, params: MessageParams, display: MessageDisplayType, serverName: String) {
        // Info, Log and any other type are shown as information. The notification's title is
        // serverName.
        val type = when (params.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
            .createNotification(serverName, params.message, type)
            .notify(project)
    }
}
