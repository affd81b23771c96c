package com.dalrorel.ty.data.api

/**
 * 商品属性
 */
data class ProductAttribute(
    val aname: String,  // 属性名称
    val res: List<AttributeValue>,  // 属性值列表
    val isPic: Int = 0  // 是否图片属性
)
