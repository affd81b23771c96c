/*
 * Keeps each publish-sheet UI piece as one stored composable lambda: a default drag handle, two
 * RowScope button labels, and a dialog title and message asking whether to leave publishing.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalrorel.ty.ui.theme.ThemeColor

internal object `ComposableSingletons$PublishNavigationSheetKt` {
    // Shared composable lambdas for the publish sheet's drag handle and exit dialog.

    val `lambda$693858083`: @Composable () -> Unit = { BottomSheetDefaults.DragHandle() }

    /**
     * The exit label's red is a fixed opaque ARGB literal, while the other texts take their colors
     * from ThemeColor.
     */
    val `lambda$-98721497`: @Composable RowScope.() -> Unit = { Text("退出", color = Color(0xFFD74F4F)) }

    val `lambda$568660393`: @Composable RowScope.() -> Unit = { Text("继续编辑", color = ThemeColor.font) }

    val `lambda$-1811531922`: @Composable () -> Unit = { Text("退出发布？", color = ThemeColor.font) }

    /**
     * Warns that leaving discards the unfinished edit, in the secondary font color rather than the
     * title's.
     */
    val `lambda$669642671`: @Composable () -> Unit = { Text("当前发布内容尚未完成，退出后本次编辑内容将不会保留。", color = ThemeColor.fontSecondary) }
}
