// Stand-in for the IntelliJ Platform's modal progress: prints its title and runs the action off the EDT while the
// EDT keeps serving events, so that the action's own switches to the EDT work.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.awt.Toolkit

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $title")
    if (!EventQueue.isDispatchThread()) return runBlocking(block = action)
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    while (!result.isCompleted) {
        val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        result.invokeOnCompletion { loop.exit() }
        loop.enter()
    }
    return runBlocking { result.await() }
}
