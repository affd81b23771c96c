/*
 * Ends a Compose DisposableEffect for the profile screen by unregistering its lifecycle observer
 * and logging the disposal.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScreenDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentUserId: Long
) : DisposableEffectResult {
    override fun dispose() {
        // After removal the observer gets no more lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
        logAvatarCamera("screen_dispose", "userId=$currentUserId")
    }
}
