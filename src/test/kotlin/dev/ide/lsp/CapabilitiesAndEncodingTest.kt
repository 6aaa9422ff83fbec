/*
 * Tests two parts of the client without a running server. The first is the capabilities object the
 * client announces, checked value by value against protocol strings. The second is
 * PositionEncoding's conversion between document offsets and line/character positions in each of
 * the three encodings.
 */
package dev.ide.lsp

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import dev.ide.lsp.impl.ClientCapabilityFactory
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CapabilitiesAndEncodingTest {
    @Test
    fun `client capabilities carry the protocol values`() {
        val capabilities = ClientCapabilityFactory.createClientCapabilities()
        val general = capabilities.general
        assertEquals(listOf("utf-16", "utf-8", "utf-32"), general.positionEncodings)
        assertEquals("ECMAScript ES2020", "${general.regularExpressions.engine} ${general.regularExpressions.version}")
        assertEquals("marked 4.0.10", "${general.markdown.parser} ${general.markdown.version}")
        assertEquals(
            "ul ol li code pre p blockquote em b strong table thead tbody tr th  a img td br  del hr i span",
            general.markdown.allowedTags.joinToString(" "),
        )
        val workspaceEdit = capabilities.workspace.workspaceEdit
        assertEquals(listOf("create", "delete", "rename"), workspaceEdit.resourceOperations)
        assertEquals("textOnlyTransactional", workspaceEdit.failureHandling)
        assertEquals(
            listOf(
                "",
                "quickfix",
                "refactor",
                "refactor.extract",
                "refactor.inline",
                "refactor.rewrite",
                "source",
                "source.organizeImports",
                "source.fixAll",
            ),
            capabilities.textDocument.codeAction.codeActionLiteralSupport.codeActionKind.valueSet,
        )
        assertEquals(listOf("markdown", "plaintext"), capabilities.textDocument.hover.contentFormat)
        assertEquals(
            listOf("plaintext", "markdown"),
            capabilities.textDocument.signatureHelp.signatureInformation.documentationFormat,
        )
        // Every SymbolKind constant must be offered, in declaration order.
        assertEquals(SymbolKind.entries, capabilities.workspace.symbol.symbolKind.valueSet)
        assertTrue("namespace" in capabilities.textDocument.semanticTokens.tokenTypes)
        assertTrue("readonly" in capabilities.textDocument.semanticTokens.tokenModifiers)
    }

    @Test
    fun `positions count UTF-8 bytes, UTF-16 units or code points beyond the BMP`() {
        val document = Document("a\uD83D\uDE00b\nx\u00e9\uD83D\uDE00y")
        val b = 3
        val y = 9
        // Expected columns for b: it follows a (1) and the pair, giving 1+4=5 in UTF-8, 1+2=3 in
        // UTF-16 and 2 in UTF-32. For y: it follows x (1), é (2 bytes, 1 unit) and the pair,
        // giving 7, 4 and 3.
        for ((encoding, bColumn, yColumn) in listOf(
            Triple(PositionEncoding.UTF8, 5, 7),
            Triple(PositionEncoding.UTF16, 3, 4),
            Triple(PositionEncoding.UTF32, 2, 3),
        )) {
            assertEquals(Position(0, bColumn), encoding.offsetToPosition(document, b), "$encoding")
            assertEquals(Position(1, yColumn), encoding.offsetToPosition(document, y), "$encoding")
            assertEquals(
                TextRange(b, y),
                rangeToTextRange(encoding, document, Range(Position(0, bColumn), Position(1, yColumn))),
                "$encoding",
            )
            // Column 99 is past the end of the last line, which has no newline, so the offset
            // clamps to the text length.
            assertEquals(document.textLength, encoding.positionToOffset(document, Position(1, 99)), "$encoding")
        }
        // When no encoding was chosen, the code falls back to UTF-16.
        assertEquals(PositionEncoding.UTF16, PositionEncoding.of(null))
        assertEquals(PositionEncoding.UTF8, PositionEncoding.of("utf-8"))
    }
}
