/*
 * Builds the parts of a share panel from theme colors: a header row, round option buttons and a
 * row that lays those buttons out. A caller stacks the header above one or more option rows and
 * fills each row with option buttons. No piece keeps state of its own; each one only reports taps
 * through its callback. Taps on the close icon and on option buttons show no ripple, because both
 * pass a null indication.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 分享面板标题栏：居中标题，右侧关闭
 */
@Composable
fun DalrorelShareSheetHeader(
    title: String,
    onDismiss: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This empty 24dp box mirrors the 24dp close icon on the right. Because of it, the
        // weighted title sits at the true center of the row instead of being shifted left.
        Spacer(modifier = Modifier.size(24.dp))
        Text(
            text = title,
            color = ThemeColor.font,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center
        )
        // A fresh MutableInteractionSource is remembered for each header. With indication set to
        // null, the icon gives no visual feedback on tap and calls onDismiss directly.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.fontt,
            modifier = Modifier
                .size(24.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        )
    }
}

/**
 * 分享选项：圆形图标加文字
 */
@Composable
fun DalrorelShareOptionButton(
    title: String,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    iconVector: ImageVector? = null,
    iconTint: Color = ThemeColor.font,
    onClick: () -> Unit
) {
    // The whole column, icon circle and label together, is the tap target. It is added after
    // whatever modifier the caller passes in.
    Column(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(ThemeColor.btf),
            contentAlignment = Alignment.Center
        ) {
            // A drawable resource wins when both iconRes and iconVector are given. With neither,
            // the 52dp circle stays empty.
            if (iconRes != null) {
                Icon(painter = painterResource(iconRes), contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
            } else if (iconVector != null) {
                Icon(imageVector = iconVector, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
            }
        }
        Text(
            text = title,
            color = ThemeColor.font,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * 分享选项行
 */
@Composable
fun DalrorelShareOptionsRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Children sit 12dp apart and are top-aligned, so labels of different heights do not push the
    // icon circles out of line. Widths are left to the caller, for example through weight in the
    // RowScope content.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
        content = content
    )
}
