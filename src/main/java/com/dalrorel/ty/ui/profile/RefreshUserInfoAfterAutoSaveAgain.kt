/*
 * File-private alias that calls refreshUserInfo with the same API service.
 */
package com.dalrorel.ty.ui.profile

private suspend fun refreshUserInfoAfterAutoSaveAgain(apiService: com.dalrorel.ty.data.api.ApiService) = refreshUserInfo(apiService)
