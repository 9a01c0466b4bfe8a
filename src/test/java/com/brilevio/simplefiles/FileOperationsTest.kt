/*
 * Drives file operations through the toolbar and dialogs and checks the result on disk once each
 * one's message appears: creating a folder, renaming, deleting, copying and cutting into the other
 * pane, compressing and extracting. One test calls FileRepository directly to see that a folder is
 * refused as its own target. Selection goes through tick_ tags and dialog buttons through
 * clickInDialog, since labels such as Delete appear both in the toolbar and in the confirmation.
 */
package com.brilevio.simplefiles

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brilevio.simplefiles.data.FileRepository
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileOperationsTest : ScreenTest() {

    /**
     * Does not wait for the result, so callers wait for the message.
     */
    private fun newFolder(name: String) {
        compose.onNodeWithContentDescription("New folder").performClick()
        tag("name_field").performTextInput(name)
        clickInDialog("Create")
    }

    private fun tick(name: String, pane: Int = 0) {
        tag("tick_$name", pane).performClick()
        compose.waitForIdle()
    }

    @Test
    fun newFolderAndItsRefusals() {
        file("taken/x.txt")
        launch()
        waitFor("taken", pane = 0)
        newFolder("Projects")
        waitForMessage("Created Projects")
        assertTrue(File(storage, "Projects").isDirectory)
        waitFor("Projects", pane = 0)
        assertFalse(exists("New folder"))
        // A name containing a slash is refused and the dialog stays open, which lets the next step
        // replace the field's text. The last line then checks that no folder "a" was made.
        newFolder("a/b")
        waitForMessage("Enter a valid folder name")
        tag("name_field").performTextReplacement("taken")
        clickInDialog("Create")
        waitForMessage("That name already exists")
        assertFalse(File(storage, "a").exists())
    }

    @Test
    fun theRepositoryRefusesToCopyOrMoveAFolderIntoItself() {
        val folder = dir("docs").also { File(it, "a.txt").writeText("x") }
        val repository = FileRepository(app)
        // runCatching turns the expected throw into a failure, and the listing check after it
        // shows neither call touched the folder.
        assertTrue(runCatching { repository.copy(folder, folder) }.isFailure)
        assertTrue(runCatching { repository.move(folder, folder) }.isFailure)
        assertEquals(listOf("a.txt"), folder.list()!!.toList())
    }

    @Test
    fun renameOneItem() {
        file("old.txt", "keep")
        launch()
        waitFor("old.txt", pane = 0)
        tick("old.txt")
        click("Rename")
        tag("name_field").performTextReplacement("new.txt")
        clickInDialog("OK")
        waitFor("new.txt", pane = 0)
        assertEquals("keep", File(storage, "new.txt").readText())
        assertFalse(File(storage, "old.txt").exists())
    }

    @Test
    fun deleteAfterConfirmation() {
        file("one.txt")
        file("Two/inner.txt")
        file("stays.txt")
        launch()
        waitFor("one.txt", pane = 0)
        tick("one.txt")
        tick("Two")
        click("Delete")
        waitFor("Delete 2 items?")
        // Nothing is removed before the dialog's Delete is pressed.
        assertTrue(File(storage, "one.txt").exists())
        clickInDialog("Delete")
        waitForMessage("Deleted 2 items")
        assertFalse(File(storage, "one.txt").exists())
        assertFalse(File(storage, "Two").exists())
        assertTrue(File(storage, "stays.txt").exists())
        waitGone("one.txt", pane = 0)
    }

    @Test
    fun copyAndCutPasteIntoTheOtherPane() {
        file("note.txt", "n")
        file("Box/in.txt", "i")
        dir("Dest")
        launch()
        // Both panes start at the root. Opening Dest in pane 1 and tapping pane_1 before Paste
        // makes Dest the target.
        waitFor("Dest", pane = 1)
        click("Dest", pane = 1)
        tick("note.txt")
        click("Copy")
        waitFor("1 to copy")
        tag("pane_1").performClick()
        click("Paste")
        waitForMessage("Copied")
        assertEquals("n", File(storage, "Dest/note.txt").readText())
        assertTrue(File(storage, "note.txt").exists())

        tick("Box")
        click("Cut")
        waitFor("1 to move")
        tag("pane_1").performClick()
        click("Paste")
        waitForMessage("Moved")
        assertEquals("i", File(storage, "Dest/Box/in.txt").readText())
        assertFalse(File(storage, "Box").exists())
        waitGone("1 to move")
    }

    @Test
    fun pastingAFolderIntoItselfIsRefused() {
        file("Box/in.txt")
        launch()
        waitFor("Box", pane = 0)
        tick("Box")
        click("Copy")
        // Box is opened while it is itself still marked to copy, so the paste target is the
        // source. The message then counts 1 failure of 1 items, and Box keeps only in.txt.
        click("Box", pane = 0)
        click("Paste")
        waitForMessage("Could not copy 1 of 1 items")
        assertEquals(listOf("in.txt"), File(storage, "Box").list()!!.toList())
    }

    @Test
    fun compressThenExtractIntoANewFolderThatOpens() {
        file("a.txt", "A")
        file("Sub/b.txt", "B")
        launch()
        waitFor("Sub", pane = 0)
        tick("a.txt")
        tick("Sub")
        click("Compress")
        waitForMessage("Compressed")
        val zip = File(storage, "Archive.zip")
        // The set has exactly two names, so the folder Sub gets no entry of its own, and names are
        // relative to the current folder.
        assertEquals(setOf("a.txt", "Sub/b.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        waitFor("Archive.zip", pane = 0)
        tick("Archive.zip")
        click("Extract")
        waitForMessage("Extracted to Archive")
        assertEquals("B", File(storage, "Archive/Sub/b.txt").readText())
        // the new folder opens
        waitUntil { runCatching { tag("path_0").assertTextEquals("/Archive") }.isSuccess }
    }

    @Test
    fun anArchiveWithAnUnsafeEntryIsRefused() {
        // Storage is created here because no file() call has made it yet. The entry name climbs
        // one level into storage's parent, which is checked at the end to hold no escaped.txt.
        ZipOutputStream(File(storage.apply { mkdirs() }, "evil.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("../escaped.txt"))
            it.write(1)
            it.closeEntry()
        }
        launch()
        waitFor("evil.zip", pane = 0)
        tick("evil.zip")
        click("Extract")
        waitForMessage("Archive contains unsafe paths")
        assertFalse(File(storage.parentFile, "escaped.txt").exists())
    }
}
