/*
 * Holds composable lambdas as vals of a singleton object, so each lambda instance is built once,
 * when the object is first used, and then shared. Four take a RowScope receiver and each show one
 * fixed text, so they fit content slots whose receiver is RowScope. The other two have no
 * receiver: one draws 16 sp semibold text, and one draws the back-arrow icon. Both are tinted with
 * ThemeColor.font.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletons_BatchMessageSendingScreenKt {
    internal val `lambda$_389707269`: @Composable () -> Unit = {
        Text(
            text = "\u7fa4\u53d1\u8fdb\u5ea6",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$1624824554`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$1687541843`: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u8be6\u60c5")
    }

    internal val `lambda$2017823499`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed")
    }

    internal val `lambda$2129771170`: @Composable RowScope.() -> Unit = {
        Text("\u6682\u505c")
    }

    /**
     * The contentDescription is the text accessibility services announce for this icon, because
     * the painter itself carries no text.
     */
    internal val `lambda$_40762790`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "\u8fd4\u56de",
            tint = ThemeColor.font
        )
    }
}
