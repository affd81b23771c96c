/*
 * Calls getAmapQuickLocations with the context and 5, then stores the returned list in the given
 * Compose state.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadQuickLocations(context: Context, quickLocations: MutableState<List<QuickLocation>>) {
    val locations = getAmapQuickLocations(context, 5)
    quickLocations.value = locations
}
