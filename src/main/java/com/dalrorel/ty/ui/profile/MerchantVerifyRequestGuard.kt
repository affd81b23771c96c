/*
 * Gates merchant verify requests with shared atomic state: a caller must get true from tryStart
 * before sending, then call markSuccess or finish, or every later tryStart fails.
 */
package com.dalrorel.ty.ui.profile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

// Rejects repeated or concurrent verify requests for the same code.
internal object MerchantVerifyRequestGuard {
    /**
     * A repeat of the last requested code within 1.2 s is refused, even after finish.
     */
    private const val DUPLICATE_REQUEST_GAP_MS = 1_200L
    /**
     * After markSuccess, the same code is refused for 10 s, e.g. success at 0 ms blocks it until
     * 10 000 ms.
     */
    private const val SUCCESS_COOLDOWN_MS = 10_000L

    private val inFlight = AtomicBoolean(false)
    private val lastRequestCode = AtomicReference<String?>(null)
    private val lastRequestAt = AtomicLong(0L)
    private val lastSuccessCode = AtomicReference<String?>(null)
    private val lastSuccessAt = AtomicLong(0L)

    fun tryStart(code: String): Boolean {
        val now = System.currentTimeMillis()
        if (lastSuccessCode.get() == code && now - lastSuccessAt.get() < SUCCESS_COOLDOWN_MS) {
            return false
        }
        if (lastRequestCode.get() == code && now - lastRequestAt.get() < DUPLICATE_REQUEST_GAP_MS) {
            return false
        }
        // Only one request runs at a time, whatever its code, and the time stamps are set only
        // once this succeeds.
        if (!inFlight.compareAndSet(false, true)) return false
        lastRequestCode.set(code)
        lastRequestAt.set(now)
        return true
    }

    fun markSuccess(code: String) {
        lastSuccessCode.set(code)
        lastSuccessAt.set(System.currentTimeMillis())
        inFlight.set(false)
    }

    fun finish() {
        inFlight.set(false)
    }

    fun wasRecentlySuccessful(code: String): Boolean =
        lastSuccessCode.get() == code && System.currentTimeMillis() - lastSuccessAt.get() < SUCCESS_COOLDOWN_MS
}
