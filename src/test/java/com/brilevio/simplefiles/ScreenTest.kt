/*
 * Each test gets a fresh storage directory and a reset view-model factory before it runs. It
 * writes its files under storage and launches activities, which are all closed afterwards. The
 * helpers find nodes by text or test tag, optionally only inside the node tagged pane_N. They poll
 * with waitForIdle, since background work can finish after the screen first goes idle. The
 * qualifiers fix a 900 by 1400 dp screen for every test.
 */
package com.brilevio.simplefiles

import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** Launches MainActivity in Robolectric over files made in its emulated storage. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h1400dp")
abstract class ScreenTest {
    /**
     * The rule launches nothing itself; each test calls launch once its files are in place.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var storage: File

    @Before
    fun addStorageVolume() {
        ShadowEnvironment.addExternalDir("volume")
        storage = Environment.getExternalStorageDirectory()
        // AndroidViewModelFactory keeps the first Application it was given in a static field, and
        // Robolectric makes a new Application for every test: forget the earlier test's one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    @After
    fun closeActivities() = launched.forEach { it.close() }

    /**
     * Parent folders are made first so nested paths work, and the default text gives a 1-byte
     * file.
     */
    fun file(path: String, text: String = "x"): File =
        File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun dir(path: String): File = File(storage, path).apply { mkdirs() }

    fun exists(text: String, pane: Int? = null): Boolean = exists(hasText(text), pane)

    /**
     * Counting all matches returns false when there are none, instead of failing as onNode would.
     */
    fun exists(matcher: SemanticsMatcher, pane: Int? = null): Boolean =
        compose.onAllNodes(inPane(matcher, pane)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, pane: Int? = null) = waitUntil { exists(text, pane) }

    fun waitGone(text: String, pane: Int? = null) = waitUntil { !exists(text, pane) }

    /** Lets the screen and the view model's background work settle until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        // The condition is tried before the deadline check, so one that holds on the last pass
        // still passes. The 10 ms sleeps let background threads run between polls.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
            Thread.sleep(10)
        }
    }

    /**
     * onNode fails when several nodes match, so text shown in both panes needs a pane.
     */
    fun node(text: String, pane: Int? = null): SemanticsNodeInteraction = compose.onNode(matcher(text, pane))

    fun click(text: String, pane: Int? = null) {
        node(text, pane).performClick()
        compose.waitForIdle()
    }

    fun tag(tag: String, pane: Int? = null): SemanticsNodeInteraction =
        compose.onNode(inPane(hasTestTag(tag), pane), useUnmergedTree = true)

    fun inPane(matcher: SemanticsMatcher, pane: Int?) =
        if (pane == null) matcher else matcher and hasAnyAncestor(hasTestTag("pane_$pane"))

    private fun matcher(text: String, pane: Int?) = inPane(hasText(text), pane)

    fun waitForMessage(text: String) = waitUntil { exists(hasTestTag("message") and hasText(text)) }

    fun clickInDialog(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }
}
