package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** AI 生成历史返回体 */
data class WrapAiHistoryResponse(
    @SerializedName("items")
    val items: List<WrapAiHistoryItem> = emptyList(),
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("remaining_free")
    val remainingFree: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("integral_balance")
    val integralBalance: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("price")
    val price: Int? = null,
    @SerializedName("model")
    val model: String? = null,
)
