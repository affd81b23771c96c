/*
 * Wraps refreshUserInfo so a save can take it as its refresh step.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.ApiService

internal class ProfileEditSexChangedRefresh(private val apiService: ApiService) {
suspend operator fun invoke() {
    refreshUserInfo(apiService)
}
}
