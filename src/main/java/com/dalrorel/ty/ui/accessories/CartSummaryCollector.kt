/*
 * Acts as a flow collector that ignores the Unit it receives and, on each emission, calls
 * refreshCartSummary with its stored scope, API service and cart total and count states.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the cart summary each time the observed flow emits. */
internal class CartSummaryCollector(
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val cartTotalAmount: MutableState<Double>,
    private val cartCount: MutableState<Int>
) : FlowCollector<Unit> {
    /**
     * Runs once per upstream emission, and the Unit value carries no data, so only when emissions
     * happen matters.
     */
    override suspend fun emit(value: Unit) {
        refreshCartSummary(
            scope = scope,
            apiService = apiService,
            cartTotalAmount = cartTotalAmount,
            cartCount = cartCount
        )
    }
}
