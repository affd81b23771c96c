package com.dalrorel.ty.data.api

/**
 * 开单商品信息
 */
data class OrderStock(
    val sid: Int,              // 库存ID
    val pid: Int,              // 商品ID
    val apids: String,         // 属性ID
    val number: Int,           // 购买数量
    val price: Double,         // 价格
    val car_price: Double,     // 车队价
    val imgsrc: String?,       // 商品图片
    val est_price: Double?     // 预估价格
)
