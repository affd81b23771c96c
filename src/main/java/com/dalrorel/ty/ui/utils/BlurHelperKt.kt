/*
 * Returns the Android View that hosts the current composition, read from LocalView, which
 * BlurHelper.captureView can draw into a bitmap.
 */
@file:JvmName("BlurHelperKt")

package com.dalrorel.ty.ui.utils

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView

/**
 * 获取当前的View，用于截图
 */
@Composable
fun rememberViewCapture(): View {
    return LocalView.current
}
