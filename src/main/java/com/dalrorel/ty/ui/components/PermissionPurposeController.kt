/*
 * Holds one pending permission-explanation request: request stores the spec and its approval
 * callback, dismiss clears both, and approve clears both before running the stored callback.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PermissionPurposeController {
    var currentSpec by mutableStateOf<PermissionPurposeSpec?>(null)
        private set

    private var pendingApproveAction: (() -> Unit)? = null

    fun request(
        spec: PermissionPurposeSpec,
        onApprove: () -> Unit
    ) {
        currentSpec = spec
        pendingApproveAction = onApprove
    }

    fun dismiss() {
        currentSpec = null
        pendingApproveAction = null
    }

    fun approve() {
        // Clearing state before invoking means any new request made inside the callback is kept.
        val action = pendingApproveAction
        currentSpec = null
        pendingApproveAction = null
        action?.invoke()
    }
}
