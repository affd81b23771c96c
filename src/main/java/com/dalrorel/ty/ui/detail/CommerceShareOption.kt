/*
 * Describes one share target: a key, a title and an optional icon.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CommerceShareOption(
    val key: String,
    val title: String,
    val iconRes: Int? = null,
    val iconVector: ImageVector? = null
)
