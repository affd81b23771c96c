/*
 * Holds composable lambdas shared by the profile screen: an empty slot, a themed menu icon, and
 * staggered grid item bodies for loading footers and a posts skeleton. Each val is created once
 * with the object, so every caller reuses the same instance.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * ProfileScreen 使用的 Composable lambda 单例。
 */
internal object ProfileScreenComposables {
    val emptyContent: @Composable () -> Unit = { }

    val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreHoriz,
            contentDescription = "菜单",
            tint = ThemeColor.font
        )
    }

    /**
     * The three footer fields have identical bodies that each call LoadingFooter(), but they are
     * distinct lambda instances, not aliases.
     */
    val loadingFooterItem: @Composable LazyStaggeredGridItemScope.() -> Unit = { LoadingFooter() }

    val secondLoadingFooterItem: @Composable LazyStaggeredGridItemScope.() -> Unit = { LoadingFooter() }

    val postsSkeletonItem: @Composable LazyStaggeredGridItemScope.() -> Unit = { PostsSkeleton() }

    val trailingLoadingFooterItem: @Composable LazyStaggeredGridItemScope.() -> Unit = { LoadingFooter() }
}
