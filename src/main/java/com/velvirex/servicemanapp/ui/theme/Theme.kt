/*
 * Chooses the dark or light color scheme and passes it to MaterialTheme. After each successful
 * composition, it also sets the status bar color of the hosting Activity to the scheme's primary
 * color. It finds that Activity by unwrapping the context chain, and skips this step in previews.
 */
package com.velvirex.servicemanapp.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only primary, secondary and tertiary are set here; every other role keeps the Material3 dark
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PrimaryOrange,
    secondary = TextSecondary,
    tertiary = VerifiedGreen
)

private val LightColorScheme = lightColorScheme(
    primary = PrimaryOrange,
    onPrimary = Color.White,
    secondary = TextSecondary,
    tertiary = VerifiedGreen,
    background = OffWhite,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary
)

@Composable
fun ServiceManTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // Previews have no Activity window, so the window update is skipped in edit mode.
    if (!view.isInEditMode) {
        SideEffect {
            // Unwrap context wrappers until the hosting Activity is reached
            var context: Context = view.context
            // Stops at the first Activity or at a non-wrapper context; in the latter case the cast
            // below gives null and the window is left untouched.
            while (context is ContextWrapper && context !is Activity) {
                context = context.baseContext
            }
            val window = (context as? Activity)?.window ?: return@SideEffect
            
            // Set status bar color
            @Suppress("DEPRECATION")
            window.statusBarColor = colorScheme.primary.toArgb()
            
            // Controls icon colors (e.g. black icons or white icons)
            WindowCompat.getInsetsController(window, view).apply {
                // Primary is orange in both schemes, so light icons are used whatever darkTheme
                // is.
                isAppearanceLightStatusBars = false
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}

@Composable
fun RiderTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Delegates unchanged, so both names give the same theme.
    ServiceManTheme(darkTheme = darkTheme, content = content)
}
