package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The ranges that server [serverId] links at [offset] of [uri], which now hold [placeholder]. */
data class LinkedEditingRangeTarget(
    val placeholder: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val ranges: LinkedEditingRanges,
)
