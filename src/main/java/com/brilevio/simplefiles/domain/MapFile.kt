package com.brilevio.simplefiles.domain

/** A file's path, size and type. */
data class MapFile(
    val path: String,
    val size: Long,
    val type: FileType
)
