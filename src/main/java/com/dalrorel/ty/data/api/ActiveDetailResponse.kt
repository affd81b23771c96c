/*
 * Maps a JSON reply onto Kotlin fields through Gson: the nested active object, a pay flag, a
 * price, a balance and two quantities, plus an optional join record, with the scalar fields
 * decoded by the adapters named in their JsonAdapter annotations.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Only active lacks a default. A missing needPay reads as false and every other absent field as
 * null. Join has no custom adapter, so it is parsed as an ordinary nested object.
 */
data class ActiveDetailResponse(
    @SerializedName("active")
    val active: ActiveDetailData,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("needPay")
    val needPay: Boolean = false,
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("bprice")
    val bprice: Double? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("balance")
    val balance: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("my_join_qty")
    val myJoinQty: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("my_pending_qty")
    val myPendingQty: Int? = null,
    @SerializedName("join")
    val join: ActiveJoinRecord? = null,
)
