/*
 * Draws one LazyColumn row of a pane's tree by taking the row at the given index and passing it to
 * TreeRowView along with the pane's state and callbacks. A row is marked selected when its
 * absolute path is in the pane's selection set. It is the context target when that path equals the
 * pane's current folder. Glyph size is read from `thumbnailSize` state on each draw.
 */
package com.brilevio.simplefiles.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.ThumbnailSize
import com.brilevio.simplefiles.domain.TreeRow

// LazyColumn `itemContent`: draws the tree row at `index`.
class PaneViewItemContent(
    private val rows: List<TreeRow>,
    private val vm: FilesViewModel,
    private val pane: PaneState,
    private val isActive: Boolean,
    private val onActivate: () -> Unit,
    private val onOpenFile: (FileEntry) -> Unit,
    private val density: Float,
    private val thumbnailSize: State<ThumbnailSize>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // `index` must fall within `rows`, so `rows` has to be the same list whose size was given
        // to the LazyColumn, or this throws.
        val row = rows[index]
        // Both checks compare absolute paths, so `selection` and `path` must hold absolute paths
        // for rows to match.
        val full = row.entry.file.absolutePath
        TreeRowView(
            vm = vm,
            row = row,
            isSelected = full in pane.selection,
            isContextTarget = full == pane.path,
            isActive = isActive,
            onActivate = onActivate,
            onOpenFile = onOpenFile,
            glyphDp = thumbnailSize.value.glyphDp,
            density = density,
        )
    }
}
