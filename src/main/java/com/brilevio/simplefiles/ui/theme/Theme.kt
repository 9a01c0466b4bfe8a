/*
 * Builds the app's Material 3 colour theme from two fixed schemes that share the blue-and-amber
 * palette. SimpleFilesTheme picks a scheme on each composition, preferring wallpaper-based dynamic
 * colours when they are requested and available. It then wraps the given content in MaterialTheme
 * with that scheme.
 */
package com.brilevio.simplefiles.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Palette: [Blue] is the primary accent, [Amber] the tertiary colour of both schemes,
 * [FolderAmber] is exposed for folder icons and highlights.
 */
val Blue = Color(0xFF257AF1)
val Amber = Color(0xFFF5A623)
val FolderAmber = Color(0xFFF0B429)

/**
 * Roles left unset here, such as error, keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Blue, onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E7FF), onPrimaryContainer = Color(0xFF001B3F),
    secondary = Color(0xFF1565C0), onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE8FA), onSecondaryContainer = Color(0xFF001B3F),
    tertiary = Amber, onTertiary = Color(0xFF2A1A00),
    background = Color(0xFFF7F9FC), onBackground = Color(0xFF14171C),
    surface = Color.White, onSurface = Color(0xFF14171C),
    surfaceVariant = Color(0xFFE4E9F0), onSurfaceVariant = Color(0xFF4A5059),
    outline = Color(0xFF767C86),
)

/**
 * Mirrors the light roles with lighter foregrounds on dark backgrounds, and also overrides error;
 * primary is a lighter blue than Blue.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF5B9CFF), onPrimary = Color(0xFF001A38),
    primaryContainer = Color(0xFF123A6B), onPrimaryContainer = Color(0xFFD8E7FF),
    secondary = Color(0xFF8FB4E8), onSecondary = Color(0xFF0A1B2E),
    secondaryContainer = Color(0xFF1B2A3D), onSecondaryContainer = Color(0xFFD8E7FF),
    tertiary = Amber, onTertiary = Color(0xFF2A1A00),
    background = Color(0xFF0B0E12), onBackground = Color(0xFFE6EAF0),
    surface = Color(0xFF12161C), onSurface = Color(0xFFE6EAF0),
    surfaceVariant = Color(0xFF1B2028), onSurfaceVariant = Color(0xFF98A2AE),
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF39414D),
)

/**
 * App theme. Dynamic (wallpaper-based) colours are only used when [dynamicColor] is set
 * and the device runs Android 12 or later; it defaults off.
 */
@Composable
fun SimpleFilesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read at composable scope because the dynamic schemes need a Context to get the system
    // colours.
    val context = LocalContext.current
    val scheme = when {
        // Below API 31, a true dynamicColor falls through to the fixed schemes below.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Reached when dynamic colour is off or unsupported; callers can override the
        // system-derived darkTheme default to force either scheme.
        darkTheme -> DarkColors
        else -> LightColors
    }
    // Only colours are customised; typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
