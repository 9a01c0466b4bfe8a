package com.brilevio.simplefiles.domain

/** One rendered row of the expanded tree. */
data class TreeRow(
    val entry: FileEntry,
    val depth: Int,
    val isLast: Boolean,
    val ancestorsLast: List<Boolean>,
    val expanded: Boolean,
    val sizeLabel: String = "",
    val dateLabel: String = "",
)
