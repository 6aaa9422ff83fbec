package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.Range

/** How a server counts the characters of a position: in UTF-8 bytes, UTF-16 code units or code points. */
enum class PositionEncoding(val kind: String) {
    UTF8(PositionEncodingKind.UTF8),
    UTF16(PositionEncodingKind.UTF16),
    UTF32(PositionEncodingKind.UTF32);

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var character = 0
        var index = document.getLineStartOffset(line)
        while (index < offset) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** The offset of [position]; a position past its line's end stands for the end of the line. */
    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val lineEnd = document.getLineEndOffset(position.line)
        var index = document.getLineStartOffset(position.line)
        var character = 0
        while (index < lineEnd && character < position.character) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return index
    }

    private fun units(codePoint: Int) = when (this) {
        UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    companion object {
        /** The encoding a server chose in its initialize result; UTF-16 where it chose none. */
        @JvmStatic
        fun of(kind: String?) = entries.firstOrNull { it.kind == kind } ?: UTF16
    }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range) =
    TextRange(encoding.positionToOffset(document, range.start), encoding.positionToOffset(document, range.end))
