/*
 * Fetches quick location suggestions in a coroutine and publishes them through Compose state.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LocationQuickLoader(
    private val context: Context,
    private val quickLocations: MutableState<List<QuickLocation>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The fetched list replaces any earlier value whole rather than merging with it.
        quickLocations.value = getAmapQuickLocations(context, 5)
    }
}
