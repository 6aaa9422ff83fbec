package dev.j_a.ide.lsp.lsp4j

/** The source of the work done tokens of the progress that the client itself starts; nothing starts one yet. */
class IntWorkDoneSequence
