/*
 * Broadcasts refresh requests for published content to collectors as a hot flow of Unit events.
 */
package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PublishedContentRefreshBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun requestRefresh() {
        // tryEmit never suspends; a request is dropped and false is returned if the single extra
        // buffer slot is full.
        _events.tryEmit(Unit)
    }
}
