/*
 * Describes one share choice by id and title, with an optional icon.
 */
package com.dalrorel.ty.ui.invite

import androidx.compose.ui.graphics.vector.ImageVector

internal data class InviteShareOption(
    val id: String,
    val title: String,
    val iconRes: Int? = null,
    val iconVector: ImageVector? = null
)
