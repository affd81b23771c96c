/*
 * Holds the result of a third-party login; property names serve directly as JSON keys.
 */
package com.dalrorel.ty.data.api

data class ThirdPartyLoginResponse(
    val needBind: Int = 0,
    val userInfo: ThirdPartyUserInfo? = null,
    val wx_login_code: String? = null,
    val douyin_login_code: String? = null,
)
