package com.dalrorel.ty.ui.shop

import com.dalrorel.ty.ui.components.CustomContentSlotState
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the product list's second custom content slot on each emission. */
internal class ProductListSecondSlotCollector(
    private val productListSecondSlotState: CustomContentSlotState
) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored, since each emission only acts as a reload signal.
     */
    override suspend fun emit(value: Unit) {
        productListSecondSlotState.load(true)
    }
}
