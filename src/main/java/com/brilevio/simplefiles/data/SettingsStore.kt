/*
 * Keeps three user preferences in a private SharedPreferences file. The two booleans are read and
 * written straight through on every access. The thumbnail size is also held in a StateFlow, so
 * observers see a change at once while apply writes it to disk in the background.
 */
package com.brilevio.simplefiles.data

import android.content.Context
import android.content.SharedPreferences
import com.brilevio.simplefiles.domain.ThumbnailSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * User preferences backed by SharedPreferences: hidden-file visibility, flat mode, and the
 * thumbnail size, which is also exposed as a [StateFlow].
 */
class SettingsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("simplefiles.settings", Context.MODE_PRIVATE)

    var showHidden: Boolean
        get() = prefs.getBoolean(KEY_HIDDEN, false)
        set(value) = prefs.edit().putBoolean(KEY_HIDDEN, value).apply()

    var flatMode: Boolean
        get() = prefs.getBoolean(KEY_FLAT, false)
        set(value) = prefs.edit().putBoolean(KEY_FLAT, value).apply()

    /**
     * Seeded once from storage at construction. Later changes must go through setThumbnailSize to
     * keep the flow and the prefs in step.
     */
    private val _thumbnailSize = MutableStateFlow(readThumbnailSize())
    val thumbnailSize: StateFlow<ThumbnailSize> = _thumbnailSize.asStateFlow()

    fun setThumbnailSize(size: ThumbnailSize) {
        _thumbnailSize.value = size
        prefs.edit().putString(KEY_THUMBNAIL, size.name).apply()
    }

    private fun readThumbnailSize(): ThumbnailSize {
        val stored = prefs.getString(KEY_THUMBNAIL, null)
        // A missing value, or a stored name that matches no ThumbnailSize entry, falls back to
        // SMALL instead of throwing the way valueOf would.
        return ThumbnailSize.entries.firstOrNull { it.name == stored } ?: ThumbnailSize.SMALL
    }

    private companion object {
        const val KEY_HIDDEN = "show_hidden"
        const val KEY_FLAT = "flat_mode"
        const val KEY_THUMBNAIL = "thumbnail_size"
    }
}
