package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.model.ImageInfo
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 编辑帖子信息响应 */
data class PostEditInfoResponse(
    @SerializedName("pid") val pid: Long,
    @SerializedName("content") @JsonAdapter(FlexibleStringAdapter::class) val content: String = "",
    @SerializedName("imgsrc") val imgsrc: String = "",
    @SerializedName("imgpack") @JsonAdapter(ImageItemListAdapter::class) val imgpack: List<ImageInfo> = emptyList(),
    @SerializedName("viosrc") val viosrc: String = "",
    @SerializedName("vioinfo") val vioinfo: JsonElement? = null,
    @SerializedName("isvio") @JsonAdapter(FlexibleIntAdapter::class) val isvio: Int = 0,
    @SerializedName("tool") @JsonAdapter(FlexibleIntAdapter::class) val tool: Int = 0,
    @SerializedName("privacy") @JsonAdapter(FlexibleIntAdapter::class) val privacy: Int = 0,
    @SerializedName("location") val location: String = "",
    @SerializedName("latitude") @JsonAdapter(FlexibleDoubleAdapter::class) val latitude: Double? = null,
    @SerializedName("longitude") @JsonAdapter(FlexibleDoubleAdapter::class) val longitude: Double? = null,
    @SerializedName("music") @JsonAdapter(FlexibleIntAdapter::class) val music: Int = 0,
    @SerializedName("aite") val aite: String = "",
    @SerializedName("prds") val prds: String = "",
    @SerializedName("gbprds") val gbprds: String = "",
    @SerializedName("active_id") @JsonAdapter(FlexibleLongAdapter::class) val activeId: Long = 0L,
    @SerializedName("trip_plan_id") @JsonAdapter(FlexibleLongAdapter::class) val tripPlanId: Long = 0L,
    @SerializedName("relation_type") val relationType: String = "",
    @SerializedName("imgUrl") val imgUrl: String? = null,
    @SerializedName("xiaohongshu_user_id") val xiaohongshuUserId: String? = null,
    @SerializedName("douyin_openid") val douyinOpenid: String? = null
)
