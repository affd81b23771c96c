/*
 * Sends the draft to a contact and clears sendingToUserId once the send returns. It calls
 * onDismiss only if the send reported success.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.api.TripPlanShareDraft

internal suspend fun sendTripMessageAndDismiss(
    shareDraft: TripPlanShareDraft,
    contact: MessageContact,
    onDismiss: () -> Unit,
    sendingToUserId: MutableState<Long?>
) {
    val sent = sendTripMessage(shareDraft, contact)
    sendingToUserId.value = null
    if (sent) {
        onDismiss()
    }
}
