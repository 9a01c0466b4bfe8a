/*
 * Draws one row of a pane's tree, indented 14 dp per level of depth, with a background that marks
 * selection and the context target. Tapping the row makes the pane active, then opens a folder
 * through the model or passes a file to onOpenFile. The chevron toggles expansion and the checkbox
 * toggles selection, and both make the pane active first. Image entries load a thumbnail on the IO
 * dispatcher through FileThumbnailLoader and show the type icon until one arrives or when none can
 * be made.
 */
package com.brilevio.simplefiles.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.TreeRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One row of a pane: indent, chevron, icon or thumbnail, name with its labels, and the tick. */
@Composable
fun TreeRowView(
    vm: FilesViewModel,
    row: TreeRow,
    isSelected: Boolean,
    isContextTarget: Boolean,
    isActive: Boolean,
    onActivate: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    glyphDp: Int,
    density: Float,
) {
    val entry = row.entry
    val colors = MaterialTheme.colorScheme
    // Selection wins over the context target, and the context target gets a stronger color when
    // its pane is active.
    val background = when {
        isSelected -> colors.primaryContainer
        isContextTarget && isActive -> colors.secondaryContainer
        isContextTarget -> colors.surfaceVariant
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable {
                // Activates first, so the model acts on this row's pane.
                onActivate()
                if (entry.isDirectory) vm.openDirectory(entry) else onOpenFile(entry)
            }
            .padding(start = (row.depth * 14).dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A folder gets a 28 dp chevron and a file a 28 dp spacer, so names line up at the same
        // depth.
        if (entry.isDirectory) {
            Icon(
                if (row.expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = if (row.expanded) "Collapse" else "Expand",
                modifier = Modifier
                    .size(28.dp)
                    .clickable { onActivate(); vm.toggleExpand(entry) }
                    .padding(4.dp)
                    .testTag("expand_${entry.name}"),
            )
        } else {
            Spacer(Modifier.width(28.dp))
        }
        // Keyed on the file and glyphDp, so a new icon size loads a thumbnail at the new pixel
        // size. The value stays null for anything but an image.
        val thumbnail by produceState<Bitmap?>(null, entry.file, glyphDp) {
            if (entry.type == FileType.IMAGE) {
                // The size is in pixels: MEDIUM, 32 dp, at density 2.625 asks for 84 px.
                value = withContext(Dispatchers.IO) { FileThumbnailLoader.load(entry.file, (glyphDp * density).toInt()) }
            }
        }
        val glyph = Modifier.size(glyphDp.dp)
        // The type icon shows while the thumbnail loads and when decoding returns null.
        thumbnail?.let { Image(it.asImageBitmap(), contentDescription = "Thumbnail", modifier = glyph) }
            ?: Icon(typeIcon(entry.type), contentDescription = entry.type.label, modifier = glyph, tint = typeColor(entry.type))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
            Text(
                entry.name,
                fontSize = 13.sp,
                fontWeight = if (isContextTarget) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Counts apply to folders only; files get an empty part here.
            val counts = if (entry.isDirectory) folderCountsOf(vm, entry.file.absolutePath).label else ""
            // Empty parts are dropped before joining, so no stray " · " separators appear.
            Text(
                listOf(row.sizeLabel, counts, row.dateLabel).filter { it.isNotEmpty() }.joinToString(" · "),
                fontSize = 10.sp,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Checkbox(
            checked = isSelected,
            onCheckedChange = { onActivate(); vm.toggleSelection(entry) },
            modifier = Modifier.testTag("tick_${entry.name}"),
        )
    }
}
