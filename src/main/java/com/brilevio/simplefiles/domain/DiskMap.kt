package com.brilevio.simplefiles.domain

import java.io.File
import java.util.PriorityQueue
import kotlin.math.max
import kotlin.math.min

/** Maps a file type onto its size-breakdown category. */
fun categoryOf(type: FileType): FileCategory = when (type) {
    FileType.IMAGE -> FileCategory.IMAGES
    FileType.VIDEO -> FileCategory.VIDEO
    FileType.AUDIO -> FileCategory.AUDIO
    FileType.ARCHIVE -> FileCategory.ARCHIVES
    FileType.APK -> FileCategory.APPS
    FileType.WORD, FileType.SHEET, FileType.SLIDES, FileType.PDF,
    FileType.TEXT, FileType.CODE, FileType.EBOOK -> FileCategory.DOCUMENTS
    else -> FileCategory.OTHER
}

/**
 * Walks the subtree under [root] once and builds the [DiskIndex].
 *
 * The walk is a single bottom-up pass: a directory's accumulated category
 * breakdown is the sum of its children's. A bounded min-heap collects the
 * global top-[largestLimit] largest files as it goes, so memory stays small
 * no matter how many files are scanned.
 *
 * Each directory is visited at most once by canonical path, so symlink
 * cycles are not walked again.
 *
 * It is cooperatively cancellable: [isCancelled] is polled per entry, and
 * cancellation simply stops the walk and returns the partial tree gathered
 * so far (still a [DiskIndex]) rather than throwing.
 */
fun scanDisk(
    root: File,
    largestLimit: Int = 100,
    onProgress: (scanned: Long, path: String) -> Unit = { _, _ -> },
    isCancelled: () -> Boolean = { false },
): DiskIndex {
    // Keyed by absolutePath, the same form childrenOf uses for lookups, so both must keep using
    // absolutePath.
    val directories = HashMap<String, DirStat>(4096)
    // Bounded min-heap of the biggest files seen so far: the smallest sits
    // on top so it is evicted first once the heap exceeds [largestLimit].
    val topHeap = PriorityQueue<MapFile>(compareBy<MapFile> { it.size })
    val visited = HashSet<String>(4096)
    var scanned = 0L

    fun walk(dir: File): DirStat {
        val canonical = runCatching { dir.canonicalPath }.getOrDefault(dir.absolutePath)
        // A directory reached again, through a symlink or a cycle, contributes nothing, so its
        // bytes are counted only under the first path that reached it.
        if (!visited.add(canonical)) return DirStat()
        // An unreadable directory counts as empty and gets no entry in directories.
        val children = dir.listFiles() ?: return DirStat()
        var stat = DirStat()
        for (child in children) {
            // Returning here skips the directories entry below, so a cancelled directory keeps
            // only the sizes already added to its parent.
            if (isCancelled()) return stat
            if (child.isDirectory) {
                stat += walk(child)
            } else {
                val size = child.length()
                // Zero-byte files are neither counted nor ranked.
                if (size > 0) {
                    scanned++
                    val type = fileTypeOf(child.name, isDirectory = false)
                    val cat = categoryOf(type)
                    stat += DirStat(size, HashMap<FileCategory, Long>(2).also { it[cat] = size })
                    topHeap.add(MapFile(child.absolutePath, size, type))
                    // Evicting after each add keeps the heap at most largestLimit entries. With a
                    // limit of 100, the 101st file pushes out the smallest.
                    if (topHeap.size > largestLimit) topHeap.poll()
                    // Progress is reported every 400 files to limit callback cost.
                    if (scanned % 400L == 0L) onProgress(scanned, dir.absolutePath)
                }
            }
        }
        directories[dir.absolutePath] = stat
        return stat
    }

    walk(root)
    // This final call reports the exact total when it is not a multiple of 400.
    onProgress(scanned, root.absolutePath)

    val largest = topHeap.sortedByDescending { it.size }
    return DiskIndex(
        root.absolutePath,
        directories,
        largest,
        scanned,
        System.currentTimeMillis(),
    )
}

/**
 * Builds the immediate children of [directory] for display, filtered to those
 * that contain data in [category] (or that have data at all when [category]
 * is [FileCategory.ALL]). Directory rows carry the size for the selected
 * category, taken from the prebuilt [index] — no re-walk. Any items beyond
 * [limit] are folded into a single "N smaller items" bucket so rendering stays
 * bounded.
 */
