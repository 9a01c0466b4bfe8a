/*
 * Bundles a file with its name, size, modification time, type and hidden flag.
 */
package com.brilevio.simplefiles.domain

import java.io.File

data class FileEntry(
    val file: File,
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModified: Long,
    val type: FileType,
    val hidden: Boolean,
)
