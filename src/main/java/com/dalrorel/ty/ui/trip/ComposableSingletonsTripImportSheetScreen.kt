/*
 * Keeps three fixed composable lambdas for a trip import sheet as single shared object fields: the
 * standard material drag handle and two bold labels.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsTripImportSheetScreenKt {

	internal val `lambda$-1310502863`: @Composable () -> Unit = {
		BottomSheetDefaults.DragHandle()
	}

	/**
	 * Bold label meaning new, placed in a Row-based slot.
	 */
	internal val `lambda$743340731`: @Composable RowScope.() -> Unit = {
		Text(text = "新建", fontWeight = FontWeight.Bold)
	}

	/**
	 * Bold label meaning start recognition, also for a Row-based slot.
	 */
	internal val `lambda$-1193372381`: @Composable RowScope.() -> Unit = {
		Text(text = "开始识别", fontWeight = FontWeight.Bold)
	}
}
