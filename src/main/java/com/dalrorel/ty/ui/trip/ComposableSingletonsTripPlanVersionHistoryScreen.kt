/*
 * Supplies fixed composable content for the trip plan version history screen: a 20 dp back icon, a
 * title, and a header block of two stacked text lines. None of the lambdas takes parameters or
 * reads state, so each draws the same content every time. All colors come from ThemeColor.font,
 * and the secondary line is a faded copy of it.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared composable slots used by the trip plan version history screen.
internal object ComposableSingletonsTripPlanVersionHistoryScreenKt {
    internal val `lambda$1088946431`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font,
        )
    }

    /**
     * The block fills the width with 16 dp side padding and 15 dp vertical padding, and
     * spacedBy(6.dp) leaves 6 dp between the two lines.
     */
    internal val `lambda$-1089454776`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The version count appears only in this text; nothing in this lambda enforces it.
            Text(
                text = "最多保留10个版本",
                color = ThemeColor.font,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // copy(alpha = 0.55f) keeps the RGB of ThemeColor.font and sets alpha to 0.55, which
            // dims this line without a separate theme color.
            Text(
                text = "5分钟后有修改将会被保存，支持查看快照并恢复到某个版本。",
                color = ThemeColor.font.copy(alpha = 0.55f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    /**
     * At 16 sp SemiBold, this title is one sp smaller than the 17 sp heading in the header block.
     */
    internal val `lambda$-774057952`: @Composable () -> Unit = {
        Text(
            text = "历史版本",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
