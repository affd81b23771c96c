/*
 * Suspending entry point that refreshes user info through the given API service.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.ApiService

internal suspend fun refreshUser(apiService: ApiService) {
    refreshUserInfo(apiService)
}
