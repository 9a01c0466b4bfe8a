package com.brilevio.simplefiles.domain

/** Size of the type icon or image thumbnail drawn in each row, in dp. */
enum class ThumbnailSize(val glyphDp: Int) {
    SMALL(20),
    MEDIUM(32),
    LARGE(48),
}
