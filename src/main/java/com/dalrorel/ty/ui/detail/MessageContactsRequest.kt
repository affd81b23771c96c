/*
 * Fetches message contacts through apiService and turns any thrown exception into a null result
 * instead of propagating it.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.ApiResponse

private class MessageContactsRequest(private val apiService: ApiService) {
    suspend fun load(): ApiResponse<List<MessageContact>>? = apiService.runCatching { getMessageContacts() }.getOrNull()
}
