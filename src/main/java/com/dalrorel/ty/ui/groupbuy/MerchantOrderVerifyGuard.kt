/*
 * Stops repeat scan and redeem-code verification through process-wide atomic state shared by all
 * callers. A caller asks tryStart before sending a code. A true result sets the in-flight flag,
 * which stays set until finish, markSuccess or markSuccessWithMessage clears it. Each true result
 * must therefore be followed by one of those calls, or every later attempt is refused. The
 * recorded success time and message then drive the 10 s cooldown checks in tryStart and
 * wasRecentlySuccessfulByMessage.
 */
package com.dalrorel.ty.ui.groupbuy

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 核销（扫码 / 兑换码）防重复提交：
 * - 避免用户连点导致重复核销
 * - 避免同一个码在短时间内重复触发
 */
internal object MerchantOrderVerifyGuard {
    private const val SUCCESS_COOLDOWN_MS = 10_000L
    private const val DUPLICATE_REQUEST_GAP_MS = 1_200L

    private val inFlight = AtomicBoolean(false)
    private val lastRequestCode = AtomicReference<String?>(null)
    private val lastRequestAt = AtomicLong(0L)

    private val lastSuccessCode = AtomicReference<String?>(null)
    private val lastSuccessAt = AtomicLong(0L)
    // 用于按消息内容判断近期是否已核销成功
    private val lastSuccessMessage = AtomicReference<String?>(null)

    fun tryStart(code: String): Boolean {
        val now = System.currentTimeMillis()
        // Only markSuccess sets lastSuccessCode, so a success recorded through
        // markSuccessWithMessage does not block the same code here.
        if (lastSuccessCode.get() == code && now - lastSuccessAt.get() < SUCCESS_COOLDOWN_MS) return false

        // 同一个码在短时间内重复提交时忽略
        if (lastRequestCode.get() == code && now - lastRequestAt.get() < DUPLICATE_REQUEST_GAP_MS) return false

        if (!inFlight.compareAndSet(false, true)) return false
        // Recorded only after the flag was won. For example, a code sent at t=0 and finished at
        // t=500 is refused again at t=1000, because 1000 - 0 < 1200.
        lastRequestCode.set(code)
        lastRequestAt.set(now)
        return true
    }

    fun markSuccess(code: String) {
        lastSuccessCode.set(code)
        lastSuccessMessage.set("核销成功")
        lastSuccessAt.set(System.currentTimeMillis())
        inFlight.set(false)
    }

    fun markSuccessWithMessage(message: String) {
        lastSuccessMessage.set(message)
        lastSuccessAt.set(System.currentTimeMillis())
        inFlight.set(false)
    }

    fun wasRecentlySuccessfulByMessage(message: String): Boolean {
        val now = System.currentTimeMillis()
        // The stored message must contain the argument, and the last success of either kind must
        // be under 10 s old. Before any success, lastSuccessAt is 0, so this time test fails.
        if (now - lastSuccessAt.get() >= SUCCESS_COOLDOWN_MS) return false
        val msg = lastSuccessMessage.get()
        return msg?.contains(message) == true
    }

    fun finish() {
        inFlight.set(false)
    }
}
