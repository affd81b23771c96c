package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the active join orders preview. */
internal object ComposableSingletonsActiveJoinOrdersPreviewViewKt {
    /**
     * RowScope receiver fits this label into a Row-based slot, such as a button's content.
     */
    val reloadLabel: @Composable RowScope.() -> Unit = { Text("重新加载") }
}
