package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

// 活动发布的返回结果
data class ActivePublishResponse(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long = 0
)
