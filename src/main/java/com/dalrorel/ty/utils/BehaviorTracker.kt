/*
 * Collects user behavior events as maps carrying uid, category, device info and a timestamp in
 * seconds, and sends them to BehaviorAPIManager either one at a time or in batches. init must run
 * first: it loads the enabled flag, starts the periodic upload loop and registers for foreground
 * changes; until then prefs is null and isEnabled falls back to true. track feeds a shared
 * in-memory queue. The timer, flush, the size limit and going to background all drain that queue
 * through uploadQueuedEvents, which holds a lock on it, and failed uploads put their events back
 * for a later drain.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.dalrorel.ty.data.BehaviorAPIManager
import com.dalrorel.ty.data.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 行为埋点
 *
 * - 批量上传：累积 [50] 条或每 30 秒自动上传
 * - 用户可关闭埋点（[setEnabled]）
 * - App 切后台时 flush
 * - 未登录时跳过采集
 */
object BehaviorTracker : AppForegroundObserver.Listener {

    private const val PREFS_NAME = "behavior_tracking"
    private const val KEY_ENABLED = "behavior_tracking_enabled"
    private const val TAG = "BehaviorTracker"

    private const val MAX_QUEUE_SIZE = 50
    private const val UPLOAD_INTERVAL_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null

    private val eventQueue = mutableListOf<Map<String, Any>>()
    private var uploadJob: Job? = null

    /**
     * Only the first call does anything; later calls return at the prefs check. The default true
     * is written only when no value is stored, so an earlier opt-out survives.
     */
    fun init(context: Context) {
        if (prefs != null) return
        appContext = context.applicationContext
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs?.contains(KEY_ENABLED) != true) {
            prefs?.edit()?.putBoolean(KEY_ENABLED, true)?.apply()
        }
        startAutoUpload()
        AppForegroundObserver.addListener(this)
        Log.d(TAG, "init: enabled=${isEnabled()}")
    }

    /**
     * 记录行为事件（已登录时才采集）。
     */
    fun track(
        eventType: BehaviorEventType,
        eventData: Map<String, Any>? = null,
        immediate: Boolean = false,
    ) {
        // While tracking is off or no user is signed in, events are dropped rather than queued.
        if (!isEnabled()) return
        val uid = UserSession.userInfo?.uid ?: return

        // The timestamp is epoch seconds as a Double, so 2500 ms becomes 2.5.
        val event = mapOf<String, Any>(
            "uid" to uid,
            "event_type" to eventType.value,
            "event_category" to getCategory(eventType).value,
            "event_data" to (eventData ?: emptyMap<String, Any>()),
            "device_info" to getDeviceInfo(),
            "timestamp" to System.currentTimeMillis() / 1000.0,
        )

        // Immediate events skip the queue; if their own upload throws, they are appended to the
        // queue instead.
        if (immediate) {
            uploadEvent(event)
            return
        }

        synchronized(eventQueue) {
            eventQueue.add(event)
            // Reaching 50 starts the drain while this lock is still held; JVM monitors are
            // reentrant, so the nested synchronized in uploadQueuedEvents gets the lock again.
            if (eventQueue.size >= MAX_QUEUE_SIZE) {
                uploadQueuedEvents()
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
        // Turning tracking off discards queued events and stops the timer. Turning it on restarts
        // the timer, which does nothing if a job already exists.
        if (!enabled) {
            synchronized(eventQueue) { eventQueue.clear() }
            stopAutoUpload()
        } else {
            startAutoUpload()
        }
    }

    /** 手动上传队列中的事件 */
    fun flush() {
        uploadQueuedEvents()
    }

    override fun onAppForeground() {
        startAutoUpload()
    }

    /**
     * The drain runs before the timer is cancelled. Its upload is launched on the tracker's own
     * scope, not as a child of uploadJob, so cancelling uploadJob does not stop it.
     */
    override fun onAppBackground() {
        uploadQueuedEvents()
        stopAutoUpload()
    }

    private fun isEnabled(): Boolean = prefs?.getBoolean(KEY_ENABLED, true) ?: true

    /**
     * The category comes from the prefix of the type's value; a value matching none of the four
     * prefixes, such as "page.view", counts as Browse.
     */
    private fun getCategory(eventType: BehaviorEventType): BehaviorEventCategory =
        when {
            eventType.value.startsWith("user.") -> BehaviorEventCategory.User
            eventType.value.startsWith("social.") -> BehaviorEventCategory.Social
            eventType.value.startsWith("purchase.") -> BehaviorEventCategory.Purchase
            eventType.value.startsWith("feature.") -> BehaviorEventCategory.Feature
            else -> BehaviorEventCategory.Browse
        }

    /**
     * appVersion falls back to "unknown" when init has not stored a context, when the lookup
     * throws, or when versionName is null; network is always the literal "Unknown".
     */
    private fun getDeviceInfo(): Map<String, Any> {
        val context = appContext
        val appVersion = context?.let {
            try {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: "unknown"
            } catch (_: Throwable) {
                "unknown"
            }
        } ?: "unknown"

        return mapOf(
            "os" to "Android",
            "os_version" to (Build.VERSION.RELEASE ?: "unknown"),
            "device_model" to (Build.MODEL ?: "unknown"),
            "app_version" to appVersion,
            "network" to "Unknown",
        )
    }

    private fun startAutoUpload() {
        // Prevents a second loop; stopAutoUpload nulls the field so a later start can launch
        // again. The first drain comes one full interval after the start, not right away.
        if (uploadJob != null) return
        uploadJob = scope.launch {
            while (isActive) {
                delay(UPLOAD_INTERVAL_MS)
                uploadQueuedEvents()
            }
        }
    }

    private fun stopAutoUpload() {
        uploadJob?.cancel()
        uploadJob = null
    }

    private fun uploadQueuedEvents() {
        val eventsToUpload: List<Map<String, Any>>
        synchronized(eventQueue) {
            // Returning inside synchronized releases the lock, so an empty queue sends nothing.
            if (eventQueue.isEmpty()) return
            // The snapshot and clear happen under the lock, so events tracked during the network
            // call go into the emptied queue.
            eventsToUpload = eventQueue.toList()
            eventQueue.clear()
        }

        scope.launch {
            try {
                BehaviorAPIManager.trackBatchEvents(eventsToUpload)
            } catch (e: Throwable) {
                Log.e(TAG, "批量上传失败: ${e.message}", e)
                synchronized(eventQueue) {
                    // A failed batch of fewer than 100 events is put back at the front, ahead of
                    // anything queued since, which keeps the order; larger batches are dropped.
                    // Example: 50 fail while 3 new events arrive, and the queue then holds 53 with
                    // the failed 50 first.
                    if (eventsToUpload.size < 100) {
                        eventQueue.addAll(0, eventsToUpload)
                    }
                }
            }
        }
    }

    private fun uploadEvent(event: Map<String, Any>) {
        scope.launch {
            try {
                BehaviorAPIManager.trackEvent(event)
            } catch (e: Throwable) {
                Log.e(TAG, "上传事件失败: ${e.message}", e)
                synchronized(eventQueue) { eventQueue.add(event) }
            }
        }
    }
}
