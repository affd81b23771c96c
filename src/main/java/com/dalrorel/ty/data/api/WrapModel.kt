package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 裹车模型
 */
data class WrapModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("template_image") val templateImage: String? = null,  // 模板图片URL
    @SerializedName("vehicle_image") val vehicleImage: String? = null,  // 车辆图片URL
    @SerializedName("sort_order") @JsonAdapter(FlexibleIntAdapter::class) val sortOrder: Int = 0,  // 排序顺序
    @SerializedName("parent_id") @JsonAdapter(FlexibleIntAdapter::class) val parentId: Int = 0,  // 父模型id，0表示一级模型
    @SerializedName("status") @JsonAdapter(FlexibleIntAdapter::class) val status: Int = 1  // 状态
) {
    /**
     * 判断是否为一级模型
     */
    fun isPrimary(): Boolean = parentId == 0
    
    /**
     * 判断是否为二级模型
     */
    fun isSecondary(): Boolean = parentId > 0
}
