package com.brilevio.simplefiles

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test

/**
 * The README's start command: gives Robolectric a storage volume (the folder named by
 * -Dstorage, when given, is the internal storage), launches MainActivity and prints what the
 * screen shows as the Compose semantics tree.
 */
class AppHost : ScreenTest() {
    @Test
    fun start() {
        System.getProperty("storage")?.takeIf { it.isNotBlank() }?.let {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(File(it).absoluteFile.toPath())
        }
        launch()
        compose.waitForIdle()
        Thread.sleep(500)
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}
