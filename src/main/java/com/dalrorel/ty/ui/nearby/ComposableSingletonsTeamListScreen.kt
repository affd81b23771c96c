/*
 * Holds three composable lambdas for the team list screen: a back-arrow icon, an add icon and a
 * title, all colored with ThemeColor.font. Because they are vals on an object, every caller gets
 * the same lambda instance.
 */
package com.dalrorel.ty.ui.nearby

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/** 组队列表页复用的可组合内容：返回图标、发起组队图标与标题。 */
internal object ComposableSingletonsTeamListScreen {
    /**
     * Draws a drawable resource instead of a vector icon.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }
    val createTeamIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Filled.Add, contentDescription = "发起组队", tint = ThemeColor.font)
    }
    /**
     * Fixed 18sp semibold text.
     */
    val myTeamsTitle: @Composable () -> Unit = @Composable {
        Text(text = "我的组队", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
