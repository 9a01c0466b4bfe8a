/*
 * Composes the app's main screen. SimpleFilesRoot checks storage access on every resume and shows
 * either a prompt that opens the system settings or the two-pane browser. FilesScreen collects the
 * FilesViewModel's flows and keeps local UI state for the message bar, the open dialog, the view
 * menu and the disk map. It hands each pane the rows built by paneRows, and PaneView draws them in
 * a lazy list that scrolls to the model's scroll target. Dialogs for naming, deleting, sharing and
 * previewing report back through callbacks that clear that state, and openFile chooses between the
 * in-app preview and another app.
 */
package com.brilevio.simplefiles

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplefiles.data.FileAccess
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileSort
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.ThumbnailSize
import com.brilevio.simplefiles.domain.TreeRow
import com.brilevio.simplefiles.domain.extensionOf
import com.brilevio.simplefiles.domain.formatSize
import com.brilevio.simplefiles.domain.rowIndexOf
import com.brilevio.simplefiles.ui.DiskMapScreen
import com.brilevio.simplefiles.ui.FileThumbnailLoader
import com.brilevio.simplefiles.ui.FilesViewModel
import com.brilevio.simplefiles.ui.PaneState
import com.brilevio.simplefiles.ui.PaneViewItemContent
import com.brilevio.simplefiles.ui.PaneViewItemsContentType
import com.brilevio.simplefiles.ui.PaneViewItemsDefault
import com.brilevio.simplefiles.ui.PaneViewItemsKey
import com.brilevio.simplefiles.ui.PreviewState
import com.brilevio.simplefiles.ui.ShareDialog
import com.brilevio.simplefiles.ui.paneRows
import com.brilevio.simplefiles.ui.paneStat
import com.brilevio.simplefiles.ui.theme.SimpleFilesTheme
import java.io.File

/** The app's main screen: the storage access screen until access is granted, then the two panes. */
@Composable
fun SimpleFilesRoot() {
    val vm: FilesViewModel = viewModel()
    val context = LocalContext.current
    // Seeded from the current permission so the first frame is already right; the resume effect
    // below keeps it current after that.
    var hasAccess by remember { mutableStateOf(FileAccess.hasAccess(context)) }
    // Back from the All files access screen: check again, and list the storage once it is granted.
    LifecycleResumeEffect(vm) {
        val granted = FileAccess.hasAccess(context)
        // Only the change from no access to access reloads the storage. A resume while access was
        // already held does not reload, and losing access just switches back to the access screen.
        if (granted && !hasAccess) vm.refresh()
        hasAccess = granted
        // LifecycleResumeEffect needs its block to end with onPauseOrDispose. Nothing is held
        // here, because the check runs afresh on each resume.
        onPauseOrDispose { }
    }
    SimpleFilesTheme {
        Surface(Modifier.fillMaxSize()) {
            // onGrant only opens the settings screen. The result is seen when the user comes back
            // and the resume effect runs.
            if (hasAccess) FilesScreen(vm) else AccessScreen { FileAccess.openAllFilesSettings(context) }
        }
    }
}

@Composable
private fun AccessScreen(onGrant: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Storage access needed", style = MaterialTheme.typography.titleLarge)
        Text(
            "SimpleFiles needs All files access to list, open and change the files on your storage.",
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        Button(onClick = onGrant) { Text("Allow access") }
    }
}

/**
 * Which dialog FilesScreen shows; null means none, so only one can be open at a time.
 */
