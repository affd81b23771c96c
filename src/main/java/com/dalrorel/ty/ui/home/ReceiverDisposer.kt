/*
 * Cleanup handle for a disposable effect that unregisters the given receiver through the
 * post-publish manager, using its context, when the effect is disposed.
 */
package com.dalrorel.ty.ui.home

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.utils.PostPublishManager

private class ReceiverDisposer(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        PostPublishManager.unregisterListener(context, receiver)
    }
}
