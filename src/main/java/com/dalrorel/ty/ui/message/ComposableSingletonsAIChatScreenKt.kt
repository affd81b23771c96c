/*
 * Holds four composable lambdas as object fields, so each is built once on first access and the
 * same instance is passed as slot content on every recomposition. They draw the chat screen's back
 * icon, a lazy-list streaming indicator, a placeholder-style hint and the send icon.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsAIChatScreenKt {

    internal val `lambda$_1815979187`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_back_arrow),
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }
    /**
     * The LazyItemScope receiver lets this be passed as lazy list item content; the indicator does
     * not use it.
     */
    internal val `lambda$1501720591`: @Composable (LazyItemScope.() -> Unit) = {
        AIChatStreamingIndicator()
    }
    internal val `lambda$1584956189`: @Composable () -> Unit = {
        Text(
            text = "\u8BF4\u70B9\u4EC0\u4E48...",
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
    }
    /**
     * The send icon is 22 dp and uses the accent colour, unlike the font-coloured back icon.
     */
    internal val `lambda$_1724498150`: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowUpward,
            contentDescription = "\u53D1\u9001",
            modifier = Modifier.size(22.dp),
            tint = ThemeColor.accent
        )
    }
}
