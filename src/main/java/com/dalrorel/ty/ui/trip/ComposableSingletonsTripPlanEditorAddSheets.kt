@file:Suppress("unused", "PropertyName", "functionName")

package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared labels for the add-to-trip sheets, each allocated once for the app's lifetime.
 */
object ComposableSingletonsTripPlanEditorAddSheetsKt {
    /**
     * This and the next lambda render identical text but keep separate keys, so each call site
     * keeps its own group identity in the composition.
     */
    internal val `lambda$-1804146`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1804146,
        tracked = false,
        block = @Composable fun RowScope.() { Text("添加到行程", fontSize = 18.sp, fontWeight = FontWeight.Black) },
    ) as @Composable RowScope.() -> Unit

    /**
     * The key differs from the one above; merging the two would change which composition group
     * each sheet uses.
     */
    internal val `lambda$959739620`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 959739620,
        tracked = false,
        block = @Composable fun RowScope.() { Text("添加到行程", fontSize = 18.sp, fontWeight = FontWeight.Black) },
    ) as @Composable RowScope.() -> Unit
}
