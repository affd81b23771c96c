/*
 * Loads the message contacts. Any thrown failure, including cancellation, becomes a null result
 * instead of propagating.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.ApiResponse

internal suspend fun fetchMessageContacts(
    apiService: ApiService
): ApiResponse<List<MessageContact>>? = runCatching {
    apiService.getMessageContacts()
}.getOrNull()
