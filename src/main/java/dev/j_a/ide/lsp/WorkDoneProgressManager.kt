/*
 * Keeps one indicator per token. `create` or `begin` makes it, `begin` sets its title and starts
 * it, `report` updates it, and `end` removes and stops it. `dispose` stops every indicator that is
 * left.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a server's work done progress, one indicator per token. Cancelling a cancellable one, by the user or
 * through [cancel], calls [onCancel] with its token.
 */
class WorkDoneProgressManager(project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    private inner class Indicator(val token: Either<String, Int>) : ProgressIndicatorBase() {
        @Volatile
        var cancellable = false

        override fun cancel() {
            // A cancel on a non-cancellable indicator does nothing, so `onCancel` is not called.
            if (!cancellable) return
            super.cancel()
            onCancel(token)
        }
    }

    private val indicators = ConcurrentHashMap<Either<String, Int>, Indicator>()

    fun create(token: Either<String, Int>) {
        indicators[token] = Indicator(token)
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // `begin` works without an earlier `create`, making the indicator on demand.
        val indicator = indicators.getOrPut(token) { Indicator(token) }
        indicator.text = title
        indicator.cancellable = cancellable
        update(indicator, message, percentage)
        indicator.start()
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // `report` and `end` ignore tokens that have no indicator.
        val indicator = indicators[token] ?: return
        indicator.cancellable = cancellable
        update(indicator, message, percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        val indicator = indicators.remove(token) ?: return
        if (message != null) indicator.text2 = message
        indicator.stop()
    }

    fun cancel(token: Either<String, Int>) {
        indicators[token]?.cancel()
    }

    fun dispose() {
        indicators.values.forEach { it.stop() }
        indicators.clear()
    }

    private fun update(indicator: Indicator, message: String?, percentage: Int?) {
        // The server's percentage becomes a fraction: 45 gives 0.45.
        if (percentage != null) indicator.fraction = percentage / 100.0
        if (message != null) indicator.text2 = message
    }
}
