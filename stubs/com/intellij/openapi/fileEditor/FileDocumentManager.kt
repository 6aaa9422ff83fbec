// Stand-in for the IntelliJ Platform's file document manager: one document per file, loaded on first use, saved
// when its text differs from the file, reloaded when the file changes on disk while the document has no unsaved edits.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.BulkFileListener
import com.intellij.openapi.vfs.VFileContentChangeEvent
import com.intellij.openapi.vfs.VFileEvent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() : BulkFileListener {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val savedTexts = ConcurrentHashMap<Document, String>()

    /**
     * In this stub, every file that is not a directory gets a document, decoded as UTF-8. The
     * platform returns null for binary file types and decodes text with the file's own charset.
     */
    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory) return null
        return documents.computeIfAbsent(file) {
            val text = String(file.contentsToByteArray(), Charsets.UTF_8)
            Document(text).also {
                savedTexts[it] = text
                it.setReadOnly(!file.isWritable)
            }
        }
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        val text = document.text
        if (savedTexts.put(document, text) == text) return
        file.setBinaryContent(text.toByteArray())
        ApplicationManager.getApplication()
            .messageBus
            .syncPublisher(FileDocumentManagerListener.TOPIC)
            .afterDocumentSaved(document)
    }

    fun saveAllDocuments() = documents.values.forEach(::saveDocument)

    override fun after(events: List<VFileEvent>) {
        for (event in events.filterIsInstance<VFileContentChangeEvent>()) {
            val file = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(event.path)) ?: continue
            val document = documents[file] ?: continue
            val text = String(file.contentsToByteArray(), Charsets.UTF_8)
            if (document.text == savedTexts[document] && text != document.text) {
                savedTexts[document] = text
                document.setText(text)
            }
        }
    }

    companion object {
        private val instance = FileDocumentManager().also {
            ApplicationManager.getApplication().messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, it)
        }

        @JvmStatic
        fun getInstance() = instance
    }
}

interface FileDocumentManagerListener {
    fun afterDocumentSaved(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic("document save", FileDocumentManagerListener::class.java)
    }
}
