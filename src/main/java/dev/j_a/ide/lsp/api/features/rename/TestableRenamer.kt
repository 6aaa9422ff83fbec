package dev.j_a.ide.lsp.api.features.rename

/** A renamer that a test drives with the new name instead of a dialog. */
interface TestableRenamer {
    fun performRename(newName: String)
}
