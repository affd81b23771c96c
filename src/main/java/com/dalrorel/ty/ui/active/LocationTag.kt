/*
 * Private data class pairing an icon and its text with a tint color.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class LocationTag(
    val icon: ImageVector,
    val text: String,
    val tint: Color,
)
