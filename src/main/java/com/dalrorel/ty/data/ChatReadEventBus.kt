/*
 * App-wide bus that broadcasts chat read events to current collectors without suspending.
 */
package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 聊天已读同步事件。
 */
object ChatReadEventBus {
    private val _readEvents = MutableSharedFlow<ChatReadEvent>(extraBufferCapacity = 8)
    val readEvents: SharedFlow<ChatReadEvent> = _readEvents.asSharedFlow()

    fun emit(event: ChatReadEvent) {
        // The event is dropped when no one collects or the buffer is full.
        _readEvents.tryEmit(event)
    }
}
