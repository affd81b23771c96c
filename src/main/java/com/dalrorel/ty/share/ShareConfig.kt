/*
 * Holds the fixed WeChat, mini-program and Douyin identifiers, plus the invite page base and
 * invite image URLs used for sharing.
 */
package com.dalrorel.ty.share

object ShareConfig {
    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    const val MINIPROGRAM_ID = "YOUR_MINIPROGRAM_ID"
    const val DOUYIN_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY"
    const val INVITE_BASE_URL = "https://www.share-site.example/invite/"
    const val INVITE_IMAGE_URL = "https://img.share-site.example/bgimg/invite.png"
}
