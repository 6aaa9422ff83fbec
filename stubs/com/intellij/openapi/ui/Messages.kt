// Stand-in for the IntelliJ Platform's dialogs: each prints its question and reads the answer from standard input.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import javax.swing.Icon
import javax.swing.ImageIcon

object Messages {
    private val icon = ImageIcon()

    @JvmStatic
    fun getErrorIcon(): Icon = icon

    @JvmStatic
    fun getWarningIcon(): Icon = icon

    @JvmStatic
    fun getInformationIcon(): Icon = icon

    /** Returns the index of the chosen option, or -1 when the answer names none. */
    @JvmStatic
    fun showDialog(
        project: Project?,
        message: String,
        title: String,
        options: Array<String>,
        defaultOptionIndex: Int,
        icon: Icon?,
    ): Int {
        println("[dialog] $title: $message")
        options.forEachIndexed { index, option -> println("  ${index + 1}. $option") }
        val answer = readInputLine()?.trim()?.toIntOrNull() ?: return -1
        return if (answer in 1..options.size) answer - 1 else -1
    }

    /** Returns the text typed, or null (cancel) for an empty line or the end of the input. */
    @JvmStatic
    fun showInputDialog(
        project: Project?,
        message: String,
        title: String,
        icon: Icon?,
        initialValue: String?,
    ): String? {
        println("[dialog] $title: $message [$initialValue] (an empty line cancels)")
        return readInputLine()?.ifEmpty { null }
    }

    /** Reads one line of standard input without buffering ahead, so that dialogs and the console share it. */
    @JvmStatic
    fun readInputLine(): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = System.`in`.read()
            if (b < 0 && line.size() == 0) return null
            if (b < 0 || b == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
            line.write(b)
        }
    }
}
