// Stand-in for the IntelliJ Platform's application: its message bus, unit-test mode, the EDT dispatcher and read
// actions.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

class Application {
    val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")

    val messageBus = MessageBus()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

/** Swing's event dispatch thread, which runs headless too. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/** Documents are immutable snapshots here, so a read needs no lock. */
suspend fun <T> readAction(action: () -> T): T = action()
