/*
 * Gives FileThumbnailLoader the app cache directory once, when the process starts.
 */
package com.brilevio.simplefiles

import android.app.Application
import com.brilevio.simplefiles.ui.FileThumbnailLoader

class SimpleFilesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FileThumbnailLoader.init(cacheDir)
    }
}
