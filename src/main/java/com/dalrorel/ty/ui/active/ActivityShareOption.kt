/*
 * Pairs a share action kind with its label and drawable icon resource.
 */
package com.dalrorel.ty.ui.active

import androidx.annotation.DrawableRes

internal data class ActivityShareOption(
    val kind: ActivityShareOptionKind,
    val title: String,
    @DrawableRes val iconRes: Int
)
