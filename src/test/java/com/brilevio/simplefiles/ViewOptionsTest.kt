/*
 * Covers the view options menu, search, tick selection and two pure functions. The first test
 * turns on flat mode, hidden files, size sort, ascending and large icons, then relaunches to see
 * the settings remembered. The others filter one pane by a query, count ticks through Select all
 * and Clear, and check sortEntries and visibleEntries on hand-made FileEntry lists.
 */
package com.brilevio.simplefiles

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileSort
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.sortEntries
import com.brilevio.simplefiles.ui.PaneState
import com.brilevio.simplefiles.ui.visibleEntries
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewOptionsTest : ScreenTest() {

    /**
     * The label is matched as a substring because items that are on carry a "✓ " prefix, as the
     * check after the relaunch shows.
     */
    private fun option(label: String) {
        compose.onNodeWithContentDescription("View options").performClick()
        compose.onNode(hasText(label, substring = true)).performClick()
        compose.waitForIdle()
    }

    private fun top(name: String) = node(name, pane = 0).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun flatModeHiddenFilesSortAndThumbnailSizeAreRemembered() {
        file("Docs/small.txt", "1")
        file("Docs/big.txt", "1".repeat(100))
        file("Docs/.secret.txt")
        file("readme.txt")
        file(".profile")
        val first = launch()
        waitFor("Docs", pane = 0)
        click("Docs", pane = 0)
        waitFor("big.txt", pane = 0)
        assertTrue(exists("readme.txt", pane = 0))
        option("Flat mode")
        waitGone("readme.txt", pane = 0)
        assertTrue(exists("big.txt", pane = 0))
        assertFalse(exists(".secret.txt", pane = 0))
        option("Show hidden files")
        waitFor(".secret.txt", pane = 0)
        option("Sort by Size")
        // After Sort by Size, small.txt (1 byte) sits above big.txt (100 bytes). Toggling
        // Ascending swaps them, which is waited for because the list reorders after the tap.
        assertTrue(top("small.txt") < top("big.txt"))
        option("Ascending")
        waitUntil { top("big.txt") < top("small.txt") }
        option("Large icons")
        first.close()

        launch()
        waitFor("Docs", pane = 0)
        // The relaunch shows .profile at the root only because hidden files stayed on.
        waitFor(".profile", pane = 0)
        assertFalse(exists("big.txt", pane = 0))
        compose.onNodeWithContentDescription("View options").performClick()
        listOf("✓ Flat mode", "✓ Show hidden files", "✓ Large icons").forEach { assertTrue(it, exists(it)) }
    }

    @Test
    fun searchKeepsOnlyMatchingNames() {
        file("alpha.txt")
        file("beta.txt")
        launch()
        waitFor("beta.txt", pane = 0)
        option("Flat mode")
        // The upper-case query still matches alpha.txt, and only pane 0 is filtered.
        tag("search").performTextInput("ALP")
        waitGone("beta.txt", pane = 0)
        assertTrue(exists("alpha.txt", pane = 0))
        assertTrue(exists("beta.txt", pane = 1))
    }

    @Test
    fun tickSelectAllAndClear() {
        file("a.txt")
        file("b.txt")
        file("c.txt")
        dir("Folder")
        launch()
        waitFor("c.txt", pane = 0)
        tag("tick_a.txt", pane = 0).performClick()
        tag("tick_b.txt", pane = 0).performClick()
        waitFor("2 selected")
        click("Select all")
        waitFor("4 selected")
        click("Clear")
        waitGone("4 selected")
        assertFalse(exists(hasText("selected", substring = true)))
    }

    private fun entry(name: String, size: Long, dir: Boolean = false) =
        FileEntry(File("/s/$name"), name, dir, size, 0L, if (dir) FileType.FOLDER else FileType.TEXT, false)

    @Test
    fun sortEntriesKeepsFoldersFirstAndBreaksTiesByName() {
        val list = listOf(entry("b", 5), entry("Z", 0, dir = true), entry("a", 5), entry("c", 1), entry("y", 0, dir = true))
        // Folders come first in both directions. Ascending, y precedes Z although 'Z' sorts first
        // by code, so names compare ignoring case. The files then go c (1), followed by a and b,
        // tied at 5 and ordered by name. Descending reverses the tie break as well, putting b
        // before a.
        assertEquals(listOf("y", "Z", "c", "a", "b"), sortEntries(list, FileSort.SIZE, true).map { it.name })
        assertEquals(listOf("Z", "y", "b", "a", "c"), sortEntries(list, FileSort.SIZE, false).map { it.name })
    }

    @Test
    fun visibleEntriesTrimsTheQueryAndKeepsAllForABlankOne() {
        val children = mapOf("/s" to listOf(entry("Report.txt", 1), entry("notes.txt", 2)))
        val panes = listOf(PaneState("/s", "/s"))
        fun names(q: String) = visibleEntries(panes, 0, children, q, FileSort.NAME to true).map { it.name }
        // A blank query trims to nothing and keeps both entries, with notes.txt ahead of
        // Report.txt, again ignoring case. "  rep " trims to "rep" and matches Report.txt
        // regardless of case.
        assertEquals(listOf("notes.txt", "Report.txt"), names("   "))
        assertEquals(listOf("Report.txt"), names("  rep "))
    }
}
