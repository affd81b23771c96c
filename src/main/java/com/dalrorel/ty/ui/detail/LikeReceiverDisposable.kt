/*
 * Unregisters a like-status broadcast receiver through LikeStatusManager when the Compose effect
 * that returns this object is disposed.
 */
package com.dalrorel.ty.ui.detail

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.dalrorel.ty.utils.LikeStatusManager

/**
 * DisposableEffectResult for unregistering the like status broadcast receiver.
 */
class LikeReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, using the same
     * context and receiver given at construction.
     */
    override fun dispose() = LikeStatusManager.unregisterListener(context, receiver)
}
