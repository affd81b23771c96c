/*
 * Holds fixed Compose content blocks for the group-buy edit screen as object fields, so each
 * lambda is created once and the same instance is shared wherever it is passed. None reads state,
 * so each draws identical text or icons every time.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsGroupBuyEditScreen {
	val `lambda$348240190` : @Composable () -> Unit = {
		Text(text = "编辑团购商品", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
	}
	/**
	 * The content description gives screen readers a label for this icon-only back control.
	 */
	val `lambda$903168383` : @Composable () -> Unit = {
		Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
	}
	/**
	 * The RowScope receiver lets this and the next four blocks serve as Row-style slot content,
	 * such as a button body.
	 */
	val `lambda$-749090000` : @Composable RowScope.() -> Unit = {
		Text(text = "取消", color = ThemeColor.font, fontSize = 14.sp)
	}
	val `lambda$1078164820` : @Composable RowScope.() -> Unit = {
		Text(text = "粘贴", fontSize = 12.sp)
	}
	val `lambda$-2098153951` : @Composable RowScope.() -> Unit = {
		Text(text = "添加包含项目")
	}
	val `lambda$-75339787` : @Composable RowScope.() -> Unit = {
		Text(text = "添加更多图片")
	}
	/**
	 * The null description leaves the icon silent for accessibility, since the text beside it
	 * names the action; the 6dp spacer sets the gap.
	 */
	val `lambda$-1661999994` : @Composable RowScope.() -> Unit = {
		Icon(imageVector = Icons.Default.Add, contentDescription = null, tint = ThemeColor.font)
		Spacer(Modifier.size(6.dp))
		Text(text = "添加使用须知项", fontSize = 12.sp)
	}
	/**
	 * This and the next three labels share the fontSecondary color.
	 */
	val `lambda$1408807398` : @Composable () -> Unit = {
		Text("项目名称", color = ThemeColor.fontSecondary)
	}
	val `lambda$-35635235` : @Composable () -> Unit = {
		Text("服务类型", color = ThemeColor.fontSecondary)
	}
	val `lambda$-2138088738` : @Composable () -> Unit = {
		Text("服务内容", color = ThemeColor.fontSecondary)
	}
	val `lambda$54425055` : @Composable () -> Unit = {
		Text("项目价格", color = ThemeColor.fontSecondary)
	}
}
