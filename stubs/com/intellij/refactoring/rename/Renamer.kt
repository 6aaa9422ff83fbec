// Stand-in for the IntelliJ Platform's renamer: one way to rename what the caret is at.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}
