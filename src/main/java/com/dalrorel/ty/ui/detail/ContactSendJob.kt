package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.MessageContact

// Runs the send for one contact off the row's launched coroutine.
internal class ContactSendJob(
    private val payload: CommerceSharePayload,
    private val contact: MessageContact,
    private val onDismiss: () -> Unit,
    private val sendingUserId: MutableState<Long?>
) {
    suspend fun send() {
        val sent = sendCommerceMessage(payload, contact)
        // Clears the in-flight marker whether or not the send succeeded, so the user can retry
        // after a failure.
        sendingUserId.value = null
        if (sent) onDismiss()
    }
}
