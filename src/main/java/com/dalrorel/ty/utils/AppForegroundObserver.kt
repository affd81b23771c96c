/*
 * Tracks whether any activity is started by counting start and stop callbacks. It tells listeners
 * when that count rises from zero or falls back to zero. register must be called once with the
 * Application before isInForeground means anything. Listeners are kept in insertion order without
 * duplicates.
 */
package com.dalrorel.ty.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

object AppForegroundObserver : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onAppForeground()
        fun onAppBackground()
    }

    /**
     * This counts started activities. Going from A to B, B starts before A stops, so the count
     * goes 1, 2, 1 and no background event fires.
     */
    private var startedCount = 0
    /**
     * This prevents the callbacks from being registered twice, which would count each start and
     * stop twice.
     */
    private var registered = false
    private val listeners = linkedSetOf<Listener>()

    val isInForeground: Boolean
        get() = startedCount > 0

    fun register(application: Application) {
        if (registered) return
        application.registerActivityLifecycleCallbacks(this)
        registered = true
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    override fun onActivityStarted(activity: Activity) {
        val wasBackground = startedCount == 0
        startedCount += 1
        if (wasBackground) {
            listeners.forEach { it.onAppForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The count is clamped at zero so that a stop without a matching start cannot make it
        // negative.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount == 0) {
            listeners.forEach { it.onAppBackground() }
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
