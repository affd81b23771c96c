package com.dalrorel.ty.data

import java.util.concurrent.TimeUnit

// 账号信息数据类
data class AccountInfo(
    val id: Long,
    val token: String,
    val username: String,
    val avatar: String? = null,
    val tyid: String? = null,
    val mobile: String? = null,
    val timestamp: Long
) {
    // 判断是否需要刷新token(登录超过23天)
    val needRefresh: Boolean
        get() {
            // toDays rounds down, so 23 days and 23 hours still count as 23 and need no refresh;
            // refreshing starts on day 24.
            val daysDiff = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - timestamp)
            return daysDiff > 23
        }

    // 判断是否已过期(登录超过30天)
    fun isExpired(): Boolean {
        val daysDiff = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - timestamp)
        // Expiry starts only after 31 whole days; a timestamp in the future gives a negative
        // count and never expires.
        return daysDiff > 30
    }
}
