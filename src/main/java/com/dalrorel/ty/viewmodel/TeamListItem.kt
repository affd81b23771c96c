/*
 * Holds one team row for a list and derives its expiry from mtime, read as Unix seconds against
 * the current clock.
 */
package com.dalrorel.ty.viewmodel

data class TeamListItem(
    val id: Int,
    val title: String,
    val description: String,
    val uname: String,
    val avatar: String,
    val memberCount: Int,
    val atime: Int,
    val mtime: Int,
    val status: String,
    val istla: Int?,
    val isCompany: Int?,
    val uid: Int
) {
    fun isExpired(): Boolean {
        // Only an "active" team whose mtime has passed counts as expired.
        return mtime < (System.currentTimeMillis() / 1000) && status == "active"
    }

    fun getExpiresInText(): String {
        val now = System.currentTimeMillis() / 1000
        val remaining = mtime - now.toInt()
        return when {
            remaining <= 0 -> "已过期"
            // Integer division truncates, so 3599 seconds shows 59 minutes, while 7200 reaches the
            // hours branch as 2.
            remaining < 3600 -> "${remaining / 60}分钟后过期"
            remaining < 86400 -> "${remaining / 3600}小时后过期"
            else -> "${remaining / 86400}天后过期"
        }
    }
}
