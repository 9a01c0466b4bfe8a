/*
 * Hosts the Compose UI: it enables edge-to-edge drawing before the activity is created, then shows
 * SimpleFilesRoot.
 */
package com.brilevio.simplefiles

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { SimpleFilesRoot() }
    }
}
