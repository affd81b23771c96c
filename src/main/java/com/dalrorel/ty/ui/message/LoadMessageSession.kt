/*
 * Suspends while the given slot state loads, always calling load with true.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.ui.components.CustomContentSlotState

internal suspend fun loadMessageSession(state: CustomContentSlotState) {
    state.load(true)
}
