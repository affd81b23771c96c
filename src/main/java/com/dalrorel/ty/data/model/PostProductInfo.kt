package com.dalrorel.ty.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 带单商品简要（用于帖子列表中的商品展示）。
 * 数值字段兼容多种返回类型（数字或字符串）。
 */
data class PostProductInfo(
    @SerializedName("pid")
    @JsonAdapter(FlexibleIntAdapter::class)
    val pid: Int = 0,

    @SerializedName("pname")
    val pname: String = "",

    @SerializedName("imgsrc")
    val imgsrc: String = "",
    @SerializedName("price")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val price: Double = 0.0,

    @SerializedName("content")
    val content: String? = null,

    @SerializedName("plat")
    val plat: String? = null,

    @SerializedName("kl")
    val kl: String? = null
)
