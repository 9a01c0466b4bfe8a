/*
 * Hands the entry's file to the repository's readText and returns its pair unchanged.
 */
package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FileEntry

internal class OpenPreviewAction(
    private val model: FilesViewModel,
    private val entry: FileEntry,
) {
    suspend operator fun invoke(): Pair<String, Boolean> = model.repository.readText(entry.file)
}
