/*
 * Drives the two-pane browser through ScreenTest. One test denies all-files access through the
 * shadow AppOpsManager and checks that Allow access starts the settings screen for this package.
 * It then grants access and resumes the activity so the listing loads. The other test builds a
 * tree, a PNG and a file on the extra volume. It then walks through expand and collapse, open and
 * Up, pane activation and switching a pane's root.
 */
package com.brilevio.simplefiles

import android.app.AppOpsManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.brilevio.simplefiles.ui.FilesViewModel
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseTest : ScreenTest() {

    @Test
    fun withoutAccessTheButtonOpensAllFilesAccessSettings() {
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // MODE_IGNORED for the manage-external-storage op is what makes the screen show "Storage
        // access needed" instead of the listing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        file("readme.txt")
        val scenario = launch()
        waitFor("Storage access needed")
        click("Allow access")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        // the user allows access on that screen and comes back
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // No tap follows the grant, so the test relies on this step back to STARTED and forward to
        // RESUMED for the screen to pick up the new mode.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("readme.txt", pane = 0)
    }

    @Test
    fun twoPanesBrowseTheTree() {
        file("Docs/Work/plan.txt")
        file("Docs/notes.txt")
        file("readme.txt")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", File(storage, "photo.png"))
        // The last external files dir belongs to the extra volume, and cutting at /Android/ leaves
        // that volume's root. So on-card.txt only appears once a pane switches to SD card.
        val sd = File(app.getExternalFilesDirs(null).last().path.substringBefore("/Android/"))
        File(sd, "on-card.txt").writeText("x")
        val scenario = launch()
        waitFor("readme.txt", pane = 0)
        waitFor("readme.txt", pane = 1)
        waitUntil { exists(hasContentDescription("Thumbnail"), pane = 0) }
        // a folder expands and collapses
        tag("expand_Docs", pane = 0).performClick()
        waitFor("notes.txt", pane = 0)
        assertFalse(exists("notes.txt", pane = 1))
        tag("expand_Docs", pane = 0).performClick()
        waitGone("notes.txt", pane = 0)
        // opening a folder, then Up
        click("Docs", pane = 0)
        waitFor("Work", pane = 0)
        tag("path_0").assertTextEquals("/Docs")
        compose.onNode(hasContentDescription("Up") and hasAnyAncestor(hasTestTag("pane_0"))).performClick()
        tag("path_0").assertTextEquals("/")
        // the other pane becomes active when tapped, and shows the other root
        fun activeIndex() = run { var i = -1; scenario.onActivity { i = ViewModelProvider(it)[FilesViewModel::class.java].activeIndex.value }; i }
        assertEquals(0, activeIndex())
        tag("pane_1").performClick()
        assertEquals(1, activeIndex())
        click("Internal storage", pane = 1)
        click("SD card")
        waitFor("on-card.txt", pane = 1)
        assertFalse(exists("on-card.txt", pane = 0))
    }
}
