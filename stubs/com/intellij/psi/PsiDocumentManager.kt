// Stand-in for the IntelliJ Platform's PSI document manager; there is no PSI here, so there is nothing to commit.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiDocumentManager private constructor() {
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()

        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
