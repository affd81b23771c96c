package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 订单列表项
 * 用于订单列表页面
 */
data class OrderListItem(
    @SerializedName("okey")
    val okey: String,              // 订单编号
    
    @SerializedName("odrstat")
    val odrstat: Int,              // 订单状态
    
    @SerializedName("odrstattext")
    val odrstattext: String,       // 订单状态文本
    
    @SerializedName("pamt")
    val pamt: String,              // 商品金额（原价）
    
    @SerializedName("payamt")
    val payamt: String,            // 优惠券金额
    
    @SerializedName("integral")
    val integral: String,          // 实付金额（折后价）
    
    @SerializedName("otime11")
    val otime11: String,           // 下单时间（格式化）
    
    @SerializedName("goods")
    val goods: List<OrderGoods>,   // 商品列表
    
    @SerializedName("qty")
    val qty: Int                   // 商品总数量
)
