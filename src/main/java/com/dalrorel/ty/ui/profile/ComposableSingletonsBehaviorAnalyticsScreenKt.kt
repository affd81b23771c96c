package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared composable lambdas of the behavior analytics screen. */
internal object ComposableSingletonsBehaviorAnalyticsScreenKt {
    /**
     * Uses the theme background colour for the text, so it contrasts with a container filled in
     * another colour.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Text("重试", color = ThemeColor.bg) }
}
