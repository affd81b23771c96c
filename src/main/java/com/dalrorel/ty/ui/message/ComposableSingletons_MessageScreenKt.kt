/*
 * Holds the composable lambdas as shared singleton values, in the same way as the batch-sending
 * file. Each lambda is created once, when the object is first accessed. The lambdas with a
 * LazyItemScope receiver can only be given as lazy-list item content: a slot host, a spacer, a
 * hint card and a skeleton list. The receiver-less ones are icons and texts for slots that take a
 * plain composable. Every icon and the 18 sp title use ThemeColor.font, and the 14 sp text uses
 * ThemeColor.fontSecondary.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.components.CustomContentSlotHost
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletons_MessageScreenKt {
    /**
     * Passes "message_top" as the first positional argument to CustomContentSlotHost, so the slot
     * shown is chosen by that string. The padding gives an 8 dp gap above and a 16 dp inset on
     * both sides.
     */
    internal val `lambda$_1404345536`: @Composable LazyItemScope.() -> Unit = {
        CustomContentSlotHost(
            "message_top",
            Modifier.padding(top = 8.dp),
            horizontalPadding = 16.dp
        )
    }

    /**
     * Modifier order matters here: fillMaxWidth and height(24.dp) come before
     * navigationBarsPadding, so the fixed height bounds the whole spacer.
     */
    internal val `lambda$_1864340378`: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .navigationBarsPadding()
        )
    }

    internal val `lambda$622066918`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "\u521b\u5efa\u7fa4\u804a",
            tint = ThemeColor.font
        )
    }

    internal val `lambda$804201300`: @Composable () -> Unit = {
        Text(
            text = "\u6d88\u606f",
            color = ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$_896411115`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = "\u641c\u7d22",
            tint = ThemeColor.font
        )
    }

    /**
     * Both strings are passed to SearchStatusHintCard by position, so they must stay in the order
     * its parameters expect. The 48 dp top padding pushes the card down from the item above.
     */
    internal val `lambda$942218789`: @Composable LazyItemScope.() -> Unit = {
        SearchStatusHintCard(
            "\u6682\u65e0\u6d88\u606f",
            "\u5feb\u53bb\u53d1\u8d77\u804a\u5929\u5427",
            Modifier
                .fillMaxWidth()
                .padding(top = 48.dp)
        )
    }

    /**
     * Wraps the no-argument MessageHomeSkeletonList so it can be supplied where lazy-list item
     * content is required.
     */
    internal val `lambda$945257501`: @Composable LazyItemScope.() -> Unit = {
        MessageHomeSkeletonList()
    }

    /**
     * Is smaller and lighter than the 18 sp semibold title in lambda$804201300 (14 sp in
     * fontSecondary, normal weight), so the two read as separate levels.
     */
    internal val `lambda$974487183`: @Composable () -> Unit = {
        Text(
            text = "\u641c\u7d22\u6d88\u606f",
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
    }
}
