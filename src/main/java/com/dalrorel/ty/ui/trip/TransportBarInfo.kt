package com.dalrorel.ty.ui.trip

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and summary text shown in a transport bar; [onTap] is optional.
 */
data class TransportBarInfo(
    val icon: ImageVector,
    val summary: String,
    val onTap: (() -> Unit)?,
)