fun childrenOf(
    index: DiskIndex,
    directory: File,
    category: FileCategory,
    limit: Int = 80,
): List<MapNode> {
    val children = directory.listFiles() ?: return emptyList()
    val nodes = ArrayList<MapNode>(children.size)
    for (child in children) {
        if (child.isDirectory) {
            // Directories absent from the index are skipped: unreadable, revisited, cancelled or
            // created after the scan.
            val stat = index.directories[child.absolutePath] ?: continue
            val bytes = stat.sizeFor(category)
            if (bytes <= 0) continue
            // Under ALL the row is tinted by its largest category.
            val cat = if (category == FileCategory.ALL) stat.dominant else category
            nodes += MapNode(
                name = child.name,
                path = child.absolutePath,
                size = bytes,
                isDirectory = true,
                type = FileType.FOLDER,
                category = cat,
            )
        } else {
            val type = fileTypeOf(child.name, isDirectory = false)
            val cat = categoryOf(type)
            if (category != FileCategory.ALL && cat != category) continue
            val size = child.length()
            if (size <= 0) continue
            nodes += MapNode(
                name = child.name,
                path = child.absolutePath,
                size = size,
                isDirectory = false,
                type = type,
                category = cat,
            )
        }
    }
    nodes.sortByDescending { it.size }
    if (nodes.size <= limit) return nodes

    // limit - 1 real rows plus the bucket give exactly limit rows. With 100 nodes and limit 80, 79
    // are kept and "21 smaller items" holds the rest. limit must be at least 1, or subList(0, -1)
    // throws.
    val top = nodes.subList(0, limit - 1).toMutableList()
    val rest = nodes.subList(limit - 1, nodes.size)
    val restSize = rest.sumOf { it.size }
    top += MapNode(
        name = "${nodes.size - limit + 1} smaller items",
        path = "",
        size = restSize,
        isDirectory = false,
        type = FileType.OTHER,
        category = FileCategory.OTHER,
        isAggregate = true,
    )
    return top
}

/**
 * Squarified treemap layout. Each rectangle's area is proportional to its
 * node's size and kept as close to square as the algorithm allows.
 */
fun layoutTreemap(nodes: List<MapNode>, width: Float, height: Float): List<MapRect> {
    if (width <= 1f || height <= 1f) return emptyList()
    val items = nodes.filter { it.size > 0 }
    if (items.isEmpty()) return emptyList()

    val result = ArrayList<MapRect>(items.size)
    var x0 = 0f
    var y0 = 0f
    var w = width
    var h = height
    var remaining: List<MapNode> = items.sortedByDescending { it.size }

    // Once the free strip is under half a pixel thick, any nodes left are not laid out.
    while (remaining.isNotEmpty() && w > 0.5f && h > 0.5f) {
        val total = remaining.sumOf { it.size.toDouble() }
        if (total <= 0) break
        // This converts bytes to pixel area for the space still free. A 100x50 area with 1000
        // bytes left gives 5 px² per byte.
        val scale = (w.toDouble() * h.toDouble()) / total
        val side = min(w, h).toDouble()

        // Greedily add items to the current row while it improves (lowers)
        // the worst aspect ratio.
        val row = ArrayList<MapNode>()
        var rowArea = 0.0
        var idx = 0
        while (idx < remaining.size) {
            val item = remaining[idx]
            val newRowArea = rowArea + item.size * scale
            val newWorst = worstAspect(newRowArea, row, item, scale, side)
            val oldWorst = worstAspect(rowArea, row, null, scale, side)
            // The first item is always taken, so each pass consumes at least one node and the loop
            // ends.
            if (row.isEmpty() || newWorst <= oldWorst) {
                row.add(item)
                rowArea = newRowArea
                idx++
            } else {
                break
            }
        }

        // Lay the finished row along the shorter side of the remaining space.
        if (w >= h) {
            // With a row area of 2000 and h = 50, the column is 40 wide. Item lengths then sum
            // back to h.
            val thickness = (rowArea / h).toFloat().coerceIn(0f, w)
            var y = y0
            for (item in row) {
                val len = if (thickness <= 0f) 0f else (item.size * scale / thickness).toFloat()
                result += MapRect(item, x0, y, x0 + thickness, y + len)
                y += len
            }
            x0 += thickness
            w -= thickness
        } else {
            val thickness = (rowArea / w).toFloat().coerceIn(0f, h)
            var x = x0
            for (item in row) {
                val len = if (thickness <= 0f) 0f else (item.size * scale / thickness).toFloat()
                result += MapRect(item, x, y0, x + len, y0 + thickness)
                x += len
            }
            y0 += thickness
            h -= thickness
        }

        remaining = remaining.subList(row.size, remaining.size)
    }
    return result
}

/** Worst (largest) aspect ratio if [row] plus [extra] were flushed at [area]. */
private fun worstAspect(
    area: Double,
    row: List<MapNode>,
    extra: MapNode?,
    scale: Double,
    side: Double,
): Double {
    // An empty row scores worst, so any first item counts as an improvement.
    if (area <= 0 || side <= 0) return Double.MAX_VALUE
    var maxArea = 0.0
    var minArea = Double.MAX_VALUE
    for (item in row) {
        val a = item.size * scale
        if (a > maxArea) maxArea = a
        if (a < minArea) minArea = a
    }
    extra?.let {
        val a = it.size * scale
        if (a > maxArea) maxArea = a
        if (a < minArea) minArea = a
    }
    if (maxArea <= 0 || minArea == Double.MAX_VALUE) return Double.MAX_VALUE
    // A single item filling side²: with side 50 and area 2500, both terms are 1, which is a
    // perfect square.
    return max(
        (side * side * maxArea) / (area * area),
        (area * area) / (side * side * minArea),
    )
}
