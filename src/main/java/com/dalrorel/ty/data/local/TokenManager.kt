/*
 * Keeps the login token and user id in a private SharedPreferences file and writes with commit, so
 * a read that follows already sees the change.
 */
package com.dalrorel.ty.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录 token 与用户 id 的本地存储（同步 SharedPreferences），供 ApiInterceptor 附加请求头。
 * Its token has a key of its own: callers write it before UserSession.update and clear it before
 * UserSession.logout, which still read the previous account's token.
 */
class TokenManager(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).commit()
    }

    fun saveUserId(userId: String) {
        prefs.edit().putString(KEY_USER_ID, userId).commit()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * A stored blank token counts as logged out, which matches the interceptor, since it attaches
     * no header for a blank token.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun clear() {
        // Removes only these two keys, so other entries in the same preferences file stay.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).commit()
    }

    private companion object {
        const val PREF_NAME = "user_session"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "token_user_id"
    }
}
