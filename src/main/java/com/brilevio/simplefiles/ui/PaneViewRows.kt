/*
 * Builds the rows one pane column shows. In flat mode it lists only the current folder's children,
 * sorted and then filtered by name. Otherwise it walks the tree from the pane root through the
 * expanded folders.
 */
package com.brilevio.simplefiles.ui

import androidx.compose.runtime.State
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileSort
import com.brilevio.simplefiles.domain.TreeRow
import com.brilevio.simplefiles.domain.flattenTree
import com.brilevio.simplefiles.domain.formatDate
import com.brilevio.simplefiles.domain.formatSize
import com.brilevio.simplefiles.domain.sortEntries

// The row data for one pane column: flat-filtered (search) or the tree walk.
// Only the active pane applies the search query.
fun paneRows(
    flat: Boolean,
    pane: PaneState,
    isActive: Boolean,
    childrenByPath: State<Map<String, List<FileEntry>>>,
    sort: State<FileSort>,
    ascending: State<Boolean>,
    searchQuery: State<String>,
): List<TreeRow> {
    if (flat) {
        val entries = sortEntries(childrenByPath.value[pane.path].orEmpty(), sort.value, ascending.value)
        // Inactive panes get an empty query, so their filter keeps every entry. Trimming means a
        // query of only spaces also keeps all entries. For example, " Doc " matches "mydocs.txt"
        // ignoring case.
        val q = if (isActive) searchQuery.value.trim() else ""
        return entries
            .filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
            .map {
                // Each flat row gets 0, isLast true, no ancestor flags and not expanded. Folders
                // get an empty size label instead of a formatted size.
                TreeRow(it, 0, isLast = true, ancestorsLast = emptyList(), expanded = false,
                    sizeLabel = if (it.isDirectory) "" else formatSize(it.size),
                    dateLabel = formatDate(it.lastModified))
            }
    }
    // The lookup returns null for folders with no entry in the map, so flattenTree decides how
    // unloaded folders are shown.
    return flattenTree(pane.root, pane.expanded, { childrenByPath.value[it] }, sort.value, ascending.value)
}
