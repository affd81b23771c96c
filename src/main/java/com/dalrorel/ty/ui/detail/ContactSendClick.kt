package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.MessageContact

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the per-row click closure: guard against double-taps, mark this row as in-flight, then send.
private class ContactSendClick(
    private val contact: MessageContact,
    private val scope: CoroutineScope,
    private val sendingUserId: MutableState<Long?>,
    private val payload: CommerceSharePayload,
    private val onDismiss: () -> Unit
) : () -> Unit {
    fun click() {
        // Only one send may run at a time; taps on any row are ignored while a send is in flight.
        if (sendingUserId.value != null) return
        // Set before launching so a second tap in the same frame is already blocked.
        sendingUserId.value = contact.id
        scope.launch { ContactSendJob(payload, contact, onDismiss, sendingUserId).send() }
    }

    override fun invoke() { click() }
}
