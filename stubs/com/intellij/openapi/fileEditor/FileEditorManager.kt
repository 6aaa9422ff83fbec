// Stand-in for the IntelliJ Platform's editor manager: the files open in editors, announced to the project's bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileEditorManager(private val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()

    val openFiles: List<VirtualFile> get() = editors.keys.toList()

    /**
     * The focusEditor argument is ignored in this stub, unlike the IntelliJ Platform, where it
     * decides whether the opened editor takes the focus.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Editor {
        editors[file]?.let { return it }
        val editor = Editor(project, FileDocumentManager.getInstance().getDocument(file)!!, file)
        editors[file] = editor
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        return editor
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) != null)
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor", FileEditorManagerListener::class.java)
    }
}
