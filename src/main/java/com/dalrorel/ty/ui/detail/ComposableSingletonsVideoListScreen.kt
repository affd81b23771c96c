/*
 * Keeps the video list screen's back-arrow icon as one lambda, created once, tinted white and
 * labelled "back" for accessibility, the same as the detail screen's back icon.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.dalrorel.ty.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsVideoListScreen {
    @JvmField
    val backIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = Color.White)
        }
}
