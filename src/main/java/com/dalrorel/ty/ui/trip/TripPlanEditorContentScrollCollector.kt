/*
 * Listens to visible-focus updates while the user scrolls and selects the focused tab if it
 * differs from the current one.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 滚动同步 Tab（用户拖列表）；[isProgrammaticScroll]/[pendingScrollTab]/[syncingFromScroll] 为 compose [MutableState]
 */
internal class TripPlanEditorContentScrollCollector(
    private val selectedTab: TripPlanTab,
    private val onTabSelected: (TripPlanTab) -> Unit,
    private val isProgrammaticScroll: MutableState<Boolean>,
    private val pendingScrollTab: MutableState<TripPlanTab?>,
    private val syncingFromScroll: MutableState<Boolean>,
) : FlowCollector<VisibleFocus?> {
    override suspend fun emit(value: VisibleFocus?) {
        val bestTab = value?.tab
        // Null focus and programmatic scrolls are ignored, so code-driven scrolling cannot
        // reselect tabs.
        if (value == null || isProgrammaticScroll.value) return
        val pending = pendingScrollTab.value
        // A pending scroll target also suppresses syncing.
        if (pending != null) return
        if (bestTab != null && bestTab != selectedTab) {
            // Set before the callback so the selection change is marked as coming from scrolling.
            syncingFromScroll.value = true
            onTabSelected(bestTab)
        }
    }
}
