package com.brilevio.simplefiles.ui

// One pane. `root` is where its tree starts; `path` is its current folder.
data class PaneState(
    val root: String,
    val path: String,
    val expanded: Set<String> = emptySet(),
    val selection: Set<String> = emptySet(),
)
