package dev.j_a.ide.lsp4j

/** The logger category of failures that the client only logs. */
object RunSafely
