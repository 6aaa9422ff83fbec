/*
 * Decides whether a server offers a protocol feature, either from the capabilities in its
 * initialize result or from dynamic registrations held in a ServerCapabilitiesStore. A
 * ServerFeature pairs a method name with two predicates, and ServerFeatures lists the features the
 * client asks about.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

/** The registrations that a server made after its start. */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    fun registrations(method: String): List<Registration>
}

/**
 * A feature of the server: announced in its initialize result, or registered later for [method]
 * with options that [registered] accepts.
 */
class ServerFeature(
    private val method: String,
    private val announced: (ServerCapabilities) -> Boolean,
    private val registered: (JsonObject?) -> Boolean = { true },
) {
    // Registration options arrive as JSON, and anything that is not a JSON object is passed as
    // null. Rename and prepareRename share the textDocument/rename method, so one registration
    // with prepareProvider true makes both supported.
    fun isSupported(capabilities: ServerCapabilities, store: ServerCapabilitiesStore) =
        announced(capabilities) || store.registrations(method).any { registered(it.registerOptions as? JsonObject) }
}

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature(
            "textDocument/rename",
            { it.renameProvider?.let { p -> p.isRight || p.left == true } == true },
        )
        val prepareRename = ServerFeature(
            "textDocument/rename",
            { it.renameProvider?.right?.prepareProvider == true },
            { it?.get("prepareProvider")?.asBoolean == true },
        )
        val linkedEditingRange = ServerFeature(
            "textDocument/linkedEditingRange",
            { it.linkedEditingRangeProvider?.let { p -> p.isRight || p.left == true } == true },
        )
    }
}
