/*
 * Broadcasts parameterless refresh signals. emit never suspends, and it drops the signal when no
 * collector is active or the eight-slot buffer is full.
 */
package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 会话列表等消息摘要刷新信号总线。
 */
object MessageSessionRefreshBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun emit() {
        _events.tryEmit(Unit)
    }
}
