// Stand-in for the IntelliJ Platform's refactoring messages: the few keys used here.
package com.intellij.refactoring

object RefactoringBundle {
    private val messages = mapOf("rename.title" to "Rename")

    @JvmStatic
    fun message(key: String): String = messages[key] ?: key
}
