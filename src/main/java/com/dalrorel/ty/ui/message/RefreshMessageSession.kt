/*
 * Does the same as loadMessageSession, but as a CoroutineScope extension; both call load with
 * true.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.ui.components.CustomContentSlotState

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshMessageSession(state: CustomContentSlotState) {
    state.load(true)
}
