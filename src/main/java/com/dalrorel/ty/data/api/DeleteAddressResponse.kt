package com.dalrorel.ty.data.api

/**
 * 删除地址响应
 */
data class DeleteAddressResponse(
    val result: Boolean
)
