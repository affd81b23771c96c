package com.dalrorel.ty.ui.publish

/** 关联团购信息 */
data class LinkedGroupBuy(
    val gpid: Int,
    val name: String,
    val price: Double? = null,
    val originalPrice: Double? = null,
    val imageUrl: String? = null,
    val merchantName: String? = null,
    val merchantId: Int? = null
)
