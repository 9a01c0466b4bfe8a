/*
 * Checks the path and naming helpers: flattening a folder tree into display rows, growing and
 * shrinking the set of expanded paths, finding parents, picking clash-free names, validating names
 * and keeping share paths inside a root folder. Only the uniqueTarget and SharePaths tests touch
 * the disk, through a JUnit temporary folder.
 */
package com.brilevio.simplefiles.domain

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun entry(path: String, dir: Boolean) =
        FileEntry(File(path), File(path).name, dir, 1, 0, if (dir) FileType.FOLDER else FileType.TEXT, false)

    @Test
    fun flattenTreeWalksExpandedFoldersInOrder() {
        val kids = mapOf(
            "/r" to listOf(entry("/r/z.txt", false), entry("/r/b", true), entry("/r/a", true)),
            "/r/a" to listOf(entry("/r/a/in.txt", false)),
            "/r/b" to listOf(entry("/r/b/hidden.txt", false)),
        )
        // Only /r/a is expanded, so hidden.txt under /r/b never shows; the expected rows list the
        // folders a and b, sorted by name, before the file z.txt.
        val rows = flattenTree("/r", setOf("/r/a"), { kids[it] }, FileSort.NAME, true)
        assertEquals(listOf("a" to 0, "in.txt" to 1, "b" to 0, "z.txt" to 0), rows.map { it.entry.name to it.depth })
        assertEquals(listOf(true, false, false, false), rows.map { it.expanded })
        // The single entry is false because folder a is followed by b and z.txt at depth 0.
        assertEquals(listOf(false), rows[1].ancestorsLast)
        assertTrue(rows.last().isLast)
    }

    @Test
    fun expandAndCollapseKeepOtherBranches() {
        // Expanding /r/a/b adds every ancestor from /r down and keeps the unrelated /x.
        assertEquals(setOf("/x", "/r", "/r/a", "/r/a/b"), expandWithAncestors("/r", "/r/a/b", setOf("/x")))
        // /a/bc survives because containment is matched by whole path segments, the same rule that
        // makes /rb not inside /r.
        assertEquals(setOf("/a/bc", "/c"), collapseSubtree("/a/b", setOf("/a/b", "/a/b/d", "/a/bc", "/c")))
        assertTrue(isInside("/r", "/r/a"))
        assertTrue(isInside("/r", "/r"))
        assertFalse(isInside("/r", "/rb"))
    }

    @Test
    fun parentOfStopsAtTheTop() {
        assertEquals("/a", parentOf("/a/b"))
        assertNull(parentOf("/"))
    }

    @Test
    fun uniqueTargetNumbersAClash() {
        File(temp.root, "a.txt").writeText("")
        File(temp.root, "a (1).txt").writeText("")
        File(temp.root, "dir").mkdir()
        // a.txt and a (1).txt both exist, so the next free name is a (2).txt; a folder gets the
        // number with no extension.
        assertEquals("a (2).txt", uniqueTarget(temp.root, "a.txt").name)
        assertEquals("dir (1)", uniqueTarget(temp.root, "dir").name)
        assertEquals("new.txt", uniqueTarget(temp.root, "new.txt").name)
    }

    @Test
    fun validFileNames() {
        assertTrue(isValidFileName("Report 1.txt"))
        listOf("", "  ", ".", "..", "a/b", "a\\b").forEach { assertFalse(it, isValidFileName(it)) }
    }

    @Test
    fun sharePathsStayInsideTheRoot() {
        val root = File(temp.root, "share").apply { mkdirs() }
        File(root, "My docs").mkdir()
        assertEquals(File(root, "My docs").canonicalFile, SharePaths.resolve(root, "My docs"))
        assertEquals(root.canonicalFile, SharePaths.resolve(root, ""))
        // Paths that climb out through .., even after first entering a subfolder, resolve to null.
        assertNull(SharePaths.resolve(root, "../outside"))
        assertNull(SharePaths.resolve(root, "My docs/../../share2"))
        assertEquals("My docs", SharePaths.relative(root, File(root, "My docs")))
        // Percent escapes and + are decoded: %20 and + give spaces, %2F a slash, %C3%BC the UTF-8
        // ü and %26 an ampersand.
        assertEquals("My docs/ü & x", SharePaths.queryParam("a=1&path=My%20docs%2F%C3%BC+%26+x", "path"))
        assertNull(SharePaths.queryParam("a=1", "path"))
    }
}
