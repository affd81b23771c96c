/*
 * Serves as the cleanup of a DisposableEffect, unregistering the like-status broadcast receiver
 * when the effect leaves composition or its keys change.
 */
package com.dalrorel.ty.ui.detail

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.utils.LikeStatusManager

/**
 * 释放时注销点赞状态广播监听。
 */
internal class LikeStatusReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        LikeStatusManager.unregisterListener(context, receiver)
    }
}
