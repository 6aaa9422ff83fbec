/*
 * Serves the client side of a Language Server Protocol connection for one project. It handles what
 * the server sends: capability registration, workspace edits, pushed diagnostics, messages,
 * document opening, configuration queries, progress and partial results. Incoming events are
 * routed to the capabilities store, to a work-done progress manager, to partial-result collectors
 * held by the server session, or to project message-bus listeners. The server session and
 * configuration are set later through setters; most handlers check that they are set before use. A
 * companion object turns numbered string constants into text and caches each one after the first
 * lookup.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.CapabilitiesStoreImpl
import dev.j_a.ide.lsp.WorkDoneProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Each instance is tied to one project and one descriptor, and the client capabilities it was
 * created with are checked before progress notifications are handled. setServer and
 * setConfiguration must be called before server-dependent work such as partial-result dispatch and
 * refresh requests.
 */
open class LanguageServerClient(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, LanguageServerAdapter {

    /**
     * Set through setServer. Only the progress-cancel callback checks isInitialized first;
     * dispatchProgress reads it without checking, so partial results arriving before setServer hit
     * an uninitialized lateinit.
     */
    private lateinit var server: ServerSession<out LanguageServer>
    /**
     * Supplies the position encoding and server info. applyWorkspaceEdit and publishDiagnostics
     * return early without it, and the message handlers fall back to a bundle name.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * Receives the dynamic registrations and unregistrations sent by the server.
     */
    internal val capabilitiesStore: ServerCapabilitiesStore =
        CapabilitiesStoreImpl()

    /**
     * A copy-on-write set, so lookups from any thread need no lock while manage and unmanage
     * change it.
     */
    private val openUris = CopyOnWriteArraySet<DocumentUri>()

    override fun isManaged(uri: DocumentUri): Boolean = uri in openUris

    /**
     * Returns false when the file's URI is already present, so a repeated manage call leaves the
     * set unchanged.
     */
    override fun manage(file: VirtualFile): Boolean =
        openUris.add(DocumentUri.of(file))

    override fun unmanage(uri: DocumentUri): Boolean {
        // The result of remove tells whether the URI was tracked at all; an unknown URI is only
        // logged, not treated as an error.
        val wasPresent = openUris.remove(uri)
        if (!wasPresent) {
            LOG.warn(str(27504, -30127) + uri)
        }
        return wasPresent
    }

    // Called with the token of a progress the user cancelled
    private val progress =
        WorkDoneProgressManager(project) { token ->
            if (!::server.isInitialized) {
                // Cancellation can arrive before setServer; in that case the token is only logged
                // and nothing is sent to the server.
                LOG.warn(str(27488, 19479) + token)
            } else {
                // Sent on the session's coroutine scope so the progress manager's callback returns
                // without waiting on the server connection.
                server.coroutineScope.launch {
                    server.languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
                }
            }
        }

    /**
     * Only logs an error when the feature was not declared in the client capabilities; the caller
     * goes on handling the message either way.
     */
    private fun ensureFeature(clientFeature: ClientFeature) {
        if (!clientCapabilities.contains(clientFeature))
            LOG.error(str(27517, -13975) + clientFeature)
    }

    fun setServer(server: ServerSession<*>) {
        this.server = server
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    /**
     * Disposes the work done progress tracking, failures are only logged.
     */
    internal fun disposeProgress() {
        // Disposal failures are logged at warn level under the RunSafely class logger, not under
        // this class's LOG.
        try {
            progress.dispose()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // swallowed by the general Exception catch below.
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(
                str(27514, -11832),
                e,
            )
        }
    }

    /**
     * The token is handed to progress.cancel, which ends the local progress tracking for it.
     */
    override fun handleWorkDoneToken(token: Either<String, Int>) {
        LOG.debug(str(27518, 17363) + token)
        progress.cancel(token)
    }

    override suspend fun registerCapabilities(
        params: RegistrationParams,
    ) = params.registrations.forEach {
        capabilitiesStore.register(it)
    }

    override suspend fun unregisterCapabilities(
        params: UnregistrationParams,
    ) = params.unregisterations.forEach {
        capabilitiesStore.unregister(it)
    }

    override suspend fun applyWorkspaceEdit(
        params: ApplyWorkspaceEditParams,
    ): ApplyWorkspaceEditResponse {

        // The position encoding comes from the configuration, so without it the edit cannot be
        // mapped to document offsets and failure is reported to the server.
        if (!::configuration.isInitialized) {
            LOG.error(str(27511, 19445))
            return ApplyWorkspaceEditResponse(false)
        }

        // Running inside a write command makes the edit one undoable step; the server's label
        // names it, or a bundle text when the label is null.
        writeCommandAction(
            project,
            params.label ?: LanguageServerMessageBundle.i18n(str(27489, 7475)),
        ) {
            WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, params.edit)
        }

        // Committing on the EDT brings the PSI up to date with the edited documents before success
        // is reported to the server.
        withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocuments() }

        // Reports success whenever the configuration was set.
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(obj: Any?) {
    }

    override suspend fun publishDiagnostics(
        params: PublishDiagnosticsParams,
    ) {
        // Listeners receive the configuration, so diagnostics that arrive before setConfiguration
        // are logged and dropped.
        if (!::configuration.isInitialized) {
            LOG.error(str(27507, -14808))
            return
        }

        // syncPublisher calls every subscriber on this thread; all receivedPushDiagnostics calls
        // finish before any afterReceivedPushDiagnostics call starts.
        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        listener.receivedPushDiagnostics(configuration, params)
        listener.afterReceivedPushDiagnostics(configuration, params)

        // request an editor refresh for the affected document
        requestRefresh(
            reason = LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            scope = DocumentUri.of(params.uri),
        )
    }

    override suspend fun showMessage(
        params: MessageParams,
    ) {
        // Every message is written to the server's own logger at debug level, including ones the
        // UI support suppresses below.
        descriptor.serverSupport.logger.debug(
            str(27516, 6175) + params.type + str(27519, 30999) + params.message,
        )

        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageDisplay = windowUserInterfaceSupport.getMessageType(params)
        // The descriptor's UI customization may suppress a message type; such messages stop here
        // after being logged.
        if (messageDisplay == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed)
            return

        // The name shown is the one from the server's info when available; before
        // setConfiguration, or without server info, a bundle text is used.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(str(27512, 26370))

        withContext(Dispatchers.EDT) {
            windowUserInterfaceSupport.showMessage(
                project,
                params,
                messageDisplay,
                serverName,
            )
        }
    }

    override suspend fun showMessageRequest(
        params: ShowMessageRequestParams,
    ): MessageActionItem? {

        // Under unit tests no dialog is shown and null goes back, which the protocol reads as no
        // action chosen.
        if (ApplicationManager.getApplication().isUnitTestMode)
            return null

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(str(27490, 11057))

        return withContext(Dispatchers.EDT) {
            val actions = params.actions.orEmpty()
            // Button titles follow the order of params.actions and the first button is the
            // default, so the returned index maps straight back to an action.
            val choice = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                messageIcon(params.type),
            )
            // getOrNull turns a closed dialog or any out-of-range index into null; with no actions
            // there are no buttons and any index gives null.
            actions.getOrNull(choice)
        }
    }

    override suspend fun showDocument(
        params: ShowDocumentParams,
    ): ShowDocumentResult =
        withContext(Dispatchers.EDT) {
            // The URI is looked up as a VFS URL; a file not found there is reported as not shown,
            // without an error.
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file == null) {
                ShowDocumentResult(false)
            } else {
                // A null takeFocus counts as false, so the editor opens without taking focus
                // unless the server asked for it.
                FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
                ShowDocumentResult(true)
            }
        }

    override suspend fun logMessage(
        params: MessageParams,
    ) {
        // Logged at info level no matter the message type in params.
        descriptor.serverSupport.logger.info(params.message)
    }

    /**
     * Folders whose toLspFolder result is null are dropped, so the list can be shorter than what
     * the descriptor found.
     */
    override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> =
        descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { folder ->
            folder.toLspFolder()
        }

    override suspend fun getConfigurationValues(
        params: ConfigurationParams,
    ): List<Any> {
        val clientConfiguration = descriptor.clientConfiguration
        // Produces one value per requested item, in the same order as params.items, as the
        // protocol pairs answers with items by position.
        return params.items.map(clientConfiguration::getConfigurationValue)
    }

    override suspend fun createWorkDoneProgress(
        params: WorkDoneProgressCreateParams,
    ) {
        // Creating a token requires the workDoneProgressCreate client capability; a missing
        // capability is logged and creation still goes ahead.
        ensureFeature(ClientFeatures.Window.workDoneProgressCreate)
        progress.create(
            params.token,
        )
    }

    /**
     * The Left side holds a work-done notification handled by the progress manager; the Right side
     * holds a partial result sent to a collector.
     */
    override fun handleProgress(params: ProgressParams) {
        val value = params.value

        if (value.isLeft) {
            ensureFeature(ClientFeatures.Window.workDoneProgressCreate)

            // A null token throws IllegalArgumentException; no progress state is changed for that
            // notification.
            val token = requireNotNull(params.token) {
                str(27510, -10633)
            }

            // Begin, report and end map onto the progress manager by token; a null cancellable
            // counts as false, and other notification types match no branch and are ignored.
            val progressNotification = value.left
            when (progressNotification) {
                is WorkDoneProgressBegin -> progress.begin(
                    token,
                    progressNotification.title,
                    progressNotification.message,
                    progressNotification.cancellable == true,
                    progressNotification.percentage,
                )

                is WorkDoneProgressReport -> progress.report(
                    token,
                    progressNotification.message,
                    progressNotification.cancellable == true,
                    progressNotification.percentage,
                )

                is WorkDoneProgressEnd -> progress.end(
                    token,
                    progressNotification.message,
                )
            }
        } else if (value.isRight) {
            // The same null-token rule applies to partial results.
            val token = requireNotNull(params.token) {
                str(27515, 24851)
            }
            dispatchProgress(token, value.right)
        }
    }

    /**
     * The collector is looked up by token in the server session's registry; tokens without a
     * collector, such as late results for a finished request, are skipped.
     */
    private fun dispatchProgress(token: Either<String, Int>, value: Any?) {

        val collector = server.partialResultCollectors[token]
        if (collector == null) {
            if (LOG.isDebugEnabled) LOG.debug(str(27513, -23772) + token)
            return
        }

        when {
            // A null value or an empty JSON array marks the end of the stream; for example, a
            // value of [] calls finish and never accept.
            value == null || (value is JsonArray && value.isEmpty) -> {
                // nothing to report, the collector is finished
                LOG.debug(str(27508, 18259) + token)

                // Finishing is launched on the collector's own scope, so handleProgress returns
                // without waiting for it.
                collector.coroutineScope.launch {
                    collector.finish()
                }
            }

            else -> {
                // Any other value must be a JSON array; the assert runs only with assertions
                // enabled, and without them the cast below throws ClassCastException for other
                // types.
                assert(value is JsonArray) { str(27505, -20921) }
                val array = value as JsonArray
                // Each non-empty batch is passed to accept as its own launched coroutine on the
                // collector's scope.
                collector.coroutineScope.launch {
                    collector.accept(array)
                }
            }
        }

    }

    override fun logTrace(params: LogTraceParams) = Unit

    /**
     * Each refresh request maps to one refresh reason and covers the whole workspace, since no
     * scope URI is passed.
     */
    override suspend fun refreshSemanticTokens() =
        requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)

    override suspend fun refreshCodeLenses() =
        requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)

    override suspend fun refreshInlayHints() =
        requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)

    override suspend fun refreshInlayValues() =
        requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)

    override suspend fun refreshWorkspaceDiagnostics() =
        requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)


    /**
     *
     * This is an internal method that is using the configuration of the server to dispatch events.
     */
    private fun requestRefresh(
        reason: LanguageServerRefreshListener.EditorRefreshReason,
        scope: DocumentUri? = null,
    ) {

        // With assertions off, reading an unset configuration below throws
        // UninitializedPropertyAccessException instead.
        assert(::configuration.isInitialized) { str(27509, -25574) }

        // A null scope asks for a refresh of all editors; publishDiagnostics passes the one
        // document URI instead. refreshRequested goes to every subscriber before
        // afterRefreshRequested.
        val listener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        listener.refreshRequested(configuration, reason, scope)
        listener.afterRefreshRequested(configuration, reason, scope)
    }

    companion object {
        /**
         * Filled once when the companion is first used, before LOG is created below, since LOG's
         * name comes from str.
         */
        private val encodedStrings: Array<String?> = loadEncodedStrings()
        /**
         * Cache of decoded text by index; an entry stays null until str first resolves it.
         */
        private val decodedStrings = arrayOfNulls<String>(21)

        val LOG = Logger.getInstance(str(27491, -22986))

        /**
         * Only Error and Warning get their own icons; Info, Log and any other type use the
         * information icon.
         */
        private fun messageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        // Splits the length-prefixed string blocks and removes their first masking layer
        private fun loadEncodedStrings(): Array<String?> {
            // Each segment fills the next slot in order; the first block is read with key 80 and
            // the second with key 67.
            val strings = arrayOfNulls<String>(21)
            var count = 0
            var data = "\u00d7e\u0098)\u00ec\u00c9\u00cdY\u001c\u00f8\u0092\u0084\u00c8<\u00d6Z=N0\u00cb,\u007fy\u00db<\u001f\u0010\u0015zC\u0097\u0082\u00ad2t3\u00b8]\u009fR\u00e2\u0089<R\u00177\u00b9\u00e6\u0000\u0084M\$V\rMg\u00d8a\u00f04\u0004,\u00b9V\u00f3\u00da\r\u008a\u0001\u001b"
            var length = data.length
            // The first segment's length is fixed at 'D'.code, 68; every later length is read from
            // the character just after the previous segment.
            var segmentLength = 'D'.code
            var key = 80
            var position = -1
            var lastBlock = false
            while (true) {
                // Moving one step past position skips the length character before the next segment
                // is cut; at the start it goes from -1 to 0.
                position++
                strings[count++] = unmask(data.substring(position, position + segmentLength), key)
                position += segmentLength
                if (position < length) {
                    // For the first block, position is 68 after the first segment, so data[68]
                    // gives the next segment's length and the next loop starts reading at 69.
                    segmentLength = data[position].code
                } else if (!lastBlock) {
                    // At the end of the first block the same loop restarts on the second block
                    // with its own first length, ','.code, which is 44.
                    lastBlock = true
                    data = "(\u00b1\u00130\u00a70\u00ac\u00d5e\u00d8|\u0093\u00cf\u00c3\u00c0\u000f\u00d6.V\u001e\u00ff\u000f\u00dcJ\u00893\u0091V\u00e2S]\u0081f8\u00b6\u0003y\u00e9\u008a\u00a2a\u0004!;\u001f\u0007L\u001ch\u00ddG\u0018\u008c\u001f\u00b6O\u00fa.\u0088\u00c6\u00f4;\u0096y\u007f\u00ad\u00ed\u00dbp\u0096\u00eb\u0019X\u0084 W94\u009a\u00b4\u0002X\u00eb4\u00b1\u00c2]\u00804 \u00de\u0006\"\u0013\u00ee!\u0093a\u009c,{\u00da\u001b\u0018\u00f1\u000e\\\u008f\u00a7\u0087\u00a27\u00f5a\u00fa\u000er\u0004\u008e\u00f9\u00f0\u008a\u0015\u00bc8\u00b0\u00ed\u001a\u00f7\u00eaZ<\u0007\u00a6-\u0094\u0007:U\u00c54R\u00a6{\u0017f\u0089\u00018R\u0094\u00ae8\u0000jF\u0083\u00f7\u00fc\u0004\u0000\u009eVk\u00fc-fQ\u00b0l\u0089\u00be\u00a2\u00b9T\u001d\u00fc\u00cf\u00d2\u00dc9\u0018\u00d8V\u00e3\u00cc<5\u00f2i\u0010#wQK\u00df\u00c9j\u0093\u000e<\u0084i\u0090\u00c5M\u00cc\u00ea\u000bP\u0003DL\u00fe\u00df\u0018Z\u0084\u000f\u00b2\u00cc\u0093Y\u000b\n\u00d4Jw\u00d3\u00c9\u00905X\u000f\u00af\u0080\u00b91#^\u00c2\u00ec\"\u0001\u00d0\u0005?\u00eb\u00a9q@P\u00aa\u00d0Wn\u00e4\u00c0\u00be\u00c5\u00b3\u0018x\u00a9Hq\u00dc\u00c4\u000b\u00dc\u00b3\u00b5\u0011R)\u0016\u00a8j\u00a0\u00cf\u008a\u0013qS\u00edc\u00d6\u00a1\u00d3A\u00e7+\u0086\u00f9D\u001a\u00ad\u0008\u00fb\r\n\u00df\u00e3r0\n\u0092c\u00c1L\u00b9tC\u00e94\u0018(!@\u00ccjq\u00c7\u00ca,\u00caP\u00fc\u008e\u000b\u00e8[\u00c8\u0083g\u0004\u00af\u0012\u00f8\$[,K\u0096\u0006\u00d1\u009e\u00d2\u0013*;Yt\u0003ol\u009e&\u0084w8_\u008b\u00e8E\u0000\u00eb'S\u00be\$\u0095p\u001b\u00ae\u00e1\u0085x\u00de\u00a9\u0087\u00b8\u000e\u00beFx\u00da\u009c\u008cr\u0010\n\u009e\u00eec;\u0013M\u00a7\u00c9\u0008\u00a9\u00c4\u00df\u0082\u00a9\u0091^\u0015x*\u00f7P\u0098\u009d6\u0003\u00ad\u0093\u00be+\u0014\u00f7\u00c8\u0093\u0016\u001ej\u0003\u001aL\u0083\u00bf3ek\u00ca)\u00f1\u0005-\u00cf\u00a6\u00a7<4\u00f7\u00df\u00e2\u00e8t\u00fc\u0082\u00ecb\u00e2F&\u0019\u00cc{q\n\u008f.\u001a\u0088\u00a3\u00ef\u0085z\u0003\u001b\u0004;}\u00d7I}0-\u00f2r\u00dc\u00964\u0001\u0014\u000c\r\u009eBf\u00c6\u007f>&S\u00c5E\u00bc\u00ef\u00dd\u0014:\u00eb\u00ce\u001f\u00bcu\u000e\u000c\u00f2\u00b3#'b\u0017\u00d6\u0010~w\u00a4\u008c&\u00dfY\u00d6\u00f6\u00f4\u0000\u001ci\u009d\u0087h\u00a81\u000f\u00e8\r\u00be\u00b2\u00b3\u00d3\u00d0\u0018\u0014\u00e6}=x\u0006\u000c\u00a7\u00d7}\u00b9\u00f0x\u00d2\u00fd\u00e8\u0013\u0011XB\u00f7\u00d8;\u00f1}ln\u00e6\u00eao\u00d5\u0015\u00af\u00c4b\u00bd\u0010%\u001f\u0096\u00b2\u001c\u0096\u00bd\u0015\u00cf1\u00d0y\u009f\u00a1\u0093\u00ae94\u008c\u00cc\u00f1\u009c\u00e6<\r\u001a\u00cf.\u00f6\u00a9:\u00ec\u00c9\u0083!I\u00c5kJ\u00889\u0013\u00a6\u00cb\u0001\u00d6\u00e4h\u0093[8\u00dc\u000e,q\u009f-\u0015\u00e7\u00abJ\u00c0~\u00a3\u00ea\u00db\u00df\u00f4\u0090\u00b3\u009a\u0010\u00ad\u0090"
                    length = data.length
                    segmentLength = ','.code
                    key = 67
                    position = -1
                } else {
                    break
                }
            }
            return strings
        }

        /**
         * Each character is xored with key xor a mask that repeats every 7 positions; for key 80
         * at index 0 the mask is 75, so the character is xored with 80 xor 75 = 27.
         */
        private fun unmask(segment: String, key: Int): String {
            val chars = segment.toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 75
                    1 -> 26
                    2 -> 77
                    3 -> 43
                    4 -> 75
                    5 -> 65
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning gives one shared String instance for identical segments.
            return String(chars).intern()
        }

        // Resolves an encoded string constant, caching the result
        private fun str(id: Int, seed: Int): String {
            // Ids are mapped to slots by xor with 0x6b73; for example 27518 (0x6b7e) xor 0x6b73 =
            // 0x0d gives slot 13, and 27491 gives slot 16.
            val index = (id xor 0x6b73) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The first character's low byte, passed through the substitution table, gives an
                // offset taken from both key bytes.
                val offset = substitution(chars[0].code and 0xff)
                // The low seed byte starts the key for even positions; for seed 17363 (0x43d3)
                // that is 211, and with an offset of 230 it becomes 211 - 230 + 256 = 237.
                var evenKey = (seed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second seed byte starts the key for odd positions; for seed -30127 the low
                // 16 bits are 0x8a51, so this byte is 0x8a = 138 before the offset is taken off.
                var oddKey = ((seed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and mixed with the character
                        // just decoded; for example 237 (11101101) rotates to 189 (10111101)
                        // before the xor.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored and interned so later calls with the same id skip decoding; the seed from
                // the first call is the one whose result is kept.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps each byte value 0 to 254 to another byte; the input 255 and anything outside that
         * range reach the else branch.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 177; 1 -> 218; 2 -> 81; 3 -> 86; 4 -> 225; 5 -> 48; 6 -> 73; 7 -> 76; 8 -> 187; 9 -> 226
            10 -> 78; 11 -> 22; 12 -> 164; 13 -> 176; 14 -> 145; 15 -> 16; 16 -> 184; 17 -> 141; 18 -> 21; 19 -> 52
            20 -> 112; 21 -> 237; 22 -> 125; 23 -> 114; 24 -> 215; 25 -> 199; 26 -> 142; 27 -> 156; 28 -> 116; 29 -> 197
            30 -> 195; 31 -> 8; 32 -> 230; 33 -> 20; 34 -> 50; 35 -> 135; 36 -> 201; 37 -> 178; 38 -> 96; 39 -> 130
            40 -> 44; 41 -> 89; 42 -> 247; 43 -> 217; 44 -> 186; 45 -> 231; 46 -> 236; 47 -> 28; 48 -> 54; 49 -> 170
            50 -> 19; 51 -> 0; 52 -> 58; 53 -> 38; 54 -> 175; 55 -> 99; 56 -> 120; 57 -> 34; 58 -> 144; 59 -> 216
            60 -> 152; 61 -> 5; 62 -> 93; 63 -> 207; 64 -> 90; 65 -> 131; 66 -> 63; 67 -> 173; 68 -> 27; 69 -> 204
            70 -> 190; 71 -> 205; 72 -> 4; 73 -> 162; 74 -> 105; 75 -> 245; 76 -> 208; 77 -> 83; 78 -> 167; 79 -> 60
            80 -> 241; 81 -> 255; 82 -> 42; 83 -> 132; 84 -> 126; 85 -> 148; 86 -> 77; 87 -> 214; 88 -> 137; 89 -> 209
            90 -> 229; 91 -> 183; 92 -> 168; 93 -> 3; 94 -> 228; 95 -> 220; 96 -> 238; 97 -> 18; 98 -> 129; 99 -> 192
            100 -> 57; 101 -> 35; 102 -> 174; 103 -> 246; 104 -> 249; 105 -> 74; 106 -> 36; 107 -> 234; 108 -> 107; 109 -> 37
            110 -> 67; 111 -> 179; 112 -> 39; 113 -> 232; 114 -> 70; 115 -> 104; 116 -> 169; 117 -> 41; 118 -> 103; 119 -> 6
            120 -> 134; 121 -> 252; 122 -> 79; 123 -> 84; 124 -> 121; 125 -> 49; 126 -> 64; 127 -> 31; 128 -> 40; 129 -> 251
            130 -> 68; 131 -> 128; 132 -> 193; 133 -> 159; 134 -> 219; 135 -> 56; 136 -> 13; 137 -> 227; 138 -> 239; 139 -> 198
            140 -> 98; 141 -> 212; 142 -> 75; 143 -> 127; 144 -> 200; 145 -> 1; 146 -> 55; 147 -> 206; 148 -> 163; 149 -> 191
            150 -> 181; 151 -> 166; 152 -> 59; 153 -> 91; 154 -> 202; 155 -> 62; 156 -> 165; 157 -> 88; 158 -> 224; 159 -> 171
            160 -> 143; 161 -> 43; 162 -> 69; 163 -> 203; 164 -> 32; 165 -> 146; 166 -> 161; 167 -> 117; 168 -> 233; 169 -> 136
            170 -> 254; 171 -> 151; 172 -> 106; 173 -> 82; 174 -> 2; 175 -> 123; 176 -> 140; 177 -> 149; 178 -> 155; 179 -> 213
            180 -> 172; 181 -> 139; 182 -> 240; 183 -> 80; 184 -> 124; 185 -> 109; 186 -> 222; 187 -> 47; 188 -> 29; 189 -> 51
            190 -> 160; 191 -> 46; 192 -> 92; 193 -> 71; 194 -> 95; 195 -> 118; 196 -> 157; 197 -> 113; 198 -> 194; 199 -> 188
            200 -> 72; 201 -> 189; 202 -> 122; 203 -> 15; 204 -> 108; 205 -> 196; 206 -> 65; 207 -> 24; 208 -> 14; 209 -> 100
            210 -> 153; 211 -> 61; 212 -> 87; 213 -> 11; 214 -> 180; 215 -> 66; 216 -> 182; 217 -> 138; 218 -> 244; 219 -> 110
            220 -> 25; 221 -> 17; 222 -> 211; 223 -> 26; 224 -> 221; 225 -> 85; 226 -> 253; 227 -> 243; 228 -> 101; 229 -> 23
            230 -> 185; 231 -> 45; 232 -> 248; 233 -> 158; 234 -> 250; 235 -> 33; 236 -> 30; 237 -> 53; 238 -> 147; 239 -> 12
            240 -> 210; 241 -> 94; 242 -> 97; 243 -> 9; 244 -> 235; 245 -> 10; 246 -> 223; 247 -> 111; 248 -> 154; 249 -> 242
            250 -> 150; 251 -> 115; 252 -> 133; 253 -> 102; 254 -> 7
            else -> 119
        }
    }

}
