/*
 * Holds two shared composables that draw the same heavy 18sp "添加到行程" label, each built once when
 * the object first loads so callers reuse one lambda instance.
 */
@file:Suppress("unused", "PropertyName", "functionName")

package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsTripPlanEditorAddSheetsKt {
    /**
     * Label of the quick-add sheet's button; the next one labels the stay/transport sheet's.
     */
    internal val `lambda$-1804146`: @Composable RowScope.() -> Unit = { Text("添加到行程", fontSize = 18.sp, fontWeight = FontWeight.Black) }

    /**
     * Same text and style as the label above, but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda$959739620`: @Composable RowScope.() -> Unit = { Text("添加到行程", fontSize = 18.sp, fontWeight = FontWeight.Black) }
}
