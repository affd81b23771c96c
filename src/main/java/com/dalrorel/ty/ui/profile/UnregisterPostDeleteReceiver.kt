/*
 * Disposal result for a Compose DisposableEffect that, on dispose, removes the given post-delete
 * broadcast receiver through PostDeleteManager with the stored context.
 */
package com.dalrorel.ty.ui.profile

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.utils.PostDeleteManager

class UnregisterPostDeleteReceiver(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        PostDeleteManager.unregisterListener(context, receiver)
    }
}
