// Stand-in for the IntelliJ Platform's progress indicator: each change of a running progress prints one line;
// the user cancels the running ones through `running`.
package com.intellij.openapi.progress.util

import java.util.concurrent.CopyOnWriteArrayList

open class ProgressIndicatorBase {
    var text: String? = null

    var text2: String? = null
        set(value) {
            field = value
            show()
        }

    var fraction = 0.0
        set(value) {
            field = value
            isIndeterminate = false
            show()
        }

    var isIndeterminate = true

    val isRunning: Boolean get() = this in running

    fun start() {
        running += this
        show()
    }

    fun stop() {
        if (running.remove(this)) println("[progress] done: $text" + text2?.let { " - $it" }.orEmpty())
    }

    open fun cancel() {
        println("[progress] cancelled: $text")
    }

    private fun show() {
        if (isRunning) println(
            "[progress] $text" + text2?.let { " - $it" }.orEmpty() +
                if (isIndeterminate) "" else " ${(fraction * 100).toInt()}%",
        )
    }

    companion object {
        @JvmField
        val running = CopyOnWriteArrayList<ProgressIndicatorBase>()
    }
}
