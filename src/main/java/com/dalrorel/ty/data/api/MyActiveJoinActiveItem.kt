package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 活动列表元素内嵌的 active */
data class MyActiveJoinActiveItem(
    @SerializedName("aid") @JsonAdapter(FlexibleLongAdapter::class) val aid: Long = 0L,
    @SerializedName("title") @JsonAdapter(FlexibleStringAdapter::class) val title: String = "",
    @SerializedName("imgsrc") @JsonAdapter(FlexibleStringAdapter::class) val imgsrc: String? = null,
    @SerializedName("location") @JsonAdapter(FlexibleStringAdapter::class) val location: String? = null,
    // 活动时间：统一按字符串读取
    @SerializedName("acvtime") @JsonAdapter(FlexibleStringAdapter::class) val acvtime: String? = null,
    // 活动价格：统一转 double
    @SerializedName("acvprice") @JsonAdapter(FlexibleDoubleAdapter::class) val acvprice: Double = 0.0,
)
