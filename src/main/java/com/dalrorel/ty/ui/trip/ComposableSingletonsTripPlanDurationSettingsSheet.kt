/*
 * Holds one shared composable that draws the bold 18sp "确定" label; being built once in an object,
 * every caller reuses the same lambda instance.
 */
@file:Suppress("unused", "PropertyName", "functionName")

package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsTripPlanDurationSettingsSheetKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons; no colour is set, so
     * the text takes the surrounding content colour.
     */
    internal val `lambda$-676404546`: @Composable RowScope.() -> Unit = { Text("确定", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
}
