package com.dalrorel.ty.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

// ==================== 公开主页贴子（无需登录） ====================

/**
 * 拼团商品简要（用于帖子列表中的拼团展示）。
 */
data class PostGroupBuyProductInfo(
    @SerializedName("gpid")
    @JsonAdapter(FlexibleIntAdapter::class)
    val gpid: Int = 0,

    @SerializedName("gname")
    val gname: String = "",

    @SerializedName("imgsrc")
    val imgsrc: String = "",

    @SerializedName("group_price")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val groupPrice: Double = 0.0,

    @SerializedName("original_price")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val originalPrice: Double = 0.0,

    @SerializedName("mname")
    val mname: String? = null,

    @SerializedName("mid")
    @JsonAdapter(FlexibleIntAdapter::class)
    val mid: Int = 0
)
