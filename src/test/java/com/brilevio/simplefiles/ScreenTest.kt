package com.brilevio.simplefiles

import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** Launches MainActivity in Robolectric over files made in its emulated storage. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h1400dp")
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var storage: File

    @Before
    fun addStorageVolume() {
        ShadowEnvironment.addExternalDir("volume")
        storage = Environment.getExternalStorageDirectory()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun file(path: String, text: String = "x"): File =
        File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun dir(path: String): File = File(storage, path).apply { mkdirs() }

    fun exists(text: String, pane: Int? = null): Boolean =
        compose.onAllNodes(matcher(text, pane)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, pane: Int? = null) = compose.waitUntil(5_000) { exists(text, pane) }

    fun waitGone(text: String, pane: Int? = null) = compose.waitUntil(5_000) { !exists(text, pane) }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    fun node(text: String, pane: Int? = null): SemanticsNodeInteraction = compose.onNode(matcher(text, pane))

    fun click(text: String, pane: Int? = null) {
        node(text, pane).performClick()
        compose.waitForIdle()
    }

    fun tag(tag: String, pane: Int? = null): SemanticsNodeInteraction =
        compose.onNode(hasTestTag(tag).let { if (pane == null) it else it and hasAnyAncestor(hasTestTag("pane_$pane")) })

    private fun matcher(text: String, pane: Int?) =
        hasText(text).let { if (pane == null) it else it and hasAnyAncestor(hasTestTag("pane_$pane")) }

    fun message(): String = compose.onNodeWithText("", substring = true).let {
        compose.onNode(hasTestTag("message")).fetchSemanticsNode().config
            .let { c -> c[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
    }
}
