/*
 * Fetches the message contact list, catching any exception from the request and returning null in
 * its place.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.ApiResponse

internal class ActivityMessagePickerSheetResult(
    private val apiService: ApiService
) {
    suspend operator fun invoke(): ApiResponse<List<MessageContact>>? {
        return runCatching { apiService.getMessageContacts() }.getOrNull()
    }
}
