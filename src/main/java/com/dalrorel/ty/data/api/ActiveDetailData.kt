/*
 * Holds one activity's detail as Gson parses it from the API. Each scalar is read through a
 * flexible adapter, and several fields also accept alternate key spellings, so varying payload
 * shapes map onto the same property. Computed getters then derive display values from the raw
 * fields: the owner, the dedicated leader, a group team id, stripped subtitles, participant
 * limits, the trip plan and the normalized modules. None of these getters has a backing field, so
 * each one recomputes on every access.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Every constructor parameter has a default, so Kotlin emits a no-arg constructor that Gson can
 * use. Keys absent from the JSON therefore keep these defaults: aid 0, title empty, acvprice and
 * joinDepositAmount 0.0, joins 0, and all lists empty.
 */
data class ActiveDetailData(
    @SerializedName("aid") @JsonAdapter(FlexibleLongAdapter::class) val aid: Long = 0,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long? = null,
    @SerializedName("leader_id") @JsonAdapter(FlexibleLongAdapter::class) val leaderId: Long? = null,
    @SerializedName("sponsor_id") @JsonAdapter(FlexibleLongAdapter::class) val sponsorId: Long? = null,
    @SerializedName("sponsor_ms") @JsonAdapter(FlexibleStringAdapter::class) val sponsorMs: String? = null,
    @SerializedName("title") @JsonAdapter(FlexibleStringAdapter::class) val title: String = "",
    @SerializedName("imgsrc") @JsonAdapter(FlexibleStringAdapter::class) val imgsrc: String? = null,
    @SerializedName("acvstat") @JsonAdapter(FlexibleIntAdapter::class) val acvstat: Int? = null,
    @SerializedName("acvstatTxt") @JsonAdapter(FlexibleStringAdapter::class) val acvstatTxt: String? = null,
    @SerializedName("subtxt") @JsonAdapter(FlexibleStringAdapter::class) val subtxt: String? = null,
    @SerializedName("subtxt1") @JsonAdapter(FlexibleStringAdapter::class) val subtxt1: String? = null,
    @SerializedName("subtxt2") @JsonAdapter(FlexibleStringAdapter::class) val subtxt2: String? = null,
    @SerializedName("imgpack")
    @JsonAdapter(ActiveMediaListAdapter::class)
    val imgpack: List<ActiveMediaItem> = emptyList(),
    @SerializedName("content")
    @JsonAdapter(ActiveMediaListAdapter::class)
    val content: List<ActiveMediaItem> = emptyList(),
    @SerializedName("acvprice") @JsonAdapter(FlexibleDoubleAdapter::class) val acvprice: Double = 0.0,
    @SerializedName("acvprice_max") @JsonAdapter(FlexibleDoubleAdapter::class) val acvpriceMax: Double? = null,
    @SerializedName(value = "join_deposit_amount", alternate = ["joinDepositAmount"])
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val joinDepositAmount: Double = 0.0,
    @SerializedName("location") @JsonAdapter(FlexibleStringAdapter::class) val location: String? = null,
    @SerializedName(value = "location_name", alternate = ["locationName", "poi_name", "poiName"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val locationName: String? = null,
    @SerializedName(
        value = "location_address",
        alternate = [
            "locationAddress",
            "detail_address",
            "detailAddress",
            "location_detail",
            "locationDetail",
            "formatted_address",
            "formattedAddress",
            "address",
            "addr",
        ],
    )
    @JsonAdapter(FlexibleStringAdapter::class)
    val locationAddress: String? = null,
    @SerializedName("latitude") @JsonAdapter(FlexibleDoubleAdapter::class) val latitude: Double? = null,
    @SerializedName("longitude") @JsonAdapter(FlexibleDoubleAdapter::class) val longitude: Double? = null,
    @SerializedName("limit_car") @JsonAdapter(FlexibleStringAdapter::class) val limitCar: String? = null,
    @SerializedName(value = "join_limit_type", alternate = ["joinLimitType"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val joinLimitType: String? = null,
    @SerializedName(value = "join_limit_models", alternate = ["joinLimitModels"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val joinLimitModels: String? = null,
    @SerializedName("limit_num") @JsonAdapter(FlexibleIntAdapter::class) val limitNum: Int? = null,
    @SerializedName("limit_num_p") @JsonAdapter(FlexibleIntAdapter::class) val limitNumP: Int? = null,
    @SerializedName("stime") @JsonAdapter(FlexibleIntAdapter::class) val stime: Int? = null,
    @SerializedName("etime") @JsonAdapter(FlexibleIntAdapter::class) val etime: Int? = null,
    @SerializedName("sptime") @JsonAdapter(FlexibleStringAdapter::class) val sptime: String? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleIntAdapter::class) val atime: Int? = null,
    @SerializedName("joins") @JsonAdapter(FlexibleIntAdapter::class) val joins: Int = 0,
    @SerializedName("acvtime") @JsonAdapter(FlexibleStringAdapter::class) val acvtime: String? = null,
    @SerializedName(value = "joinData", alternate = ["join_data"])
    val joinData: List<ActiveJoinUser> = emptyList(),
    @SerializedName("specs") val specs: List<ActiveSpecItem> = emptyList(),
    @SerializedName("user") val user: ActiveSimpleUser? = null,
    @SerializedName("leader") val leader: ActiveSimpleUser? = null,
    @SerializedName("sponsor") val sponsor: ActiveSimpleUser? = null,
    @SerializedName(value = "trip_plan_json", alternate = ["tripPlanJson", "trip_plan"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val tripPlanJson: String? = null,
    @SerializedName("detail_modules")
    val detailModules: List<ActiveDetailModule> = emptyList(),
) {
    // The trip plan is parsed from tripPlanJson on every read, so a caller that reads it
    // repeatedly should hold the result rather than re-reading the property. What a null or
    // malformed string yields is up to ActivityTripPlanParser.
    val tripPlanPayload: ActivityTripPlanPayload?
        get() = ActivityTripPlanParser.parse(tripPlanJson)

    /**
     * 统一收口 owner 展示字段：优先取正数 uid，其次取 user.uid。
     */
    val ownerUid: Long?
        get() = uid?.takeIf { it > 0 } ?: user?.uid?.takeIf { it > 0 }

    // This returns user as is, even when ownerUid came from the top-level uid and differs from
    // user.uid.
    val ownerUser: ActiveSimpleUser?
        get() = user

    /**
     * 存在独立领队：leaderId 为正数且不同于 owner。
     */
    val hasDedicatedLeader: Boolean
        get() = (leaderId ?: 0L) > 0L && leaderId != (ownerUid ?: 0L)

    // The leader is returned only when hasDedicatedLeader holds. For example, with uid 5 and
    // leaderId 5 this is null, while with leaderId 7 it is leader. When both uid and user.uid are
    // missing or non-positive, ownerUid is null and the comparison uses 0, so any positive
    // leaderId counts as dedicated.
    val dedicatedLeader: ActiveSimpleUser?
        get() = leader.takeIf { hasDedicatedLeader }

    // All three subtitle fields are passed raw, nulls included, in the order subtxt2, subtxt1,
    // subtxt. Which one wins is decided by extractTeamId. The display getters below read the same
    // fields with the marker stripped, so the raw fields keep it for this lookup.
    val activityGroupTeamId: Int?
        get() = ActivityGroupChatMetadata.extractTeamId(
            listOf(subtxt2, subtxt1, subtxt),
        )

    // Applies the same marker stripping as displaySubtxt2, here to subtxt.
    val displaySubtxt: String?
        get() = ActivityGroupChatMetadata.strip(subtxt)

    // Applies the same stripping to subtxt1.
    val displaySubtxt1: String?
        get() = ActivityGroupChatMetadata.strip(subtxt1)

    /**
     * 去掉组队标记后的 subtxt2 展示文案。
     */
    val displaySubtxt2: String?
        get() = ActivityGroupChatMetadata.strip(subtxt2)

    // A new configuration is built on each access, with arguments in the order type, models, then
    // the limit_car string. participantLimitText and participantLimitDisplayName each build their
    // own instance.
    val participantLimitConfiguration: ActivityParticipantLimitConfiguration
        get() = ActivityParticipantLimitConfiguration(
            joinLimitType,
            joinLimitModels,
            limitCar,
        )

    // The full limit text comes from a fresh configuration. The shorter label is
    // participantLimitDisplayName.
    val participantLimitText: String?
        get() = participantLimitConfiguration.displayText

    /**
     * 参与限制的简短展示名称。
     */
    val participantLimitDisplayName: String?
        get() = participantLimitConfiguration.displayName

    // The normalized list is recomputed from detailModules on every read. The raw detailModules
    // property stays exactly as received from the payload.
    val resolvedDetailModules: List<ActiveDetailModule>
        get() = ActiveDetailModule.normalized(detailModules)
}
