/*
 * Draws a username and at most one verification icon side by side in one row, and can make the
 * whole row clickable. The two flags are nullable integers, and only the value 1 counts as
 * verified, so null, 0 or any other number shows no icon.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R

/**
 * 用户名 + 认证标识组件
 * 企业认证优先显示企业徽章，否则Tesla车主认证显示Tesla徽章
 */
@Composable
fun UserNameWithBadge(
    username: String,
    teslaVerified: Int? = null,
    companyVerified: Int? = null,
    fontSize: TextUnit = 15.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    color: Color = Color.White,
    iconSize: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // With no onClick the empty Modifier adds nothing, so the row gets no click handling.
    val clickModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Row(
        modifier = modifier.then(clickModifier),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon size comes from iconSize and does not follow fontSize, so changing one does not
        // resize the other.
        Text(username, color = color, fontSize = fontSize, fontWeight = fontWeight)
        // The when stops at the first true branch, so companyVerified = 1 with teslaVerified = 1
        // shows only the company icon.
        when {
            companyVerified == 1 -> {
                Image(
                    painter = painterResource(R.drawable.ic_badge_company),
                    contentDescription = "企业认证",
                    modifier = Modifier.size(iconSize),
                )
            }
            // Reached only when companyVerified is not 1, for example null or 0.
            teslaVerified == 1 -> {
                Image(
                    painter = painterResource(R.drawable.ic_badge_tesla),
                    contentDescription = "Tesla车主认证",
                    modifier = Modifier.size(iconSize),
                )
            }
        }
    }
}
