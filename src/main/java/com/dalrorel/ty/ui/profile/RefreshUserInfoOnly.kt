/*
 * Suspend wrapper that only calls refreshUserInfo to reload user info.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.ApiService

internal suspend fun refreshUserInfoOnly(
    apiService: ApiService
) {
    refreshUserInfo(apiService)
}
