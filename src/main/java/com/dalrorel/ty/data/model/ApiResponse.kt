/*
 * Wraps a server reply whose status may arrive as "status" or "code"; getDataOrThrow returns data
 * only when the code is exactly 200.
 */
package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 统一API响应格式
 */
data class ApiResponse<T>(
    @SerializedName("status", alternate = ["code"])
    val code: Int,

    @SerializedName("message", alternate = ["msg"])
    val message: String,

    @SerializedName("data")
    val data: T? = null,

    @SerializedName("timestamp")
    val timestamp: Long? = null
) {
    /**
     * 请求是否成功
     */
    val isSuccess: Boolean
        get() = code == 200

    /**
     * 获取数据，如果失败会抛出异常
     */
    @Throws(ApiException::class)
    fun getDataOrThrow(): T {
        if (!isSuccess) {
            throw ApiException(code, message)
        }
        // A 200 reply with null data still throws, with code -1.
        return data ?: throw ApiException(-1, "数据为空")
    }
}
