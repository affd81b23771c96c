/*
 * Broadcasts a payload-free refresh signal to every current collector.
 */
package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object CustomContentRefreshBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events = _events.asSharedFlow()

    fun requestRefresh() {
        // Never suspends.
        _events.tryEmit(Unit)
    }
}
