package com.brilevio.simplefiles.ui

/** In-app clipboard for copy/move. [move]=true means cut rather than copy. */
data class ClipboardState(
    val paths: List<String>,
    val move: Boolean,
)
