/*
 * Opens the disk map over a small fixed tree and reads its tiles through their map_ test tags. It
 * checks that tiles come biggest first, that a category filter and folder taps change both tiles
 * and total, and that Reveal closes the map with the file selected.
 */
package com.brilevio.simplefiles

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiskMapTest : ScreenTest() {

    private val mapTile = SemanticsMatcher("disk map tile") { it.config.getOrElse(SemanticsProperties.TestTag) { "" }.startsWith("map_") }

    /**
     * Tile order is semantics-tree order, and the unmerged tree keeps tags that a merged parent
     * would hide.
     */
    private fun tiles() = compose.onAllNodes(mapTile, useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.TestTag].removePrefix("map_") }

    private fun openMap() {
        file("Big/a.jpg", "i".repeat(500))
        file("Big/b.txt", "t".repeat(100))
        file("Small/c.wav", "w".repeat(30))
        file("top.pdf", "p".repeat(200))
        // A 0-byte file gets no tile, so the root shows only three.
        file("empty.txt", "")
        launch()
        waitFor("Big", pane = 0)
        compose.onNodeWithContentDescription("Disk map").performClick()
        waitUntil { tiles().isNotEmpty() }
    }

    @Test
    fun theMapShowsTheBiggestFirstAndFiltersByCategory() {
        openMap()
        assertEquals(listOf("Big", "top.pdf", "Small"), tiles())
        // Big holds 500 + 100 bytes, so the order is Big 600, top.pdf 200, Small 30, and the total
        // is 600 + 200 + 30 = 830.
        tag("disk_size").assertTextEquals("830")
        click("Images")
        waitUntil { tiles() == listOf("Big") }
        tag("disk_size").assertTextEquals("500")
        tag("map_Big").performClick()
        waitUntil { tiles() == listOf("a.jpg") }
    }

    @Test
    fun goingIntoAFolderAndBackUp() {
        openMap()
        tag("map_Big").performClick()
        waitUntil { tiles() == listOf("a.jpg", "b.txt") }
        tag("disk_size").assertTextEquals("600")
        click("Back")
        waitUntil { tiles() == listOf("Big", "top.pdf", "Small") }
    }

    @Test
    fun revealClosesTheMapWithTheFileSelectedInItsFolder() {
        openMap()
        // the largest files, biggest first: a.jpg leads the list
        compose.onAllNodes(hasText("Reveal"))[0].performClick()
        waitFor("a.jpg", pane = 0)
        assertTrue(tiles().isEmpty())
        tag("path_0").assertTextEquals("/Big")
        waitFor("1 selected")
        tag("tick_a.jpg", pane = 0).assertIsOn()
    }
}
