/*
 * Stores three composable lambdas for the batch message detail screen as fields of one object, so
 * each instance is created once and reused: a semibold title, a back-arrow icon and a loading row
 * for a lazy list.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsBatchMessageDetailScreenKt {

    internal val `lambda$_1828688867`: @Composable () -> Unit = {
        Text("\u53D1\u9001\u8BE6\u60C5", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val `lambda$_1292013508`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "\u8FD4\u56DE", tint = ThemeColor.font)
    }
    /**
     * Takes a LazyItemScope receiver so it can serve as a list item; the text fills the row width
     * with 12 dp vertical padding and is centred at 12 sp.
     */
    internal val `lambda$1860629495`: @Composable (LazyItemScope.() -> Unit) = {
        Text("\u52A0\u8F7D\u4E2D...", modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
