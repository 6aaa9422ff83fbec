package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Paths

/**
 * A document's URI as the protocol names it. File URIs are written the way the IDE writes them,
 * so that the same file always gives an equal URI, whoever named it.
 */
data class DocumentUri(val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    override fun toString() = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile) = DocumentUri(file.url)

        @JvmStatic
        fun of(uri: String) = DocumentUri(if (uri.startsWith("file:")) Paths.get(URI(uri)).toUri().toString() else uri)
    }
}
