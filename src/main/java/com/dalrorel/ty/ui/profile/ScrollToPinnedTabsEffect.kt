/*
 * Suspending effect that jumps the staggered grid to the tabs item when pinned content mode is on,
 * except on the trips and activities tabs.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState

internal class ScrollToPinnedTabsEffect(
    private val profileGridState: LazyStaggeredGridState,
    private val profileTabsItemIndex: Int,
    private val profileTabsPinnedContentMode: MutableState<Boolean>,
    private val selectedTabId: MutableState<String>,
) {
    suspend operator fun invoke() {
        if (profileTabsPinnedContentMode.value && selectedTabId.value != "trips" && selectedTabId.value != "activities") {
            // scrollToItem jumps without animation.
            profileGridState.scrollToItem(profileTabsItemIndex)
        }
    }
}
