/*
 * Wraps one started server for the IDE's features: its project, descriptor, session and initialize
 * result. `isSupported` allows a feature on a file only when the descriptor serves the file, the
 * client announced the client feature (if one is given), and the server, statically or through
 * registrations, offers the server feature. Requests go to the session's server.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.services.LanguageServer

/** A running language server as the IDE's features see it. */
class LanguageServerConfiguration<T : LanguageServer>(
    val project: Project,
    val descriptor: LanguageServerDescriptor<T>,
    internal val session: ServerSession<T>,
    private val clientCapabilities: ClientCapabilities,
    val initializeResult: InitializeResult,
    private val capabilitiesStore: ServerCapabilitiesStore,
) {
    val id: String get() = descriptor.id
    val serverInfo get() = initializeResult.serverInfo
    val serverCapabilities get() = initializeResult.capabilities
    /**
     * Read once from the initialize result; every position conversion for this server uses it.
     */
    val positionEncoding = PositionEncoding.of(initializeResult.capabilities.positionEncoding)

    /** Whether this server serves [file] with [serverFeature], and the client announced [clientFeature]. */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?) =
        descriptor.isSupported(file) &&
            (clientFeature == null || clientCapabilities.contains(clientFeature)) &&
            serverFeature.isSupported(serverCapabilities, capabilitiesStore)

    /**
     * Runs `request` with the suspending server as receiver, suspending until it returns.
     */
    suspend fun <R> sendRequestAsync(request: suspend SuspendingLanguageServer<T>.() -> R): R =
        session.languageServer.request()
}
