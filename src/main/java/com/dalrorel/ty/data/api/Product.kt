/*
 * Carries one product as Gson parses it from JSON: identity, name, images, prices, stock entries,
 * attribute lists and deposit settings, plus an optional video link and post id.
 */
package com.dalrorel.ty.data.api

/**
 * Every parameter has a default, so a field absent from the JSON keeps its default: zero for pid,
 * price and sprice, and null for the optional parts.
 */
data class Product(
    val pid: Int = 0,
    val pname: String = "",
    val imgsrc: String? = null,
    @com.google.gson.annotations.SerializedName("bimgsrc")
    val bimgsrc: String? = null,
    val subtxt: String? = null,
    val price: Double = 0.0,
    val sprice: Double = 0.0,
    // 购车价
    val car_price: Double? = null,
    val description: String? = null,
    val imgpack: List<ImageItem>? = null,
    val content: List<ImageItem>? = null,  // 商品描述内容
    val stock: StockInfo? = null,
    val stock_product: List<StockInfo>? = null,  // 库存产品列表
    val atts: List<ProductAttribute>? = null,  // 商品属性列表
    val deposit_amount: Double? = null,  // 预约定金金额
    val is_deposit_mode: Int? = null,    // 是否开启定金模式
    // 视频链接
    @com.google.gson.annotations.SerializedName("video_url")
    val videoUrl: String? = null,
    // 帖子ID
    @com.google.gson.annotations.SerializedName("postid")
    val postid: Long? = null
)
