package com.brilevio.simplefiles.domain

import java.io.File

/**
 * Flattens a directory subtree into the rows currently visible, given which folders are expanded.
 * [childrenOf] returns a folder's children, or null (treated as a leaf).
 */
fun flattenTree(
    rootPath: String,
    expanded: Set<String>,
    childrenOf: (String) -> List<FileEntry>?,
    sort: FileSort,
    ascending: Boolean,
): List<TreeRow> {
    val out = mutableListOf<TreeRow>()
    fun walk(path: String, depth: Int, ancestors: List<Boolean>) {
        val kids = childrenOf(path) ?: return
        if (kids.isEmpty()) return
        val sorted = sortEntries(kids, sort, ascending)
        sorted.forEachIndexed { idx, e ->
            val key = e.file.absolutePath
            val last = idx == sorted.lastIndex
            val isExp = e.isDirectory && key in expanded
            out += TreeRow(
                entry = e,
                depth = depth,
                isLast = last,
                ancestorsLast = ancestors,
                expanded = isExp,
                sizeLabel = if (e.isDirectory) "" else formatSize(e.size),
                dateLabel = formatDate(e.lastModified),
            )
            // ancestorsLast gains one flag per depth level, so a row at depth 2 carries two flags.
            if (isExp) walk(key, depth + 1, ancestors + last)
        }
    }
    walk(rootPath, 0, emptyList())
    return out
}

/** Adds [path] and every ancestor up to (and including) [rootPath] to [expanded]. */
fun expandWithAncestors(rootPath: String, path: String, expanded: Set<String>): Set<String> {
    val out = expanded.toMutableSet()
    var cur: String? = path
    // The prefix test stops the climb if the path leaves the root or parentOf returns null, and
    // the break below keeps it from going above rootPath.
    while (cur != null && cur.startsWith(rootPath)) {
        out += cur
        if (cur == rootPath) break
        cur = parentOf(cur)
    }
    return out
}

/** Removes [path] and all of its descendants from [expanded], leaving unrelated branches alone. */
fun collapseSubtree(path: String, expanded: Set<String>): Set<String> {
    val prefix = path + File.separator
    // Appending the separator keeps a sibling such as "/a/bc" when collapsing "/a/b", since a bare
    // prefix test would match it.
    return expanded.filterTo(mutableSetOf()) { it != path && !it.startsWith(prefix) }
}

/**
 * Returns -1 when the path is not a visible row.
 */
fun rowIndexOf(rows: List<TreeRow>, path: String): Int =
    rows.indexOfFirst { it.entry.file.absolutePath == path }

/** True when [path] lies inside the tree rooted at [rootPath]. */
fun isInside(rootPath: String, path: String): Boolean =
    path == rootPath || path.startsWith(rootPath.trimEnd('/') + "/")
