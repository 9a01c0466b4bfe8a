/*
 * Asks the model's repository to create a named folder in the current directory.
 */
package com.brilevio.simplefiles.ui

import java.io.File

internal class CreateFolderAction(
    private val model: FilesViewModel,
    private val name: String,
) {
    suspend operator fun invoke(): File = model.repository.createFolder(model.currentDirectory, name)
}
