/*
 * Holds the user profile and token returned by a third-party login.
 */
package com.dalrorel.ty.data.api

data class ThirdPartyUserInfo(
    val uid: Long,
    val uname: String,
    val rname: String? = null,
    val tyid: String? = null,
    val istla: Int = 0,
    val is_company: Int = 0,
    val mobile: String? = null,
    val avatar: String? = null,
    val sex: Int = 0,
    val intro: String? = null,
    val register: Int = 0,
    val token: String,
    val mapAvatar: String? = null,
)
