package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/** Hands out the work done tokens of the progress that the client itself starts. */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(last.incrementAndGet())
}
