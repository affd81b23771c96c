/*
 * Sends user-activity heartbeats on a repeating timer while the app is in the foreground, and
 * one-off heartbeats on init, on each foreground transition and on login changes. Foreground
 * events start a single looping coroutine and background events cancel it, with heartbeatJob as
 * the only shared state. init must run for the listener to be registered.
 */
package com.dalrorel.ty.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object UserActivityHeartbeatManager : AppForegroundObserver.Listener {
    private const val TAG = "UserHeartbeat"
    /**
     * 2 * 60 * 1000 = 120000 ms between timer heartbeats.
     */
    private const val INTERVAL_MS = 2 * 60 * 1000L

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null

    fun init() {
        AppForegroundObserver.addListener(this)
        if (AppForegroundObserver.isInForeground) {
            startHeartbeat()
            scope.launch { sendHeartbeat("app_init") }
        }
    }

    override fun onAppForeground() {
        startHeartbeat()
        scope.launch { sendHeartbeat("foreground") }
    }

    override fun onAppBackground() {
        stopHeartbeat()
    }

    fun onLoginStateChanged() {
        scope.launch { sendHeartbeat("login_state") }
    }

    private fun startHeartbeat() {
        // Stops a second loop from starting when init and onAppForeground both fire.
        if (heartbeatJob != null) return
        heartbeatJob = scope.launch {
            while (isActive) {
                // The first tick runs at once, so a foreground transition sends both "foreground"
                // and "timer" heartbeats almost together.
                sendHeartbeat("timer")
                delay(INTERVAL_MS)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private suspend fun sendHeartbeat(source: String) {
        try {
            UserActivityTracker.sendHeartbeat(source)
        } catch (error: Throwable) {
            Log.e(TAG, "心跳发送失败 source=$source: ${error.message}", error)
        }
    }
}
