/*
 * Bundles a vector icon with the foreground and background colors used for a thumbnail.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ThumbnailIconStyle(
    val icon: ImageVector,
    val foreground: Color,
    val background: Color,
)
