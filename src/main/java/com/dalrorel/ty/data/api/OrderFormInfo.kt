package com.dalrorel.ty.data.api

// 订单表单信息
data class OrderFormInfo(
    val carts: List<OrderCart>,  // 购物车项
    val balance: Double,  // 用户余额
    val address: OrderAddress?,  // 收货地址
    val payamt: Double,  // 实付金额
    val price: Double,  // 商品总价
    val expfee: Double,  // 运费
    val coupon: OrderCoupon?,  // 优惠券
    val discount: Double,  // 折扣
    val abCoupons: List<OrderCoupon>?,  // 可用优惠券列表
    val okey: String?,  // 订单号
    val hasDepositProduct: Boolean,  // 是否包含预付款产品
    val depositAmount: Double  // 预付款金额
)
