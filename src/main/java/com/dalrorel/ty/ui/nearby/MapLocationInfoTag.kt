/*
 * Tag entry listed in a MapLocationInfoCard: an icon, text and tint colour.
 */
package com.dalrorel.ty.ui.nearby

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class MapLocationInfoTag(
    val icon: ImageVector,
    val text: String,
    val tint: Color,
)
