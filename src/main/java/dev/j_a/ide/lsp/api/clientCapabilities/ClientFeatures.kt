/*
 * Names client capabilities as predicates over the ClientCapabilities the client announces, so a
 * caller can test a feature with capabilities.contains(feature) instead of walking the nullable
 * lsp4j tree. A missing branch at any level counts as not enabled.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature of the client, present when the capabilities that the client announced enable it. */
class ClientFeature(private val name: String, val isEnabled: (ClientCapabilities) -> Boolean) {
    override fun toString() = name
}

object ClientFeatures {
    object Window {
        /**
         * A null window and a null flag both give false; only an explicit true counts.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        /**
         * The presence of the rename capability object is enough; its inner settings are not
         * consulted.
         */
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") {
            it.textDocument?.linkedEditingRange != null
        }
    }
}

fun ClientCapabilities.contains(feature: ClientFeature) = feature.isEnabled(this)
