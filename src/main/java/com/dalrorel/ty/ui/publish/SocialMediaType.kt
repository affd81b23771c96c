/*
 * Lists two social media platforms, each with a Chinese display name.
 */
package com.dalrorel.ty.ui.publish

enum class SocialMediaType(val displayName: String) {
    XIAOHONGSHU("小红书"),
    DOUYIN("抖音"),
}
