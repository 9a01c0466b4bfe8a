/*
 * Deletes each given path through the model's repository, in the collection's iteration order.
 */
package com.brilevio.simplefiles.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal class DeleteFilesAction(
    private val paths: Collection<String>,
    private val model: FilesViewModel,
    private val failed: Ref.IntRef,
) {
    suspend operator fun invoke() {
        // A failure only bumps the caller's counter, and later paths still run.
        paths.forEach { path ->
            runCatching { model.repository.delete(File(path)) }.onFailure { failed.element++ }
        }
    }
}
