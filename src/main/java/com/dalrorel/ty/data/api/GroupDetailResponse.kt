/*
 * Models the group detail payload that Gson fills from the JSON keys named in each
 * @SerializedName, with id, owner_id, member_count, quit_time and quit_reason read through the
 * Flexible adapters. The var fields, such as title, mute, pin and the join-limit settings, can be
 * edited in place after parsing. The computed getters derive quit state, a quit message and a
 * join-limit configuration from those fields on every read.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class GroupDetailResponse(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long,
    
    @SerializedName("title")
    var title: String,
    
    @SerializedName("description")
    var description: String? = null,
    
    @SerializedName("announcement")
    var announcement: String? = null,
    
    @SerializedName("avatar")
    var avatar: String? = null,
    
    @SerializedName("owner_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val ownerId: Long,
    
    @SerializedName("member_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val memberCount: Int,
    
    @SerializedName("create_time")
    val createTime: String,
    
    @SerializedName("is_owner")
    val isOwner: Boolean,

    @SerializedName("is_admin")
    val isAdmin: Boolean,

    @SerializedName("is_mute")
    var isMute: Boolean,

    @SerializedName("is_pin")
    var isPin: Boolean,

    @SerializedName("my_nickname")
    var myNickname: String? = null,

    @SerializedName("quit_time")
    @JsonAdapter(FlexibleLongAdapter::class)
    val quitTime: Long = 0,

    /** 0=手动退出 1=被群主踢出 2=群解散 */
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("quit_reason")
    val quitReason: Int? = null,

    @SerializedName("require_approval")
    var requireApproval: Boolean,

    @SerializedName("join_limit_type")
    var joinLimitType: String? = null,

    @SerializedName("join_limit_models")
    var joinLimitModels: String? = null,

    @SerializedName("limit_car")
    var limitCar: String? = null,

    @SerializedName("join_limit_display_label")
    var joinLimitDisplayLabel: String? = null,

    @SerializedName("join_limit_display_name")
    var joinLimitDisplayName: String? = null,

    @SerializedName("join_limit_display_text")
    var joinLimitDisplayText: String? = null,

    @SerializedName("related_activity")
    val relatedActivity: GroupRelatedActivitySummary? = null
) {
    // True only when quit_time is present and positive. The default 0 means the user is still a
    // member, so quitTime 0 gives false.
    val hasQuit: Boolean get() = quitTime > 0

    // Maps the codes documented on quitReason to a message. Null or any other code, such as 3,
    // yields an empty string, so check hasQuit or emptiness before showing it.
    val quitReasonText: String
        get() = when (quitReason) {
            1 -> "你已被群主踢出群聊"
            2 -> "群聊已被解散"
            0 -> "你已退出该群聊"
            else -> ""
        }

    // Built anew on each read from the current joinLimitType, joinLimitModels and limitCar, so
    // later edits to those fields show up without re-parsing.
    val joinLimitConfiguration: ActivityParticipantLimitConfiguration
        get() = ActivityParticipantLimitConfiguration(
            joinLimitType,
            joinLimitModels,
            limitCar
        )
}
