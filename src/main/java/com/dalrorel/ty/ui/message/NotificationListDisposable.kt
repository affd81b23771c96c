/*
 * Returned from a Compose disposable effect, it logs the action and then marks notifications read
 * through the view model.
 */
package com.dalrorel.ty.ui.message

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.viewmodel.NotificationListViewModel

class NotificationListDisposable(
    private val logTag: String,
    private val action: Int,
    private val viewModel: NotificationListViewModel,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts on changed keys.
     */
    override fun dispose() {
        Log.d(logTag, "dispose action=$action")
        viewModel.markRead()
    }
}
