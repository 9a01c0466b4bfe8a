/*
 * Renames the file at path to newName through the repository and returns the resulting File.
 */
package com.brilevio.simplefiles.ui

import java.io.File

internal class RenameAction(
    private val model: FilesViewModel,
    private val path: String,
    private val newName: String,
) {
    suspend operator fun invoke(): File = model.repository.rename(File(path), newName)
}
