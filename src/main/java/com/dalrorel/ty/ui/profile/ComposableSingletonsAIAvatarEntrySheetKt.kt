/*
 * Keeps four fixed composable lambdas for the AI avatar entry sheet in one object, so each is
 * created once and every use shares the same instance.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared composable lambdas of the AI avatar entry sheet. */
internal object ComposableSingletonsAIAvatarEntrySheetKt {
    val titleText: @Composable () -> Unit = { Text("AI头像", fontSize = 15.sp, color = ThemeColor.font, fontWeight = FontWeight.SemiBold) }
    /**
     * Its LazyItemScope receiver means it fits only where lazy list item content is expected, such
     * as a LazyColumn item block.
     */
    val generatingRowItem: @Composable LazyItemScope.() -> Unit = { GeneratingRow() }
    val typingRowItem: @Composable LazyItemScope.() -> Unit = { TypingRow() }
    /**
     * The tint is the same ThemeColor.font as the title text, so the icon and title change color
     * together.
     */
    val backIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font) }
}
