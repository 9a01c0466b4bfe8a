package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileSort
import com.brilevio.simplefiles.domain.sortEntries

// Derives the visible list for the active pane: its children, filtered by the query, then sorted.
fun visibleEntries(
    panes: List<PaneState>,
    activeIndex: Int,
    children: Map<String, List<FileEntry>>,
    query: String,
    sortState: Pair<FileSort, Boolean>
): List<FileEntry> {
    // A path with no loaded children yields an empty list; activeIndex must be a valid index into
    // panes.
    val base = children[panes[activeIndex].path].orEmpty()
    // A blank or whitespace-only query keeps every entry; otherwise the trimmed query is matched
    // case-insensitively anywhere in the name.
    val filtered = if (query.trim().isEmpty()) base else base.filter { it.name.contains(query.trim(), ignoreCase = true) }
    return sortEntries(filtered, sortState.first, sortState.second)
}
