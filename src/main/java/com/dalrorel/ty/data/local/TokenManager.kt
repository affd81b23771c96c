package com.dalrorel.ty.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录 token 与用户 id 的本地存储（同步 SharedPreferences），供 ApiInterceptor 附加请求头。
 * token 与 UserSession 存在同一文件同一键下，两者读到的始终是同一个 token。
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

    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).commit()
    }

    private companion object {
        const val PREF_NAME = "user_session"
        const val KEY_TOKEN = "auth_token"
        const val KEY_USER_ID = "token_user_id"
    }
}
