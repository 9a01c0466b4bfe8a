/*
 * Unpacks the given archive into the target location through the model's repository.
 */
package com.brilevio.simplefiles.ui

import java.io.File

internal class ExtractSelectionAction(
    private val model: FilesViewModel,
    private val archive: File,
    private val target: File,
) {
    suspend operator fun invoke() {
        model.repository.unzip(archive, target)
    }
}
