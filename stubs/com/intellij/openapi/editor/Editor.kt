// Stand-in for the IntelliJ Platform's documents and editors: in-memory text with listeners, and an editor with a
// caret.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: CharSequence) {
    @Volatile
    var text: String = text.toString()
        private set

    var isWritable = true
        private set

    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    val charsSequence: CharSequence get() = text
    val textLength: Int get() = text.length
    val lineCount: Int get() = text.count { it == '\n' } + 1

    fun getLineNumber(offset: Int): Int = (0 until offset).count { text[it] == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = text.indexOf('\n', offset).also { require(it >= 0) { "No line $line" } } + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int =
        text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }

    fun setReadOnly(readOnly: Boolean) {
        isWritable = !readOnly
    }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    fun setText(s: CharSequence) = replaceString(0, text.length, s)

    /**
     * In this stub, a change needs no write action and may come from any thread; the platform's
     * document asserts write access.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this)
        val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        text = text.replaceRange(startOffset, endOffset, s)
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }
}

class ReadOnlyModificationException(val document: Document) : RuntimeException("Document is read-only")

class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
) {
    val oldLength: Int get() = oldFragment.length
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}

    fun documentChanged(event: DocumentEvent) {}
}

class CaretModel {
    var offset = 0
}

class Editor(val project: Project, val document: Document, val virtualFile: VirtualFile) {
    val caretModel = CaretModel()
}
