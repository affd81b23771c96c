package com.dalrorel.ty.utils

import android.content.Context
import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession

/**
 * Keeps an invite code opened from a link until the user is logged in, then submits it once.
 */
object InviteDeepLinkManager {
    private const val TAG = "InviteDeepLink"
    private const val PREF_NAME = "invite_deep_link"
    private const val KEY_PENDING_CODE = "pending_invite_code"

    fun savePendingInviteCode(code: String) {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return
        prefs().edit().putString(KEY_PENDING_CODE, trimmed).apply()
    }

    suspend fun submitInviteCodeIfNeeded() {
        if (!UserSession.isLoggedIn()) return
        val code = prefs().getString(KEY_PENDING_CODE, null)?.takeIf { it.isNotBlank() } ?: return
        try {
            val response = DalrorelApplication.apiService.inviteFriend(code)
            // Dropped once the server has answered, so a refused code is not sent on every login;
            // a network error keeps it for the next try.
            prefs().edit().remove(KEY_PENDING_CODE).apply()
            Log.d(TAG, "invite code submitted success=${response.isSuccess && response.data?.result == true} message=${response.message}")
        } catch (e: Exception) {
            Log.e(TAG, "invite code submit failed: ${e.message}")
        }
    }

    private fun prefs() =
        DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
