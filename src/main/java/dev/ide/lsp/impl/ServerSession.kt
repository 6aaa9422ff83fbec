package dev.ide.lsp.impl

import com.google.gson.JsonArray
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** A started server: the connection to it, the scope its work runs in, and the partial results it is sending. */
class ServerSession<T : LanguageServer>(
    val languageServer: SuspendingLanguageServer<T>,
    val coroutineScope: CoroutineScope,
) {
    val partialResultCollectors = ConcurrentHashMap<Either<String, Int>, PartialResultCollector>()
}

/**
 * Gathers the partial results sent for one token until [finish]. Its [coroutineScope] should run one task at a
 * time, so that the parts are taken in the order they came.
 */
class PartialResultCollector(val coroutineScope: CoroutineScope) {
    private val items = JsonArray()
    val result = CompletableDeferred<JsonArray>()

    fun accept(part: JsonArray) = items.addAll(part)

    fun finish() = result.complete(items)
}
