package com.dalrorel.ty.data.model

/**
 * API 调用异常
 */
class ApiException(
    val code: Int,
    override val message: String
) : Exception(message)
