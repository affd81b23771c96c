/*
 * Sends an activity to one contact, clears the sending marker, and calls onSent only when the send
 * reports success.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.MessageContact

internal class ActivityMessagePickerSheetSend(
    private val activity: ActiveDetailData,
    private val contact: MessageContact,
    private val onSent: () -> Unit,
    private val sendingUserId: MutableState<Long?>
) {
    suspend operator fun invoke() {
        val sent = sendActivityMessage(activity, contact)
        // Cleared before checking the result, so a send that returns false still resets the
        // marker.
        sendingUserId.value = null
        if (sent) onSent()
    }
}
