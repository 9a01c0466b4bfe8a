/*
 * Scans a temporary folder tree into per-folder byte totals split by file category, a count of
 * non-empty files and a ranked list of the largest files, then builds child listings and treemap
 * rectangles from that index. Every test except the treemap one builds the same tree: 500, 100 and
 * 50 bytes under Big, 200 bytes at the root, and one empty file.
 */
package com.brilevio.simplefiles.domain

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DiskRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Creates missing parent folders first, so nested paths such as Big/Deep work, then writes
     * that many zero bytes.
     */
    private fun file(path: String, size: Int) =
        File(temp.root, path).apply { parentFile.mkdirs(); writeBytes(ByteArray(size)) }

    private fun tree(): File {
        file("Big/a.jpg", 500)
        file("Big/b.txt", 100)
        file("Big/Deep/c.png", 50)
        file("d.pdf", 200)
        file("zero.txt", 0)
        return temp.root
    }

    @Test
    fun scanDiskSumsEachFolderByCategoryAndRanksTheLargest() {
        val root = tree()
        val index = scanDisk(root, largestLimit = 2)
        // Root total 850 = 500 + 100 + 50 + 200; images 550 = a.jpg 500 + c.png 50; documents 300
        // = b.txt 100 + d.pdf 200.
        assertEquals(DirStat(850, mapOf(FileCategory.IMAGES to 550L, FileCategory.DOCUMENTS to 300L)), index.directories[root.path])
        // Big's 650 includes the 50 bytes in its Deep subfolder.
        assertEquals(DirStat(650, mapOf(FileCategory.IMAGES to 550L, FileCategory.DOCUMENTS to 100L)), index.directories["${root.path}/Big"])
        // the empty file is neither counted nor ranked
        assertEquals(4L, index.fileCount)
        // With largestLimit 2 only the 500 and 200 byte files stay ranked; b.txt at 100 is
        // dropped.
        assertEquals(listOf("a.jpg" to 500L, "d.pdf" to 200L), index.largest.map { File(it.path).name to it.size })
    }

    @Test
    fun aSymlinkedLoopIsWalkedOnce() {
        val root = tree()
        // The link points back at the root, so following it would revisit the whole tree; the
        // totals stay at 850 and 4.
        Files.createSymbolicLink(File(root, "Big/Deep/loop").toPath(), root.toPath())
        val index = scanDisk(root)
        assertEquals(850L, index.directories[root.path]!!.total)
        assertEquals(4L, index.fileCount)
    }

    @Test
    fun aCancelledScanReturnsWhatItGathered() {
        val root = tree()
        var polls = 0
        // The callback returns true from its third call on, so the scan stops early and must still
        // return a consistent partial index.
        val index = scanDisk(root, isCancelled = { ++polls > 2 })
        assertTrue(index.fileCount < 4)
        assertEquals(index.fileCount, index.largest.size.toLong())
    }

    @Test
    fun childrenOfFiltersSkipsUnscannedFoldersAndBucketsTheRest() {
        val root = tree()
        val index = scanDisk(root)
        // This folder is created after the scan, so the index has no entry for it and childrenOf
        // must leave it out despite its 999 bytes.
        File(root, "NewAfterScan").mkdir()
        file("NewAfterScan/x.jpg", 999)
        // Big (650) comes before d.pdf (200); the empty zero.txt does not appear.
        assertEquals(listOf("Big", "d.pdf"), childrenOf(index, root, FileCategory.ALL).map { it.name })
        val images = childrenOf(index, root, FileCategory.IMAGES).single()
        // Under the IMAGES filter Big's size becomes its 550 image bytes and d.pdf, a document, is
        // dropped.
        assertEquals(MapNode("Big", "${root.path}/Big", 550, true, FileType.FOLDER, FileCategory.IMAGES), images)
        val bucketed = childrenOf(index, File(root, "Big"), FileCategory.ALL, limit = 2)
        // With limit 2, a.jpg is kept and b.txt (100) plus Deep (50) are merged into one aggregate
        // of 150.
        assertEquals(listOf("a.jpg", "2 smaller items"), bucketed.map { it.name })
        assertEquals(150L, bucketed[1].size)
        assertTrue(bucketed[1].isAggregate)
    }

    @Test
    fun treemapRectanglesFillTheAreaInProportion() {
        val nodes = listOf(60L, 30L, 10L).map { MapNode("n$it", "/n$it", it, false, FileType.OTHER, FileCategory.OTHER) }
        // Sizes sum to 100 over a 200 by 100 area of 20,000, so the 60 node should cover 12,000.
        val rects = layoutTreemap(nodes, 200f, 100f)
        assertEquals(3, rects.size)
        for (r in rects) {
            assertTrue(r.left >= -0.01f && r.top >= -0.01f && r.right <= 200.01f && r.bottom <= 100.01f)
            val area = (r.right - r.left) * (r.bottom - r.top)
            assertEquals(r.node.size / 100.0 * 20_000, area.toDouble(), 1.0)
        }
    }
}
