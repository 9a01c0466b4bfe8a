/*
 * Holds the file browser's UI state for two panes, each with its own root, current path, expanded
 * folders and selection, and runs every file operation on background dispatchers. Folder listings
 * live in one map keyed by absolute path that both panes share; visibleEntries combines it with
 * the panes, the active index, the query and the sort order. Mutating operations (create, rename,
 * delete, paste, zip, extract) finish by calling reload on the folders they touched, which also
 * clears the folder-count cache and the disk index. User-facing text goes out through the messages
 * flow, and the scan and Wi-Fi share jobs are stopped in onCleared.
 */
package com.brilevio.simplefiles.ui

import android.app.Application
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplefiles.data.FileAccess
import com.brilevio.simplefiles.data.FileRepository
import com.brilevio.simplefiles.data.LocalAddress
import com.brilevio.simplefiles.data.SettingsStore
import com.brilevio.simplefiles.data.WifiShareServer
import com.brilevio.simplefiles.domain.DiskIndex
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileSort
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.FolderCounts
import com.brilevio.simplefiles.domain.StorageRoot
import com.brilevio.simplefiles.domain.ThumbnailSize
import com.brilevio.simplefiles.domain.collapseSubtree
import com.brilevio.simplefiles.domain.expandWithAncestors
import com.brilevio.simplefiles.domain.extensionOf
import com.brilevio.simplefiles.domain.isInside
import com.brilevio.simplefiles.domain.isValidFileName
import com.brilevio.simplefiles.domain.parentOf
import com.brilevio.simplefiles.domain.uniqueTarget
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = FileRepository(application)

    /**
     * Must stay declared above _panes: initialPanes reads roots.value while the class is being
     * constructed, and it would not yet be set if this line moved below.
     */
    val roots = MutableStateFlow(repository.roots()).asStateFlow()

    /**
     * Always holds two panes, which setActivePane, openRoot and updatePane index into;
     * _activeIndex picks the one that every operation below acts on.
     */
    private val _panes = MutableStateFlow(initialPanes())
    val panes = _panes.asStateFlow()
    private val _activeIndex = MutableStateFlow(0)
    val activeIndex = _activeIndex.asStateFlow()

    /**
     * Listings shared by both panes, keyed by absolute folder path; a missing key means the folder
     * has not been loaded yet, which is what ensureLoaded checks.
     */
    private val _children = MutableStateFlow<Map<String, List<FileEntry>>>(emptyMap())
    val children = _children.asStateFlow()

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()
    private val _sort = MutableStateFlow(FileSort.NAME)
    val sort = _sort.asStateFlow()
    private val _ascending = MutableStateFlow(true)
    val ascending = _ascending.asStateFlow()
    private val settings = SettingsStore(application)
    private val _showHidden = MutableStateFlow(settings.showHidden)
    val showHidden = _showHidden.asStateFlow()
    private val _flatMode = MutableStateFlow(settings.flatMode)
    val flatMode = _flatMode.asStateFlow()
    val thumbnailSize = settings.thumbnailSize
    fun setThumbnailSize(size: ThumbnailSize) { settings.setThumbnailSize(size) }
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    /**
     * Bumped once each time a load finishes, including loads whose folders all failed, so
     * observers can react even when the map itself does not change.
     */
    private val _revision = MutableStateFlow(0)
    val revision = _revision.asStateFlow()
    private val _scrollTarget = MutableStateFlow<String?>(null)
    val scrollTarget = _scrollTarget.asStateFlow()
    fun consumeScrollTarget() { _scrollTarget.value = null }

    private val _clipboard = MutableStateFlow<ClipboardState?>(null)
    val clipboard = _clipboard.asStateFlow()
    private val _preview = MutableStateFlow<PreviewState?>(null)
    val preview = _preview.asStateFlow()

    private val _diskIndex = MutableStateFlow<DiskIndex?>(null)
    val diskIndex = _diskIndex.asStateFlow()
    internal val _scanProgress = MutableStateFlow<ScanProgress?>(null)
    val scanProgress = _scanProgress.asStateFlow()

    private val _share = MutableStateFlow<ShareState?>(null)
    val share = _share.asStateFlow()
    private var shareServer: WifiShareServer? = null
    private var diskJob: Job? = null

    /**
     * tryEmit never suspends; a message is dropped when nobody is collecting, and also when four
     * messages are already waiting for a collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages = _messages.asSharedFlow()

    /**
     * Starts from pane 0 and keeps updating for five seconds after the last collector leaves.
     */
    val active = combine(_panes, _activeIndex) { panes, i -> panes[i] }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _panes.value[0])
    val currentPath = combine(_panes, _activeIndex) { panes, i -> panes[i].path }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _panes.value[0].path)

    private val order = combine(_sort, _ascending) { sort, ascending -> sort to ascending }
    /**
     * Recomputed on Dispatchers.Default whenever a pane, the active index, any listing, the query
     * or the ordering changes; order folds sort and direction into one flow so that five inputs
     * fit this combine.
     */
    val visibleEntries = combine(
        _panes, _activeIndex, _children, _query, order,
    ) { panes, i, map, query, ordering ->
        visibleEntries(panes, i, map, query, ordering)
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Counts are cached per path and dropped whenever listings reload.
    private val countsCache = LruCache<String, FolderCounts>(256)
    /**
     * Computed synchronously on the caller's thread on a miss, then kept in an LRU of 256 paths
     * until refresh or reload clears it.
     */
    fun folderCounts(path: String): FolderCounts =
        countsCache.get(path)
            ?: repository.countChildren(File(path)).also { countsCache.put(path, it) }

    fun storageStat(path: String) = repository.storageStat(path)

    /**
     * Runs after every property above has been initialised, so refresh can use the settings, the
     * panes and the cache.
     */
    init { refresh() }

    private fun initialPanes(): List<PaneState> {
        // Without any storage root, both panes start at the file-system separator, which serves as
        // both root and current path.
        val path = roots.value.firstOrNull()?.path ?: File.separator
        return listOf(PaneState(path, path), PaneState(path, path))
    }

    /**
     * Reloads every folder that either pane shows: its root, its current path and each expanded
     * folder, all forced even if already cached.
     */
    fun refresh() {
        if (!FileAccess.hasAccess(getApplication())) {
            // No storage access yet: nothing to list.
            _children.value = emptyMap()
            return
        }
        countsCache.evictAll()
        invalidateDiskIndex()
        val paths = mutableSetOf<String>()
        _panes.value.forEach { p ->
            paths += p.root
            paths += p.path
            paths += p.expanded
        }
        load(paths, force = true)
    }

    private fun load(paths: Collection<String>, force: Boolean) {
        // With force off, only paths missing from the map are kept; paths that are not existing
        // directories are dropped, and if nothing is left the function returns before starting a
        // coroutine, so loading is never switched on.
        val snapshot = paths.filter { force || _children.value[it] == null }
            .filter { File(it).isDirectory }
            .distinct()
            .ifEmpty { return }
        viewModelScope.launch {
            _loading.value = true
            val showHidden = _showHidden.value
            // A folder that can't be listed is skipped and counted.
            val (loaded, failures) = withContext(Dispatchers.IO) {
                LoadResultAction(snapshot, this@FilesViewModel, showHidden)()
            }
            // Merging with plus keeps listings for other paths and replaces the entries for paths
            // that were just loaded.
            if (loaded.isNotEmpty()) _children.value = _children.value + loaded
            if (failures > 0) emit("Could not open some folders")
            _revision.value += 1
            _loading.value = false
        }
    }

    fun ensureLoaded(paths: Collection<String>) = load(paths, force = false)
    private fun reload(paths: Collection<String>) {
        countsCache.evictAll()
        invalidateDiskIndex()
        // Unlike ensureLoaded, this always re-reads the given folders; deleted parents are
        // filtered out here, and load filters them again.
        load(paths.filter { File(it).isDirectory }.distinct(), force = true)
    }

    fun setActivePane(i: Int) {
        if (i !in _panes.value.indices) return
        _activeIndex.value = i
        val p = _panes.value[i]
        // Loads whatever the newly active pane needs that is not cached yet; listings already
        // present are kept.
        ensureLoaded(listOf(p.root, p.path) + p.expanded)
    }
    private fun updateActive(transform: (PaneState) -> PaneState) {
        val i = _activeIndex.value
        _panes.value = _panes.value.mapIndexed { j, p -> if (j == i) transform(p) else p }
    }
    private fun updatePane(i: Int, transform: (PaneState) -> PaneState) {
        _panes.value = _panes.value.mapIndexed { j, p -> if (j == i) transform(p) else p }
    }

    fun toggleExpand(entry: FileEntry) {
        if (!entry.isDirectory) return
        val path = entry.file.absolutePath
        // Collapsing uses collapseSubtree on the expanded set; expanding adds the path and loads
        // its listing only if it is not cached.
        if (activePane.expanded.contains(path)) {
            updateActive { it.copy(expanded = collapseSubtree(path, it.expanded)) }
        } else {
            updateActive { it.copy(expanded = it.expanded + path) }
            ensureLoaded(listOf(path))
        }
    }

    fun openDirectory(entry: FileEntry) {
        if (!entry.isDirectory) return
        openPath(entry.file.absolutePath)
    }

    fun openPath(path: String) {
        // Paths for which isInside fails against the pane's root are ignored, so a pane never
        // leaves its root.
        if (!isInside(activePane.root, path)) return
        updateActive {
            // Moving to a new folder also clears the selection and the search query, and
            // expandWithAncestors adjusts the expanded set for the new path.
            it.copy(path = path, expanded = expandWithAncestors(it.root, path, it.expanded), selection = emptySet())
        }
        _query.value = ""
        ensureLoaded(listOf(path))
    }

    fun goUp() {
        val pane = activePane
        // Does nothing at the top of the file system (no parent) or when the parent is outside the
        // pane root; no load is requested here.
        val parent = parentOf(pane.path) ?: return
        if (!isInside(pane.root, parent)) return
        updateActive { it.copy(path = parent, selection = emptySet()) }
    }

    fun openRoot(paneIndex: Int, root: StorageRoot) {
        if (paneIndex !in _panes.value.indices) return
        // Resets the pane to a fresh state on the new root; then every listing is dropped and
        // refresh reloads both panes.
        updatePane(paneIndex) { PaneState(root.path, root.path) }
        _activeIndex.value = paneIndex
        _children.value = emptyMap()
        refresh()
    }

    fun setQuery(query: String) { _query.value = query }
    fun setSort(sort: FileSort) { _sort.value = sort }
    fun toggleAscending() { _ascending.value = !_ascending.value }

    fun setShowHidden(show: Boolean) {
        if (_showHidden.value == show) return
        _showHidden.value = show
        // Saved to SettingsStore so the flag outlives the view model.
        settings.showHidden = show
        // Listings are filtered at load time; drop them so everything
        // reloads with the new flag.
        _children.value = emptyMap()
        refresh()
    }

    fun toggleFlatMode() {
        _flatMode.value = !_flatMode.value
        // Written back to SettingsStore right away, like showHidden.
        settings.flatMode = _flatMode.value
    }

    fun toggleSelection(entry: FileEntry) {
        val path = entry.file.absolutePath
        updateActive {
            it.copy(selection = if (path in it.selection) it.selection - path else it.selection + path)
        }
    }

    fun clearSelection() = updateActive { it.copy(selection = emptySet()) }
    /**
     * selectAll and setSelection both replace the whole selection; duplicates in paths collapse
     * into the set.
     */
    fun selectAll(paths: Collection<String>) = updateActive { it.copy(selection = paths.toSet()) }
    /** Replace the selection with exactly [paths]. */
    fun setSelection(paths: Collection<String>) = updateActive { it.copy(selection = paths.toSet()) }

    fun createFolder(name: String, onDone: () -> Unit = {}) {
        // Returning emit's Unit result sends the message and stops in one step; the same pattern
        // is used throughout.
        if (!isValidFileName(name)) return emit("Enter a valid folder name")
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val target = File(currentDirectory, name)
                    // Each require throws IllegalArgumentException with this text, which
                    // runCatching catches, so onFailure shows it to the user.
                    require(!target.exists()) { "That name already exists" }
                    require(target.mkdirs()) { "Could not create the folder" }
                    target
                }
            }.onSuccess {
                emit("Created $name")
                // Scroll target and reload both use the active pane's folder as it is when the
                // coroutine resumes.
                _scrollTarget.value = File(currentDirectory, name).absolutePath
                reload(listOf(currentDirectory.absolutePath))
                onDone()
            }.onFailure { emit(it.message ?: "Could not create the folder") }
        }
    }

    fun rename(path: String, newName: String, onDone: () -> Unit = {}) {
        if (!isValidFileName(newName)) return emit("Enter a valid name")
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val source = File(path)
                    // The new name stays in the same parent folder, so this call renames but never
                    // moves.
                    val target = File(source.parentFile, newName)
                    require(source.exists()) { "The item no longer exists" }
                    require(!target.exists()) { "That name already exists" }
                    require(source.renameTo(target)) { "Could not rename this item" }
                    target
                }
            }.onSuccess {
                emit("Renamed")
                _scrollTarget.value = File(File(path).parentFile, newName).absolutePath
                clearSelection()
                // Only the parent folder is reloaded; the selection is cleared because the old
                // path it may hold no longer exists.
                reload(listOf(File(path).parent.orEmpty()))
                onDone()
            }.onFailure { emit(it.message ?: "Could not rename") }
        }
    }

    fun deleteFiles(paths: Collection<String>) {
        if (paths.isEmpty()) return
        viewModelScope.launch {
            val failures = withContext(Dispatchers.IO) {
                // Counts the paths whose recursive delete returned false, so 3 paths of which one
                // fails give "Could not delete 1 of 3 items".
                paths.count { !File(it).deleteRecursively() }
            }
            if (failures == 0) {
                emit(if (paths.size == 1) "Deleted 1 item" else "Deleted ${paths.size} items")
            } else {
                emit("Could not delete $failures of ${paths.size} items")
            }
            clearSelection()
            // Reloads each deleted item's parent plus the active pane's folder, since the deleted
            // paths may come from either place.
            reload(paths.map { File(it).parent.orEmpty() } + activePane.path)
        }
    }

    fun copyToClipboard(paths: Collection<String>, move: Boolean) {
        if (paths.isEmpty()) return
        // Only the paths and the move flag are stored; nothing is touched on disk until paste.
        _clipboard.value = ClipboardState(paths.toList(), move)
        clearSelection()
        emit(if (move) "Ready to move" else "Ready to copy")
    }

    fun paste() {
        val clip = _clipboard.value ?: return
        val destination = File(activePane.path)
        viewModelScope.launch {
            val failures = withContext(Dispatchers.IO) {
                // Returns how many clipboard items failed, counting skipped items as failures.
                clip.paths.count { path ->
                    val source = File(path)
                    val target = File(destination, source.name)
                    // Skips an item that would land on itself, one whose name already exists in
                    // the destination, and a folder pasted into itself: source /a/b with
                    // destination /a/b/c is skipped because isInside(/a/b, /a/b/c) holds.
                    if (source.absolutePath == target.absolutePath || target.exists() ||
                        isInside(source.absolutePath, destination.absolutePath)
                    ) return@count true
                    runCatching {
                        if (clip.move) {
                            // A move first tries a rename; if that returns false it copies without
                            // overwriting, then deletes the source.
                            if (!source.renameTo(target)) {
                                source.copyRecursively(target, overwrite = false)
                                source.deleteRecursively()
                            }
                        } else {
                            source.copyRecursively(target, overwrite = false)
                        }
                    }.isFailure
                }
            }
            if (failures == 0) {
                emit(if (clip.move) "Moved" else "Copied")
            } else {
                emit("Could not ${if (clip.move) "move" else "copy"} $failures of ${clip.paths.size} items")
            }
            // A copy stays on the clipboard so it can be pasted again; a move is cleared because
            // its sources have been moved.
            if (clip.move) _clipboard.value = null
            // Reloads every source's parent, since moves remove items there, plus the destination.
            reload(clip.paths.map { File(it).parent.orEmpty() } + destination.absolutePath)
        }
    }

    fun zipSelection() {
        val pane = activePane
        val selected = pane.selection
        if (selected.isEmpty()) return emit("Tick items to compress first")
        viewModelScope.launch {
            val failures = withContext(Dispatchers.IO) {
                // One selected item names the archive after itself, so "report.pdf" gives
                // "report.zip"; several give "Archive.zip", and uniqueTarget picks the final name.
                val name = if (selected.size == 1) File(selected.first()).nameWithoutExtension else "Archive"
                val target = uniqueTarget(File(pane.path), "$name.zip")
                var failed = 0
                ZipOutputStream(target.outputStream().buffered()).use { zip ->
                    selected.forEach { path ->
                        runCatching {
                            val source = File(path)
                            // A folder is stored under its own name plus each file's relative
                            // path, so folder Photos holding 2020/a.jpg becomes the entry
                            // "Photos/2020/a.jpg"; a single file is stored under its name alone.
                            source.walkTopDown().filter { it.isFile }.forEach { file ->
                                val entry = if (source.isDirectory) "${source.name}/${file.relativeTo(source).path}"
                                else source.name
                                // ZIP entry names use '/' as separator whatever the platform
                                // separator is.
                                zip.putNextEntry(ZipEntry(entry.replace(File.separatorChar, '/')))
                                file.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }.onFailure { failed++ }
                    }
                }
                failed
            }
            emit(if (failures == 0) "Compressed" else "Could not compress $failures of ${selected.size}")
            clearSelection()
            reload(listOf(pane.path))
        }
    }

    fun extractSelection() {
        // Does nothing unless exactly one item is selected.
        val archive = activePane.selection.singleOrNull()?.let(::File)
            ?: return
        if (extensionOf(archive.name) != "zip") return emit("Only ZIP archives can be extracted")
        // The output folder is named after the archive without its extension, in the pane's
        // current folder, with uniqueTarget choosing the final name.
        val destination = uniqueTarget(File(activePane.path), archive.nameWithoutExtension)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    destination.mkdirs()
                    ZipInputStream(archive.inputStream().buffered()).use { zip ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val entry = zip.nextEntry ?: break
                            // Each entry is resolved to a canonical path and must lie strictly
                            // below the output folder; an entry such as "../x.txt" resolves
                            // outside it, throws, and the user sees "Archive contains unsafe
                            // paths".
                            val target = File(destination, entry.name).canonicalFile
                            require(target.path.startsWith(destination.canonicalPath + File.separator)) {
                                "Archive contains unsafe paths"
                            }
                            if (entry.isDirectory) target.mkdirs() else {
                                target.parentFile?.mkdirs()
                                target.outputStream().buffered().use { out ->
                                    var read: Int
                                    // read returns -1 at the end of the current entry, which ends
                                    // this loop; the buffer is reused across entries.
                                    while (zip.read(buffer).also { read = it } >= 0) out.write(buffer, 0, read)
                                }
                            }
                            zip.closeEntry()
                        }
                    }
                }
            }.onSuccess {
                emit("Extracted to ${destination.name}")
                clearSelection()
                // Reloads the pane's folder so the new output folder is listed, then moves the
                // pane into it.
                reload(listOf(activePane.path))
                openPath(destination.absolutePath)
            }.onFailure {
                emit(it.message ?: "Could not extract the archive")
            }
        }
    }

    fun zipOrExtract() {
        val archive = activePane.selection.singleOrNull()?.let(::File)
        // One selected .zip is extracted; any other selection, including none, goes to
        // zipSelection, which reports the empty case.
        if (archive != null && extensionOf(archive.name) == "zip") extractSelection() else zipSelection()
    }

    /** (Re)scan the active pane's root. No-op unless [force] or the existing index is for another root. */
    fun scanDisk(force: Boolean = false) {
        val root = File(activePane.root)
        val existing = _diskIndex.value
        // Skipped when an index for this same root already exists, unless force is set.
        if (!force && existing != null && existing.rootPath == root.absolutePath) return
        // Starting a scan cancels any previous one, so only one scan writes to the index and
        // progress flows.
        diskJob?.cancel()
        diskJob = viewModelScope.launch {
            _scanProgress.value = ScanProgress(0L, root.absolutePath)
            val index = withContext(Dispatchers.IO) {
                // The action receives the IO coroutine's scope, which is cancelled along with
                // diskJob.
                ScanDiskIndexAction(root, this@FilesViewModel)(this)
            }
            _diskIndex.value = index
            _scanProgress.value = null
        }
    }

    fun cancelDiskScan() {
        diskJob?.cancel()
        diskJob = null
        // Clears only the progress; an index that was already completed stays.
        _scanProgress.value = null
    }

    // Drop the scan whenever listings reload, so it never shows a stale tree.
    private fun invalidateDiskIndex() { _diskIndex.value = null }

    /** Serve the active pane's folder to other devices on the Wi-Fi network. */
    fun startShare() {
        // Only one share runs at a time; call stopShare before sharing another folder.
        if (_share.value != null) return
        val folder = File(activePane.path)
        if (!folder.isDirectory) return emit("Open a folder first")
        val address = LocalAddress.wifiAddress()
            ?: return emit("Connect to Wi-Fi first")
        // The share's label is the storage root's label when the folder sits under a known root,
        // otherwise the folder's own name.
        val label = rootFor(folder.absolutePath)?.label ?: folder.name
        val server = WifiShareServer(folder, label)
        runCatching { server.start(address) }
            .onSuccess {
                shareServer = server
                _share.value = ShareState("http://$address:${server.port}/", server.port, folder.absolutePath)
                emit("Sharing on Wi-Fi")
            }
            .onFailure { server.stop(); emit(it.message ?: "Could not start the server") }
    }

    fun stopShare() {
        shareServer?.stop()
        shareServer = null
        _share.value = null
    }

    override fun onCleared() {
        stopShare()
        diskJob?.cancel()
        super.onCleared()
    }

    fun currentEntries() = visibleEntries.value
    /**
     * Uses the same checks as goUp, so the button state matches what goUp will do.
     */
    fun canGoUp(pane: PaneState) = parentOf(pane.path)?.let { isInside(pane.root, it) } == true

    /** Jump to [path]: open its folder in the active pane and select it. */
    fun reveal(path: String) {
        val parent = parentOf(path) ?: return
        // A path outside the active root first switches the active pane to the root holding it,
        // which clears and reloads all listings.
        if (!isInside(activePane.root, parent)) {
            val root = roots.value.firstOrNull { isInside(it.path, parent) } ?: return
            openRoot(_activeIndex.value, root)
        }
        openPath(parent)
        // Must follow openPath, which clears the selection.
        updateActive { it.copy(selection = setOf(path)) }
        _scrollTarget.value = path
    }

    fun openPreview(entry: FileEntry) {
        // Images open at once; text and code are read on the IO dispatcher, and readText's result
        // is split into the text and its truncated flag; every other type is ignored.
        when (entry.type) {
            FileType.IMAGE -> _preview.value = PreviewState(entry.file)
            FileType.TEXT, FileType.CODE -> viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { repository.readText(entry.file) } }
                    .onSuccess { (text, truncated) -> _preview.value = PreviewState(entry.file, text, truncated) }
                    .onFailure { emit(it.message ?: "Could not open the file") }
            }
            else -> Unit
        }
    }
    fun closePreview() { _preview.value = null }
    fun rootFor(path: String) = roots.value.firstOrNull { isInside(it.path, path) }
    /**
     * Reads the current state each time it is called, not a snapshot.
     */
    val activePane get() = _panes.value[_activeIndex.value]
    val currentDirectory get() = File(activePane.path)

    private fun emit(message: String) { _messages.tryEmit(message) }
}
