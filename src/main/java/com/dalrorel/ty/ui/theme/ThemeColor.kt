/*
 * Resolves theme-dependent colors for Compose UI, choosing a dark or light value each time one is
 * read. Every property has a composable getter and no backing field, so it can only be read inside
 * a composition. Each read runs the private isDarkTheme check again, which passes the system
 * setting to ThemeManager for the final choice. Most dark/light pairs come from AppTheme; others
 * are inline opaque ARGB literals, and a few ignore the theme. The get-prefixed functions at the
 * end expose selected properties as plain calls under renamed JVM names.
 */
package com.dalrorel.ty.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Theme-related color utilities for Compose
 */
object ThemeColor {

    // MARK: - Theme Colors

    val primary: Color
        /**
         * Nothing is cached, so a theme switch shows up on the next recomposition that reads this
         * value.
         */
        @Composable get() = if (isDarkTheme()) AppTheme.brandPrimaryDark else AppTheme.brandPrimaryLight

    val accent: Color
        @Composable get() = if (isDarkTheme()) AppTheme.brandPrimaryDark else AppTheme.brandPrimaryLight

    val bg: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgDark else AppTheme.shopBgLight

    val bgs: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgsDark else AppTheme.bgsLight

    val bgt: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgtDark else AppTheme.bgtLight

    val bgf: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgfDark else AppTheme.bgfLight

    val font: Color
        @Composable get() = if (isDarkTheme()) AppTheme.fontDark else AppTheme.fontLight

    val fontStrong: Color
        @Composable get() = AppTheme.fontLight  // Strong font always light

    val fonts: Color
        /**
         * Runs opposite to the theme: black when dark is active and white when light is active.
         */
        @Composable get() = if (isDarkTheme()) Color(0xFF000000) else Color(0xFFFFFFFF)

    val fontt: Color
        @Composable get() = Color(0xFF777777)  // Same for both themes

    val fontf: Color
        @Composable get() = Color(0xFFFFFFFF)  // Always white

    val fontSecondary: Color
        @Composable get() = if (isDarkTheme()) AppTheme.fontSecondaryDark else AppTheme.fontSecondaryLight

    val bt: Color
        @Composable get() = if (isDarkTheme()) AppTheme.btDark else AppTheme.btLight

    val bts: Color
        @Composable get() = if (isDarkTheme()) AppTheme.btsDark else AppTheme.btsLight

    val btt: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bttDark else AppTheme.bttLight

    // MARK: - Derived Colors

    val surface: Color
        @Composable get() = if (isDarkTheme()) AppTheme.surfaceDark else AppTheme.surfaceLight

    val surfaceVariant: Color
        @Composable get() = if (isDarkTheme()) AppTheme.btsDark else AppTheme.btsLight

    val shopBg: Color
        @Composable get() = if (isDarkTheme()) AppTheme.shopBgDark else AppTheme.shopBgLight

    val tabColor: Color
        /**
         * The Long overload of Color reads the literal as ARGB, so the leading FF makes it fully
         * opaque. The if only picks the literal, and a single Color is then built from it.
         */
        @Composable get() = Color(if (isDarkTheme()) 0xFF1A1A1A else 0xFFF2F2F7)

    val tab: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF262626 else 0xFFF5F5F5)

    val chatBg: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF212121 else 0xFFF2F2F2)

    val logoColor: Color
        @Composable get() = AppTheme.logoColor  // Same for both themes

    val sku1: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF262626 else 0xFFFAFAFA)

    val sku2: Color
        /**
         * This is an exact swap of sku1's two values, so sku1 and sku2 always contrast with each
         * other in either theme.
         */
        @Composable get() = Color(if (isDarkTheme()) 0xFFFAFAFA else 0xFF262626)

    // Skeleton colors
    val skeletonBackground: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF2C2C2E else 0xFFF5F5F7)

    val skeletonPrimary: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF3A3A3C else 0xFFE5E5EA)

    val skeletonSecondary: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF48484A else 0xFFD1D1D6)

    val skeletonAccent: Color
        @Composable get() = Color(if (isDarkTheme()) 0xFF636366 else 0xFFC7C7CC)

    val skeletonHighlight: Color
        /**
         * Stays white in both themes, while the other skeleton shades each change with the theme.
         */
        @Composable get() = Color(0xFFFFFFFF)  // Always white for both themes

    val btf: Color
        @Composable get() = Color(0xFF363636)

    val line: Color
        /**
         * This uses the same expression as bgd below, so changing one does not change the other.
         */
        @Composable get() = if (isDarkTheme()) AppTheme.bgtDark else Divider

    val border: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgfDark else Border

    val bgd: Color
        @Composable get() = if (isDarkTheme()) AppTheme.bgtDark else Divider

    // Getter-call forms used by callers; JVM names differ from the property getters.
    @Composable @JvmName("fontColor") fun getFont(): Color = font
    @Composable @JvmName("bgColor") fun getBg(): Color = bg
    @Composable @JvmName("bgsColor") fun getBgs(): Color = bgs
    @Composable @JvmName("fonttColor") fun getFontt(): Color = fontt
    @Composable @JvmName("accentColor") fun getAccent(): Color = accent
    @Composable @JvmName("surfaceColor") fun getSurface(): Color = surface
    @Composable @JvmName("shopBgColor") fun getShopBg(): Color = shopBg
    @Composable @JvmName("skeletonPrimaryColor") fun getSkeletonPrimary(): Color = skeletonPrimary
    @Composable @JvmName("skeletonSecondaryColor") fun getSkeletonSecondary(): Color = skeletonSecondary

    // MARK: - Helper Functions

    @Composable
    private fun isDarkTheme(): Boolean {
        // isSystemInDarkTheme reads the current configuration, so callers recompose when the
        // system mode changes.
        val systemDark = isSystemInDarkTheme()
        // ThemeManager takes the system flag and returns the final decision, so any override of
        // the system mode is applied there and not here.
        return ThemeManager.isDarkTheme(systemDark)
    }
}
