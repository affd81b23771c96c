package com.dalrorel.ty.ui.publish

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector

// Option item with an optional icon, a title, a value and a tap action
data class FeatureOption(
    val icon: ImageVector? = null,
    val iconPainter: Painter? = null,
    val title: String,
    val value: String = "",
    val isVisible: Boolean = true,
    val onTap: () -> Unit
)
