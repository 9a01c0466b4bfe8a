package com.brilevio.simplefiles.domain

/** One child shown on the disk map; [isAggregate] marks the "N smaller items" bucket. */
data class MapNode(
    val name: String,
    val path: String,
    val size: Long,
    val isDirectory: Boolean,
    val type: FileType,
    val category: FileCategory,
    val isAggregate: Boolean = false,
)
