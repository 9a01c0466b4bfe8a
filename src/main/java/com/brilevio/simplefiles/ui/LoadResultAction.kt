/*
 * Lists each wanted path through the repository and returns the listings keyed by path, plus a
 * count of failures.
 */
package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FileEntry
import java.io.File

internal class LoadResultAction(
    private val wanted: List<String>,
    private val model: FilesViewModel,
    private val showHidden: Boolean,
) {
    suspend operator fun invoke(): Pair<Map<String, List<FileEntry>>, Int> {
        val newCache = LinkedHashMap<String, List<FileEntry>>()
        var failed = 0
        // Keys follow the order of wanted; with [a, b] where b fails, the result is ({a: entries},
        // 1).
        for (path in wanted) {
            runCatching {
                model.repository.list(File(path), showHidden)
            }
            .onSuccess { entries -> newCache[path] = entries }
            .onFailure { failed++ }
        }
        return newCache to failed
    }
}
