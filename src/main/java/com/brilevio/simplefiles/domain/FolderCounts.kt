/*
 * Counts of subfolders and files, with a summary label that picks singular or plural nouns.
 */
package com.brilevio.simplefiles.domain

data class FolderCounts(
    val folders: Int,
    val files: Int
) {
    val total: Int get() = folders + files
    /**
     * Example: 1 folder and 3 files give "1 folder · 3 files", and zero of both gives "empty".
     */
    val label: String
        get() = when {
            total == 0 -> "empty"
            files == 0 -> if (folders == 1) "1 folder" else "$folders folders"
            folders == 0 -> if (files == 1) "1 file" else "$files files"
            else -> "$folders ${if (folders == 1) "folder" else "folders"} · $files ${if (files == 1) "file" else "files"}"
        }
}
