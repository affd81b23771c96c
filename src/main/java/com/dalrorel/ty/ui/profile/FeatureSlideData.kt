/*
 * Immutable holder for one feature slide's icon tint, title and subtitle.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.ui.graphics.Color

data class FeatureSlideData(
    val iconTint: Color,
    val title: String,
    val subtitle: String
)
