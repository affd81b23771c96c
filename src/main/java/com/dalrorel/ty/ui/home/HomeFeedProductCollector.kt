/*
 * Forces the home feed product slot to reload on every flow emission, ignoring the emitted Unit
 * value.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.ui.components.CustomContentSlotState

import kotlinx.coroutines.flow.FlowCollector

internal class HomeFeedProductCollector<T>(private val homeFeedProductSlotState: CustomContentSlotState) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        homeFeedProductSlotState.load(force = true)
    }
}
