/*
 * Keeps three composable lambdas for the batch message creation screen as fields of one object,
 * built once and reused: a 16 sp semibold title, a back-arrow icon from a drawable and a
 * secondary-colour text.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsBatchMessageCreateScreenKt {

    internal val `lambda$_1850745176`: @Composable () -> Unit = {
        Text("\u6279\u91CF\u7FA4\u53D1", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * No size modifier is set here, so the icon takes Icon's default size.
     */
    internal val `lambda$12259207`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "\u8FD4\u56DE", tint = ThemeColor.font)
    }
    internal val `lambda$_424985198`: @Composable () -> Unit = {
        Text("\u4E0D\u9650\u5236", color = ThemeColor.fontSecondary)
    }
}
