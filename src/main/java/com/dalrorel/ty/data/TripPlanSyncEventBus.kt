/*
 * Broadcasts trip plan sync events, each a plan id with an action, to collectors active at emit
 * time; none are replayed later.
 */
package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object TripPlanSyncEventBus {
    private val _events = MutableSharedFlow<TripPlanSyncEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<TripPlanSyncEvent> = _events.asSharedFlow()

    fun emit(planId: Long, action: String) {
        // Never suspends; if collectors lag past the 8 buffered slots, the event is dropped.
        _events.tryEmit(TripPlanSyncEvent(planId = planId, action = action))
    }
}
