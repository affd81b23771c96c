/*
 * Holds one share choice: its type and title, plus an optional icon given as a resource id or a
 * vector.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.ui.graphics.vector.ImageVector

data class PostShareOption(
    val type: PostShareType,
    val title: String,
    val iconRes: Int? = null,
    val iconVector: ImageVector? = null
)
