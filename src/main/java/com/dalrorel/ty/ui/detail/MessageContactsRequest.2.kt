/*
 * Fetches message contacts from the API service, turning any exception thrown by the call into a
 * null result.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.ApiResponse

internal class MessageContactsRequest(private  val apiService: ApiService) {
     suspend operator fun invoke(): ApiResponse<List<MessageContact>>? = runCatching { apiService.getMessageContacts() }.getOrNull()
}
