/*
 * Starting a server launches its process, connects lsp4j's launcher to its streams with the client
 * bridge as local service, and completes the initialize handshake. It then records the server and
 * starts its document synchronizer on the EDT. Stopping undoes these steps in reverse: it detaches
 * the synchronizer, runs shutdown and exit, ends the process, then cancels the scope and drops
 * progress. The list of running servers is shared by lookups, starts and stops.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import dev.ide.lsp.features.documentSynchronization.DocumentSynchronizer
import dev.ide.lsp.impl.ClientCapabilityFactory
import dev.ide.lsp.impl.LanguageServerClient
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientBridge
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Starts, finds and stops the language servers of a project. */
class LanguageServerManager(private val project: Project) {
    /**
     * Everything `stop` needs to undo one start.
     */
    private class RunningServer(
        val configuration: LanguageServerConfiguration<*>,
        val client: LanguageServerClient,
        val process: Process,
        val synchronizer: DocumentSynchronizer,
    )

    /**
     * Copy-on-write, so `stopAll` walks a snapshot while `stop` removes entries.
     */
    private val servers = CopyOnWriteArrayList<RunningServer>()

    fun findServerConfigurations(
        predicate: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>> =
        servers.map { it.configuration }.filter(predicate)

    /**
     * Starts the server of [descriptor] in the project's folder, initializes it, and sends it the open documents it
     * serves.
     */
    suspend fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>): LanguageServerConfiguration<T> {
        // Started on the IO dispatcher in the project's folder; the server's stderr is inherited,
        // so its log shows on this process's console.
        val process = withContext(Dispatchers.IO) {
            ProcessBuilder(descriptor.commandLine)
                .directory(File(project.basePath))
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
        }
        val capabilities = ClientCapabilityFactory.createClientCapabilities()
        val client = LanguageServerClient(project, descriptor, IntWorkDoneSequence(), capabilities)
        // With SupervisorJob, a failing message handler does not cancel the scope; the handler
        // logs the failure instead.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
            descriptor.serverSupport.logger.warn("Handling a message of the server failed", e)
        })
        val launcher = Launcher.Builder<T>()
            .setLocalService(LanguageClientBridge(client, scope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // Listening starts before the first request; otherwise the answer to initialize would
        // never be read.
        launcher.startListening()
        val server = launcher.remoteProxy
        val session = ServerSession(SuspendingLanguageServer(server), scope)
        // The client gets the session before initialize, so messages from the server during the
        // handshake can reach it.
        client.setServer(session)

        val params = InitializeParams()
        params.processId = ProcessHandle.current().pid().toInt()
        params.workspaceFolders = client.getWorkspaceFolders()
        // The root is the first workspace folder, or null when there are none.
        params.rootUri = params.workspaceFolders.firstOrNull()?.uri
        params.capabilities = capabilities
        val configuration = LanguageServerConfiguration(
            project,
            descriptor,
            session,
            capabilities,
            server.initialize(params).await(),
            client.capabilitiesStore,
        )
        client.setConfiguration(configuration)
        // initialized is sent only after the initialize answer arrived and the client has its
        // configuration.
        server.initialized(InitializedParams())

        val synchronizer = DocumentSynchronizer(configuration, client)
        // Recorded before the synchronizer starts, so `findServerConfigurations` already returns
        // it when the first didOpen goes out.
        servers += RunningServer(configuration, client, process, synchronizer)
        // `DocumentSynchronizer.start` must run on the EDT.
        withContext(Dispatchers.EDT) { synchronizer.start() }
        return configuration
    }

    /** Shuts the server down and ends its process. */
    suspend fun stop(configuration: LanguageServerConfiguration<*>) {
        // Matches by identity; a configuration that is not running is ignored.
        val running = servers.find { it.configuration === configuration } ?: return
        servers -= running
        // Detached first, so editor events after this point are no longer turned into
        // notifications.
        withContext(Dispatchers.EDT) { running.synchronizer.dispose() }
        val server = configuration.session.languageServer.server
        // Waits at most 5 seconds for the shutdown answer. A timeout is ignored, and exit is sent
        // either way.
        withTimeoutOrNull(SHUTDOWN_MILLIS) { server.shutdown().await() }
        server.exit()
        withContext(Dispatchers.IO) {
            // The process gets 5 more seconds to end by itself before it is destroyed.
            if (!running.process.waitFor(SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS)) running.process.destroy()
        }
        // The scope is cancelled only after the process has ended, so no running handler loses its
        // scope early.
        configuration.session.coroutineScope.cancel()
        running.client.disposeProgress()
    }

    suspend fun stopAll() = servers.forEach { stop(it.configuration) }

    companion object {
        private const val SHUTDOWN_MILLIS = 5000L

        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
