/*
 * Holds the reward settings Gson reads from the invite info response's rewardConfig object;
 * numeric fields go through FlexibleIntAdapter, while dates stay raw strings.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Since every parameter has a default, Kotlin emits a no-arg constructor that Gson uses, so absent
 * keys stay null.
 */
data class InviteRewardConfig(
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("requiredCount")
    val requiredCount: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("productId")
    val productId: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subtitle")
    val subtitle: String? = null,
    @SerializedName("imageUrl")
    val imageUrl: String? = null,
    @SerializedName("startDate")
    val startDate: String? = null,
    @SerializedName("endDate")
    val endDate: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("couponTemplateId")
    val couponTemplateId: Int? = null
)
