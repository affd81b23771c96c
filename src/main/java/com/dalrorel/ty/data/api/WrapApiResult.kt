/*
 * Wraps a Gson-parsed API response around a payload of type T, with optional message and paging
 * fields; total and status are read through FlexibleIntAdapter and hasMore through
 * FlexibleBooleanAdapter, and callers check isSuccess before using data.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 接口通用返回体；status=200 或 success=true 视为成功 */
data class WrapApiResult<T>(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: T? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("total")
    val total: Int? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("status")
    val status: Int? = null,
) {
    /**
     * Either check alone is enough: status 500 with success true still returns true, while null
     * status with null success returns false.
     */
    fun isSuccess(): Boolean =
        status == 200 || success == true
}
