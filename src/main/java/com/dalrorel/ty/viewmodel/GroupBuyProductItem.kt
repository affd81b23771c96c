package com.dalrorel.ty.viewmodel

import java.util.UUID

/**
 * 团购商品项目
 */
data class GroupBuyProductItem(
    val id: String = UUID.randomUUID().toString(),
    val itemName: String = "",
    val itemType: String = "",
    val itemContent: String = "",
    val itemDuration: Int = 0,
    val itemPrice: Double = 0.0,
    val quantity: Int = 1,
    val sort: Int = 0
)
