/*
 * Holds one order decoded from JSON by Gson. Each key maps to a field through its serialized name,
 * and each scalar field is read through the adapter class named beside it. The nested user object
 * uses Gson's default handling.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * A key missing from the JSON then keeps its default value: a missing qty yields 1 rather than 0,
 * and a missing user stays null.
 */
data class ActiveJoinUseCodeOrder(
    @SerializedName("jid") @JsonAdapter(FlexibleLongAdapter::class) val jid: Long = 0,
    @SerializedName("aid") @JsonAdapter(FlexibleLongAdapter::class) val aid: Long = 0,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("title") @JsonAdapter(FlexibleStringAdapter::class) val title: String = "",
    @SerializedName("imgsrc") @JsonAdapter(FlexibleStringAdapter::class) val imgsrc: String = "",
    @SerializedName("qty") @JsonAdapter(FlexibleIntAdapter::class) val qty: Int = 1,
    @SerializedName("sname") @JsonAdapter(FlexibleStringAdapter::class) val sname: String = "",
    @SerializedName("payamt") @JsonAdapter(FlexibleDoubleAdapter::class) val payamt: Double = 0.0,
    @SerializedName("activity_time_text") @JsonAdapter(FlexibleStringAdapter::class) val activityTimeText: String = "",
    @SerializedName("verify_uid") @JsonAdapter(FlexibleLongAdapter::class) val verifyUid: Long = 0,
    @SerializedName("verify_time") @JsonAdapter(FlexibleIntAdapter::class) val verifyTime: Int = 0,
    @SerializedName("verify_time_text") @JsonAdapter(FlexibleStringAdapter::class) val verifyTimeText: String = "",
    @SerializedName("user") val user: ActiveSimpleUser? = null
)
