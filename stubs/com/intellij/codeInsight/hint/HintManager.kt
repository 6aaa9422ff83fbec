// Stand-in for the IntelliJ Platform's editor hints: a hint prints one line.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager private constructor() {
    fun showErrorHint(editor: Editor, text: String) = println("[hint] ${editor.virtualFile.name}: $text")

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
