/*
 * Copies or moves every clipboard path into the target through the repository and counts failures.
 */
package com.brilevio.simplefiles.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal class PasteAction(
    private val clipboard: ClipboardState,
    private val model: FilesViewModel,
    private val target: File,
    private val failed: Ref.IntRef,
) {
    suspend operator fun invoke() {
        // A failure only bumps the caller's counter, and later paths still run.
        clipboard.paths.forEach { path ->
            runCatching {
                val source = File(path)
                // The clipboard's move flag picks move over copy for each source.
                if (clipboard.move) model.repository.move(source, target) else model.repository.copy(source, target)
            }.onFailure { failed.element++ }
        }
    }
}
