package com.dalrorel.ty.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 购物车变更事件：相关页面收到通知后可主动刷新数据。
 * 仅在调用 emit() 后发 Event；collect 的 lifecycle 由 collector 决定。
 */
object CartEventBus {
    /**
     * tryEmit never suspends. With no replay and eight buffer slots, an emit while no collector is
     * active is dropped, and extra events are dropped once the buffer is full.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun emit() {
        _events.tryEmit(Unit)
    }
}
