/*
 * Each run copies the current pin decision into the selection pin flag, and turns pinned content
 * mode off whenever pinning is off.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PinProfileTabsEffect(
    private val shouldPinProfileTabs: State<Boolean>,
    private val profileTabsPinnedForSelection: MutableState<Boolean>,
    private val profileTabsPinnedContentMode: MutableState<Boolean>,
) {
    operator fun invoke() {
        profileTabsPinnedForSelection.value = shouldPinProfileTabs.value
        // This keeps content mode from staying on without pinning.
        if (!shouldPinProfileTabs.value) {
            profileTabsPinnedContentMode.value = false
        }
    }
}
