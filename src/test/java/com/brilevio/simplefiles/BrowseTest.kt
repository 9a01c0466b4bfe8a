package com.brilevio.simplefiles

import android.app.AppOpsManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseTest : ScreenTest() {

    @Test
    fun withoutAccessTheButtonOpensAllFilesAccessSettings() {
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        launch()
        waitFor("Storage access needed")
        click("Allow access")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
    }

    @Test
    fun twoPanesBrowseTheTree() {
        file("Docs/Work/plan.txt")
        file("Docs/notes.txt")
        file("readme.txt")
        launch()
        waitFor("Docs", pane = 0)
        println(compose.onRoot().printToString())
    }
}
