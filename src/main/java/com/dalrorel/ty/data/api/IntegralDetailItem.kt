package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 积分明细项
 */
data class IntegralDetailItem(
    @SerializedName("bid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val bid: Long? = null,

    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long? = null,

    @SerializedName("btype")
    @JsonAdapter(FlexibleIntAdapter::class)
    val btype: Int? = null,

    @SerializedName("bsrc")
    @JsonAdapter(FlexibleIntAdapter::class)
    val bsrc: Int? = null,

    @SerializedName("usrc")
    @JsonAdapter(FlexibleIntAdapter::class)
    val usrc: Int? = null,

    @SerializedName("tid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val tid: Long? = null,

    @SerializedName("amount")
    @JsonAdapter(FlexibleStringAdapter::class)
    val amount: String? = null,

    @SerializedName("balance")
    @JsonAdapter(FlexibleIntAdapter::class)
    val balance: Int? = null,

    @SerializedName("remark")
    val remark: String? = null,

    @SerializedName("atime")
    @JsonAdapter(FlexibleStringAdapter::class)
    val atime: String? = null,

    @SerializedName("mtime")
    @JsonAdapter(FlexibleStringAdapter::class)
    val mtime: String? = null,

    @SerializedName("desc")
    val desc: String? = null,

    @SerializedName("topic")
    @JsonAdapter(FlexibleLongAdapter::class)
    val topic: Long? = null,

    @SerializedName("atype")
    @JsonAdapter(FlexibleIntAdapter::class)
    val atype: Int? = null,

    @SerializedName("cnt")
    @JsonAdapter(FlexibleIntAdapter::class)
    val cnt: Int? = null,

    @SerializedName("rid")
    @JsonAdapter(FlexibleStringAdapter::class)
    val rid: String? = null,

    @SerializedName("maxIntegral")
    @JsonAdapter(FlexibleIntAdapter::class)
    val maxIntegral: Int? = null,

    @SerializedName("isPending")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val isPending: Boolean? = null,
)
