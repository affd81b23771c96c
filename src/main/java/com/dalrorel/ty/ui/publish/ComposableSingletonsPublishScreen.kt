/*
 * Holds fixed composable lambdas for the publish screen: a recent-projects header, a loading
 * placeholder grid tile, a close icon, and the texts for a prompt about saving unsaved edits as a
 * draft. Because each lambda is a val on a singleton object, every access returns the same
 * instance.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared composable lambdas used by the publish screen.
internal object `ComposableSingletons$PublishScreenKt` {
    /**
     * Header text for the recent-projects section; positional arguments follow Text's parameter
     * order: text, modifier, color.
     */
    internal val `lambda$466112942`: @Composable () -> Unit = {
        Text(
            "最近项目",
            Modifier,
            ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Placeholder tile shown in the grid while an item is loading.
    internal val `lambda$1790640106`: @Composable LazyGridItemScope.(Int) -> Unit = {
        Box(
            Modifier
                .aspectRatio(1f)
                .background(ThemeColor.bgs),
            Alignment.Center
        ) {
            // The Box's Alignment.Center centres this indicator in the square tile. The Int item
            // index is ignored, so every placeholder tile looks the same.
            TyLoadingIndicator(
                Modifier.size(20.dp),
                ThemeColor.accent,
                2.dp
            )
        }
    }

    /**
     * Emits no UI, so passing it fills a composable slot with empty content.
     */
    internal val `lambda$_401814420`: @Composable () -> Unit = {
    }

    /**
     * "关闭" ("Close") is the icon's content description for accessibility, and the icon is tinted
     * with the main font colour.
     */
    internal val `lambda$_266134848`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "关闭",
            Modifier,
            ThemeColor.font
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a Row-based content slot. The accent colour
     * marks "save draft" as the highlighted choice.
     */
    internal val `lambda$_1502792610`: @Composable RowScope.() -> Unit = {
        Text(
            "保存草稿",
            Modifier,
            ThemeColor.accent
        )
    }

    /**
     * Uses the secondary font colour, which sets the exit-without-saving choice apart from the
     * accented save option.
     */
    internal val `lambda$_2087564260`: @Composable RowScope.() -> Unit = {
        Text(
            "直接退出",
            Modifier,
            ThemeColor.fontSecondary
        )
    }

    /**
     * Shows the same "save draft" label with the main font colour and no RowScope receiver, so it
     * fits a plain slot.
     */
    internal val `lambda$_2071983369`: @Composable () -> Unit = {
        Text(
            "保存草稿",
            Modifier,
            ThemeColor.font
        )
    }

    /**
     * Asks the user whether to save their unsaved edits as a draft.
     */
    internal val `lambda$1930598102`: @Composable () -> Unit = {
        Text(
            "您有未保存的编辑内容，是否要保存为草稿？",
            Modifier,
            ThemeColor.fontSecondary
        )
    }
}
