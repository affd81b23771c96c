/*
 * Turns every Unit emission from a flow into a cart count refresh, using the held coroutine scope
 * and count state.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CartCountCollector<T>(
    private val coroutineScope: CoroutineScope,
    private val cartItemCountState: MutableState<Int>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        refreshCartCount(coroutineScope, cartItemCountState)
    }
}
