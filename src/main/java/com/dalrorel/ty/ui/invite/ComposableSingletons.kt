package com.dalrorel.ty.ui.invite

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas without captured state, used by the invite page sheet.
 */
internal object ComposableSingletons {

    /**
     * Each lambda is a val on an object, so it is created once and the same instance is passed on
     * every call. Because none of them capture anything, sharing is valid only while they keep
     * reading no parameters or local state.
     */
    internal object InvitePageSheetComposables {
        /** Lazy list item showing the empty invite state. */
        val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
            EmptyInviteState()
        }

        /** Lazy list item with a 16dp spacer. */
        val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(16.dp))
        }

        /** White close icon. */
        val lambda_1944840840: @Composable () -> Unit = {
            Icon(Icons.Default.Close, "关闭", tint = Color.White)
        }
    }
}
