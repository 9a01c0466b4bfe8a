/*
 * Checks what tapping a file does: text and images open in an in-app preview, while a PDF leaves
 * the app as an ACTION_VIEW intent whose content URI is served by the app's FileProvider.
 */
package com.brilevio.simplefiles

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OpenFileTest : ScreenTest() {

    @Test
    fun textOpensInThePreviewAndCloseHidesIt() {
        file("hello.txt", "Hello from the file")
        launch()
        waitFor("hello.txt", pane = 0)
        click("hello.txt", pane = 0)
        waitFor("Hello from the file")
        assertFalse(exists("Only the first 512 KiB are shown."))
        click("Close")
        waitGone("Hello from the file")
    }

    @Test
    fun aLongTextShowsTheNote() {
        // 512 * 1024 + 10 bytes is ten past 512 KiB, so the truncation note must show here, while
        // the short file in the test above must not get it.
        file("long.log", "a".repeat(512 * 1024 + 10))
        launch()
        waitFor("long.log", pane = 0)
        click("long.log", pane = 0)
        waitFor("Only the first 512 KiB are shown.")
    }

    @Test
    fun anImageOpensInThePreview() {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(storage.apply { mkdirs() }, "pic.png"))
        launch()
        waitFor("pic.png", pane = 0)
        click("pic.png", pane = 0)
        waitUntil { exists(hasContentDescription("Image preview")) }
    }

    @Test
    fun otherFilesGoToAnotherAppThroughTheFileProvider() {
        val pdf = file("Papers/report.pdf", "%PDF-1.4 bytes")
        launch()
        waitFor("Papers", pane = 0)
        click("Papers", pane = 0)
        waitFor("report.pdf", pane = 0)
        click("report.pdf", pane = 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The read grant must be set, or the receiving app could not open the URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.brilevio.simplefiles.fileprovider", intent.data!!.authority)
        // Reading the URI back through the content resolver proves the provider maps it to the
        // same file bytes.
        assertArrayEquals(pdf.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }
}
