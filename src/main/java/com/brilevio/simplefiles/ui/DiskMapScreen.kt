/*
 * Shows a full-screen disk map of the active pane's root. It starts a scan when it appears, shows
 * progress while vm.scanProgress is non-null, and once vm.diskIndex holds a result draws a header,
 * category chips, a treemap of the current folder's children and a list of the largest files. The
 * current folder and category are local state: tapping a folder rectangle goes down into it, and
 * Back climbs through parentOf. Picking one of the largest files reveals it in the panes and
 * closes the map.
 */
package com.brilevio.simplefiles.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilevio.simplefiles.domain.DirStat
import com.brilevio.simplefiles.domain.FileCategory
import com.brilevio.simplefiles.domain.formatSize
import com.brilevio.simplefiles.domain.layoutTreemap
import com.brilevio.simplefiles.domain.parentOf

/** The disk map of the active pane's root: scan progress, then the treemap and the largest files. */
@Composable
fun DiskMapScreen(vm: FilesViewModel, onClose: () -> Unit) {
    val index by vm.diskIndex.collectAsStateWithLifecycle()
    val progress by vm.scanProgress.collectAsStateWithLifecycle()
    // Captured once when the map opens, so switching panes or roots later does not move the map.
    val root = remember { vm.activePane.root }
    val currentPath = remember { mutableStateOf(root) }
    val category = remember { mutableStateOf(FileCategory.ALL) }
    // Runs each time the map is shown without forcing; force = true is used only by Rescan.
    LaunchedEffect(vm) { vm.scanDisk() }
    // The system back gesture closes the map just like the Close button.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("Close") }
            Text("Disk map", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.scanDisk(force = true) }) { Text("Rescan") }
        }
        // Drawn whenever progress is non-null, separately from the index check below.
        progress?.let {
            Column(Modifier.padding(16.dp)) {
                Text("Scanning… ${it.files} files")
                Text(it.current, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Button(onClick = vm::cancelDiskScan) { Text("Cancel") }
            }
        }
        // With no index yet, nothing below the progress block is drawn.
        val scanned = index ?: return@Column
        // A path missing from directories counts as an empty DirStat.
        val stat = scanned.directories[currentPath.value] ?: DirStat()
        DiskMapHeader(currentPath.value, stat.sizeFor(category.value), currentPath.value != scanned.rootPath) {
            // When parentOf returns null, the view falls back to the scan root. Back is disabled
            // at the root anyway.
            currentPath.value = parentOf(currentPath.value) ?: scanned.rootPath
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            FileCategory.entries.forEach {
                FilterChip(
                    selected = it == category.value,
                    onClick = { category.value = it },
                    label = { Text(it.label) },
                    modifier = Modifier.padding(horizontal = 2.dp),
                )
            }
        }
        // Children are loaded again only when the index, the folder or the category changes.
        val nodes = remember(scanned, currentPath.value, category.value) { loadChildren(scanned, currentPath, category) }
        BoxWithConstraints(Modifier.fillMaxWidth().height(260.dp).padding(4.dp).testTag("treemap")) {
            val density = LocalDensity.current
            // Laid out in pixels from the constraints and redone when the nodes or the available
            // size change. That is why offset takes the values directly and size converts them
            // back to dp.
            val rects = remember(nodes, constraints) {
                layoutTreemap(nodes, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
            }
            rects.forEach { r ->
                val node = r.node
                Box(
                    Modifier
                        .offset { IntOffset(r.left.toInt(), r.top.toInt()) }
                        .size(with(density) { (r.right - r.left).toDp() }, with(density) { (r.bottom - r.top).toDp() })
                        .padding(1.dp)
                        .background(categoryColor(node.category))
                        .clickable(enabled = node.isDirectory) { currentPath.value = node.path }
                        .testTag("map_${node.name}"),
                ) {
                    // A label is drawn only in rectangles wider than 48 dp and taller than 18 dp.
                    // At density 2 that means more than 96 px by 36 px.
                    if (r.right - r.left > 48 * density.density && r.bottom - r.top > 18 * density.density) {
                        Text(node.name, color = Color.White, fontSize = 10.sp, maxLines = 1, modifier = Modifier.padding(2.dp))
                    }
                }
            }
        }
        Text("Largest files", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(8.dp))
        val largest = scanned.largest
        // Reveals the file in the panes, then closes the map so it can be seen.
        val item = LargestListItemContent(largest) { vm.reveal(it); onClose() }
        LazyColumn(Modifier.weight(1f)) {
            // Paths are the keys, so each path may appear only once in largest.
            items(
                count = largest.size,
                key = LargestListItemKey({ it.path }, largest),
                contentType = LargestListContentType(NullContentType, largest),
            ) { with(item) { invoke(it) } }
        }
    }
}

/** The shown folder's path and its size for the chosen category, with a way back up. */
@Composable
private fun DiskMapHeader(path: String, size: Long, canGoUp: Boolean, onAction: () -> Unit) {
    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Disabled at the scan root, where there is no folder above to go back to.
        TextButton(onClick = onAction, enabled = canGoUp) { Text("Back") }
        Text(path, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(formatSize(size), fontSize = 11.sp, modifier = Modifier.testTag("disk_size"))
    }
}