private enum class Popup { NEW_FOLDER, RENAME, DELETE, SHARE }

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FilesScreen(vm: FilesViewModel) {
    val context = LocalContext.current
    val panes by vm.panes.collectAsStateWithLifecycle()
    val activeIndex by vm.activeIndex.collectAsStateWithLifecycle()
    // These are kept as State objects rather than delegated values, because paneRows and PaneView
    // take the State itself and read its value there.
    val children = vm.children.collectAsStateWithLifecycle()
    val sort = vm.sort.collectAsStateWithLifecycle()
    val ascending = vm.ascending.collectAsStateWithLifecycle()
    val query = vm.query.collectAsStateWithLifecycle()
    val flat by vm.flatMode.collectAsStateWithLifecycle()
    val showHidden by vm.showHidden.collectAsStateWithLifecycle()
    val thumbnailSize = vm.thumbnailSize.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val clipboard by vm.clipboard.collectAsStateWithLifecycle()
    val preview by vm.preview.collectAsStateWithLifecycle()
    // Collected so that currentEntries() follows the active folder.
    vm.visibleEntries.collectAsStateWithLifecycle()
    // The model's latest message. It stays until it is tapped away in the bottom bar or replaced
    // by the next one.
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on vm, so it collects for as long as this screen stays composed.
    LaunchedEffect(vm) { vm.messages.collect { message = it } }
    var popup by remember { mutableStateOf<Popup?>(null) }
    var viewMenu by remember { mutableStateOf(false) }
    var diskMap by remember { mutableStateOf(false) }
    // The action row, Rename and Delete all work on the active pane's selection only.
    val selection = panes[activeIndex].selection
    val onOpenFile: (FileEntry) -> Unit = { entry -> openFile(context, vm, entry) { message = it } }

    // While diskMap is true the map replaces the whole screen. The early return also skips the
    // dialogs and the preview below.
    if (diskMap) return DiskMapScreen(vm) { diskMap = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SimpleFiles") },
                actions = {
                    IconButton(onClick = { popup = Popup.NEW_FOLDER }) { Icon(Icons.Filled.CreateNewFolder, "New folder") }
                    IconButton(onClick = { diskMap = true }) { Icon(Icons.Filled.PieChart, "Disk map") }
                    IconButton(onClick = { popup = Popup.SHARE }) { Icon(Icons.Filled.Wifi, "Share over Wi-Fi") }
                    IconButton(onClick = { viewMenu = true }) { Icon(Icons.Filled.Tune, "View options") }
                    DropdownMenu(expanded = viewMenu, onDismissRequest = { viewMenu = false }) {
                        // Local helper: every item closes the menu before it runs its action, and
                        // a checked item gets a tick before its label.
                        @Composable
                        fun item(checked: Boolean, label: String, action: () -> Unit) = DropdownMenuItem(
                            text = { Text((if (checked) "✓ " else "") + label) },
                            onClick = { viewMenu = false; action() },
                        )
                        item(flat, "Flat mode", vm::toggleFlatMode)
                        item(showHidden, "Show hidden files") { vm.setShowHidden(!showHidden) }
                        FileSort.entries.forEach { item(sort.value == it, "Sort by ${it.label}") { vm.setSort(it) } }
                        // Never shown ticked; the label itself names the current direction, and
                        // tapping it flips the direction.
                        item(false, if (ascending.value) "Ascending" else "Descending", vm::toggleAscending)
                        ThumbnailSize.entries.forEach {
                            // The enum name becomes the label, so MEDIUM reads "Medium icons".
                            item(thumbnailSize.value == it, it.name.lowercase().replaceFirstChar(Char::uppercase) + " icons") {
                                vm.setThumbnailSize(it)
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            message?.let {
                // Tapping the bar clears the message.
                Surface(color = MaterialTheme.colorScheme.inverseSurface, modifier = Modifier.fillMaxWidth().clickable { message = null }.testTag("message")) {
                    Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = vm::setQuery,
                placeholder = { Text("Search") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("search"),
            )
            FlowRow(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.Center) {
                if (selection.isNotEmpty()) {
                    Text("${selection.size} selected", Modifier.align(Alignment.CenterVertically).padding(horizontal = 8.dp))
                    // Non-null only when exactly one path is selected. Both the Rename button and
                    // the Extract label depend on it.
                    val single = selection.singleOrNull()
                    TextButton(onClick = { popup = Popup.RENAME }, enabled = single != null) { Text("Rename") }
                    TextButton(onClick = { popup = Popup.DELETE }) { Text("Delete") }
                    TextButton(onClick = { vm.copyToClipboard(selection, move = false) }) { Text("Copy") }
                    TextButton(onClick = { vm.copyToClipboard(selection, move = true) }) { Text("Cut") }
                    // With several items selected the label stays "Compress". Both labels call
                    // zipOrExtract, and the model chooses what to do.
                    val isZip = single != null && extensionOf(single) == "zip"
                    TextButton(onClick = vm::zipOrExtract) { Text(if (isZip) "Extract" else "Compress") }
                    TextButton(onClick = vm::clearSelection) { Text("Clear") }
                }
                // currentEntries is read at tap time. It follows the active folder only because
                // visibleEntries is collected above.
                TextButton(onClick = { vm.selectAll(vm.currentEntries().map { it.file.absolutePath }) }) { Text("Select all") }
                clipboard?.let { clip ->
                    Text(
                        "${clip.paths.size} to ${if (clip.move) "move" else "copy"}",
                        Modifier.align(Alignment.CenterVertically).padding(horizontal = 8.dp),
                    )
                    TextButton(onClick = vm::paste) { Text("Paste") }
                }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the panes all the height left under the search field, the action
            // row and the progress bar. Each pane then takes an equal share of the width.
            Row(Modifier.weight(1f)) {
                panes.forEachIndexed { i, pane ->
                    // The tree is walked again only when something it is built from changes.
                    val rows = remember(flat, pane, activeIndex, children.value, sort.value, ascending.value, query.value) {
                        paneRows(flat, pane, i == activeIndex, children, sort, ascending, query)
                    }
                    PaneView(vm, i, pane, i == activeIndex, rows, onOpenFile, thumbnailSize, Modifier.weight(1f))
                }
            }
        }
    }

    when (popup) {
        // Dismissing clears popup right away. On confirm, popup is cleared only by the callback
        // handed to createFolder, so the model decides when the dialog closes.
        Popup.NEW_FOLDER -> NameDialog("New folder", "", "Create", { popup = null }) { name ->
            vm.createFolder(name) { popup = null }
        }
        // Drawn only while exactly one path is selected, and the field starts with that file's
        // current name.
        Popup.RENAME -> selection.singleOrNull()?.let { path ->
            NameDialog("Rename ${File(path).name}", File(path).name, "OK", { popup = null }) { vm.rename(path, it) { popup = null } }
        }
        // The title counts the selection, so three paths give "Delete 3 items?". Confirming
        // deletes and closes in one tap.
        Popup.DELETE -> AlertDialog(
            onDismissRequest = { popup = null },
            title = { Text(if (selection.size == 1) "Delete 1 item?" else "Delete ${selection.size} items?") },
            text = { Text("This cannot be undone.") },
            confirmButton = { TextButton(onClick = { vm.deleteFiles(selection); popup = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { popup = null }) { Text("Cancel") } },
        )
        Popup.SHARE -> ShareDialog(vm) { popup = null }
        null -> Unit
    }
    // Drawn over any open popup. It appears and goes with the model's preview state, not with
    // local state.
    preview?.let { PreviewDialog(it, vm::closePreview) }
}

/**
 * One pane, drawn top to bottom: the root picker and up button, free space, the path relative to
 * the root, and the rows. Tapping the pane's empty area makes it active.
 */
@Composable
private fun PaneView(
    vm: FilesViewModel,
    index: Int,
    pane: PaneState,
    isActive: Boolean,
    rows: List<TreeRow>,
    onOpenFile: (FileEntry) -> Unit,
    thumbnailSize: State<ThumbnailSize>,
    modifier: Modifier,
) {
    val roots by vm.roots.collectAsStateWithLifecycle()
    val scrollTarget by vm.scrollTarget.collectAsStateWithLifecycle()
    val revision by vm.revision.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val activate = { vm.setActivePane(index) }
    var rootMenu by remember { mutableStateOf(false) }
    // Restarts when the target, the rows or the active flag change. A target whose row isn't built
    // yet is tried again once new rows arrive.
    LaunchedEffect(scrollTarget, rows, isActive) {
        val target = scrollTarget ?: return@LaunchedEffect
        val row = rowIndexOf(rows, target)
        // A negative index means the target is not among the rows. Only the active pane scrolls,
        // so an inactive pane on the same folder leaves the target alone.
        if (isActive && row >= 0) {
            listState.scrollToItem(row)
            // Consumed only after a successful scroll, so the target survives until some row
            // matches it.
            vm.consumeScrollTarget()
        }
    }
    Column(
        modifier
            .padding(2.dp)
            .border(if (isActive) 2.dp else 1.dp, if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
            .clickable(onClick = activate)
            .testTag("pane_$index"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                TextButton(onClick = { activate(); rootMenu = true }) {
                    // Falls back to the raw root path when vm.rootFor finds no matching root.
                    Text(vm.rootFor(pane.root)?.label ?: pane.root, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                DropdownMenu(expanded = rootMenu, onDismissRequest = { rootMenu = false }) {
                    roots.forEach { root ->
                        DropdownMenuItem(text = { Text(root.label) }, onClick = { rootMenu = false; vm.openRoot(index, root) })
                    }
                }
            }
            // goUp takes no pane index, so this pane is made active first.
            IconButton(onClick = { activate(); vm.goUp() }, enabled = vm.canGoUp(pane)) {
                Icon(Icons.Filled.ArrowUpward, "Up")
            }
        }
        // StatFs is asked again after each reload, not on every recomposition.
        val stat = remember(pane.root, revision) { paneStat(vm, pane) }
        Text(
            "${formatSize(stat.available)} free of ${formatSize(stat.total)}",
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // For root "/storage/emulated/0" and path "/storage/emulated/0/DCIM" this shows "/DCIM";
        // at the root itself the empty remainder becomes "/".
        Text(
            pane.path.removePrefix(pane.root).ifEmpty { "/" },
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp).testTag("path_$index"),
        )
        // Passed on so that thumbnails can be asked for in pixels rather than dp.
        val density = LocalDensity.current.density
        val content = PaneViewItemContent(rows, vm, pane, isActive, activate, onOpenFile, density, thumbnailSize)
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Absolute paths are the keys, so rows keep their identity across reloads. LazyColumn
            // needs keys to be unique, so a path may appear only once in rows.
            items(
                count = rows.size,
                key = PaneViewItemsKey({ (it as TreeRow).entry.file.absolutePath }, rows),
                contentType = PaneViewItemsContentType(PaneViewItemsDefault, rows),
            ) { content(this, it) }
        }
    }
}

@Composable
private fun NameDialog(title: String, initial: String, action: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so the text is seeded once. onConfirm gets the text exactly as typed,
    // and the caller does any checking.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }, modifier = Modifier.testTag("name_field"))
        },
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun PreviewDialog(preview: PreviewState, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(preview.file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            if (preview.isImage) {
                // Decoded once per file while composing, at most 1024 px on the longer side. A
                // null result shows the fallback text instead.
                val bitmap = remember(preview.file) { FileThumbnailLoader.load(preview.file, 1024) }
                if (bitmap != null) Image(bitmap.asImageBitmap(), "Image preview", Modifier.fillMaxWidth())
                else Text("This image can't be shown.")
            } else {
                // The height cap and the dialog's own scroll keep long text from pushing the Close
                // button off the dialog.
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    if (preview.truncated) {
                        Text("Only the first 512 KiB are shown.", color = MaterialTheme.colorScheme.tertiary, fontSize = 11.sp)
                    }
                    Text(preview.text.orEmpty(), fontFamily = FontFamily.Monospace, fontSize = 11.sp, modifier = Modifier.testTag("preview_text"))
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}

/** Images, text and code open in the preview; any other file goes to another app through the FileProvider. */
private fun openFile(context: Context, vm: FilesViewModel, entry: FileEntry, onMessage: (String) -> Unit) {
    when (entry.type) {
        // These three types stay inside the app; every other type goes through an intent.
        FileType.IMAGE, FileType.TEXT, FileType.CODE -> vm.openPreview(entry)
        else -> {
            // The authority is the package name plus ".fileprovider" and has to match the
            // provider's declared authority.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", entry.file)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(entry.name)) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                onMessage("No app can open ${entry.name}")
            }
        }
    }
}
