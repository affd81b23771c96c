package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** AI 生成结果 */
data class WrapAiGenerateResult(
    @SerializedName("image_url")
    val imageUrl: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("remaining_free")
    val remainingFree: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("integral_balance")
    val integralBalance: Int? = null,
    /** 本次积分消耗 */
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("cost")
    val cost: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("price")
    val price: Int? = null,
    @SerializedName("model")
    val model: String? = null,
)
