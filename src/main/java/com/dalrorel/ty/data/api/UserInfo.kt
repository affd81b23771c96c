/*
 * Holds one user's profile as decoded from JSON by Gson, with each property bound to its wire key
 * through @SerializedName, so a Kotlin property can be renamed freely but the string in the
 * annotation must match the server field exactly. Most fields are nullable because any of them may
 * be absent from a response. Five fields use @JsonAdapter, which makes Gson hand that one value to
 * the named adapter instead of its built-in handling: city, birthday, hasAIAvatar, aiAvatarId,
 * isDouyin and isWxapp. Third-party account data and created teams sit flat on the same object
 * rather than in nested types.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Only uid and username have no default, so callers building this in code must pass both. Yes/no
 * flags are split across two forms: isAdmin, isService, showDouyinTag, showLiveTag, isLive, istla
 * and isCompany stay raw Int values, while hasAIAvatar, isDouyin and isWxapp become Boolean
 * through their adapter, so changing one kind to the other also changes how callers must test it.
 */
data class UserInfo(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val username: String,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("tyid") val tyid: String? = null,
    @SerializedName("intro") val intro: String? = null,
    @SerializedName("city") 
    @JsonAdapter(CityDeserializer::class)
    val city: String? = null,
    @SerializedName("sex") val sex: String? = null,
    @SerializedName("birthday") 
    @JsonAdapter(FlexibleStringAdapter::class)
    val birthday: String? = null,
    @SerializedName("likes") val likes: Int? = 0,
    @SerializedName("fans") val fans: Int? = 0,
    @SerializedName("follows") val follows: Int? = 0,
    @SerializedName("posts") val posts: Int? = 0,
    @SerializedName("istla") val istla: Int? = null,
    @SerializedName("is_company") val isCompany: Int? = null,
    @SerializedName("models") val models: List<String>? = null,
    @SerializedName("has_ai_avatar") 
    @JsonAdapter(com.dalrorel.ty.data.FlexibleBooleanAdapter::class)
    val hasAIAvatar: Boolean? = null,
    @SerializedName("ai_avatar_id") 
    @JsonAdapter(FlexibleLongAdapter::class)
    val aiAvatarId: Long? = null,
    @SerializedName("ai_name") val aiName: String? = null,
    @SerializedName("ai_type") val aiType: String? = null,
    @SerializedName("ai_welcome_message") val aiWelcomeMessage: String? = null,
    @SerializedName("height") val height: String? = null, // 身高，可选
    @SerializedName("zodiac") val zodiac: String? = null, // 星座，可选
    @SerializedName("profession") val profession: String? = null, // 职业，可选
    @SerializedName("tags") val tags: String? = null, // 标签，可选
    @SerializedName("carnumber") val carnumber: String? = null, // 车牌号等，可选
    // 第三方账号字段 (扁平化在 UserInfo 中)
    @SerializedName("xiaohongshu_user_id") val xiaohongshuUserId: String? = null, // 小红书用户ID
    @SerializedName("xiaohongshu_url") val xiaohongshuUrl: String? = null, // 小红书链接
    @SerializedName("douyin_openid") val douyinOpenid: String? = null, // 抖音 OpenID
    @SerializedName("douyin_user_id") val douyinUserId: String? = null, // 抖音用户ID
    @SerializedName("douyin_url") val douyinUrl: String? = null, // 抖音链接
    @SerializedName("isDouyin") @JsonAdapter(FlexibleBooleanAdapter::class) val isDouyin: Boolean? = null, // 是否抖音
    @SerializedName("isWxapp") @JsonAdapter(FlexibleBooleanAdapter::class) val isWxapp: Boolean? = null, // 是否小程序
    @SerializedName("isAdmin") val isAdmin: Int? = null, // 是否管理员
    @SerializedName("isService") val isService: Int? = null, // 是否为客服
    @SerializedName("show_douyin_tag") val showDouyinTag: Int? = null, // 是否显示抖音标签
    @SerializedName("show_live_tag") val showLiveTag: Int? = null, // 是否显示直播标签
    @SerializedName("is_live") val isLive: Int? = null, // 是否在直播
    @SerializedName("live_schema") val liveSchema: String? = null, // 直播 Schema
    @SerializedName("created_teams") val createdTeams: List<CreatedTeam>? = null,
    @SerializedName("balance") val balance: Int? = 0 // 余豆余额
)
