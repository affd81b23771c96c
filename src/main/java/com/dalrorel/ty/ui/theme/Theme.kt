/*
 * Builds a Material 3 color scheme and wraps composable content in MaterialTheme with it. Dynamic
 * colors from the system take priority on Android 12 and later when dynamicColor is set. Otherwise
 * one of two static schemes built from the Color.kt constants is chosen by darkTheme, which
 * defaults to the system setting.
 */
package com.dalrorel.ty.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Brand, accent and error colors match the light scheme; only background, surface and their text
 * colors differ.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    secondary = BrandSecondary,
    onSecondary = Color.White,
    tertiary = BrandAccent,
    onTertiary = Color.White,
    background = BgDark,
    onBackground = FontDark,
    surface = BgsDark,
    onSurface = FontDark,
    error = Error,
    onError = Color.White
)

/**
 * surface uses the Surface alias, which is plain white rather than Bgs.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    secondary = BrandSecondary,
    onSecondary = Color.White,
    tertiary = BrandAccent,
    onTertiary = Color.White,
    background = Bg,
    onBackground = Font,
    surface = Surface,
    onSurface = Font,
    error = Error,
    onError = Color.White
)

@Composable
fun 特友Theme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // dynamicColor alone is not enough: on SDK 30 with darkTheme true, this branch is skipped
        // and DarkColorScheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic scheme functions need a Context, read here from the composition.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Because dynamicColor defaults to true, the static schemes apply only on pre-12 devices
        // or when a caller passes false.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}

/**
 * A top-level default Typography, created once and shared by every theme call.
 */
val typography = Typography()
