/*
 * Holds fixed composable lambdas for a trip publish screen as fields of one object, so each is
 * built once and the same instance is shared rather than a new lambda being made each time. Each
 * field draws one piece of UI: a back icon, a close icon, a white save label, a drag-handle bar,
 * and a search placeholder with its icon. None takes parameters or reads state, so what they draw
 * depends only on ThemeColor and the constants here.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsTripActivityPublishScreenKt {

	/**
	 * Back-arrow icon whose AutoMirrored variant flips in right-to-left layouts; its description,
	 * meaning back, is what screen readers announce.
	 */
	internal val `lambda$-1323113217`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ThemeColor.font)
	}

	/**
	 * A null contentDescription marks this white close icon as decorative for accessibility
	 * services.
	 */
	internal val `lambda$-1988432851`: @Composable () -> Unit = {
		Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
	}

	/**
	 * The RowScope receiver lets it fill a Row-based slot, such as a button's content; the label
	 * means save module.
	 */
	internal val `lambda$47457768`: @Composable RowScope.() -> Unit = {
		Text(
			text = "保存模块",
			color = Color.White,
			fontSize = 15.sp,
			fontWeight = FontWeight.SemiBold,
		)
	}

	// Drag handle bar shown at the top of a bottom sheet
	internal val `lambda$279861720`: @Composable () -> Unit = {
		Box(
			modifier = Modifier
				.padding(top = 10.dp, bottom = 6.dp)
				.width(36.dp)
				.height(4.dp)
				.clip(RoundedCornerShape(999.dp))
				.background(Color.Black.copy(0.12f)),
		)
	}

	/**
	 * Draws the same padded 36 by 4 dp faint bar as the field above; 999 dp corners exceed half
	 * its height, so both ends come out fully round.
	 */
	internal val `lambda$1842748685`: @Composable () -> Unit = {
		Box(
			modifier = Modifier
				.padding(top = 10.dp, bottom = 6.dp)
				.width(36.dp)
				.height(4.dp)
				.clip(RoundedCornerShape(999.dp))
				.background(Color.Black.copy(0.12f)),
		)
	}

	/**
	 * Placeholder text meaning search contacts, in the same ThemeColor.fontt as the search icon
	 * below.
	 */
	internal val `lambda$1678505212`: @Composable () -> Unit = {
		Text(text = "搜索联系人", color = ThemeColor.fontt)
	}

	internal val `lambda$-1958079205`: @Composable () -> Unit = {
		Icon(Icons.Default.Search, contentDescription = null, tint = ThemeColor.fontt)
	}
}
