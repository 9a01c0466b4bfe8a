package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.fileTypeOf
import java.io.File

/** Previewed file, with its text content if any and whether that text was cut short. */
data class PreviewState(
    val file: File,
    val text: String? = null,
    val truncated: Boolean = false,
) {
    /**
     * Judged by file name alone; the file's contents are never read here.
     */
    val isImage: Boolean get() = fileTypeOf(file.name, false) == FileType.IMAGE
}
