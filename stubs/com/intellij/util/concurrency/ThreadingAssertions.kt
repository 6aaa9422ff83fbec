// Stand-in for the IntelliJ Platform's threading assertions; the EDT is Swing's event dispatch thread.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() =
        check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
