package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 个人设置
 */
data class UserSetting(
    @SerializedName("nty_like")
    val ntyLike: Int = 1,
    @SerializedName("nty_comment")
    val ntyComment: Int = 1,
    @SerializedName("nty_newfan")
    val ntyNewfan: Int = 1,
    @SerializedName("nty_aite")
    val ntyAite: Int = 1,
    @SerializedName("nty_npost")
    val ntyNpost: Int = 1,
    @SerializedName("nty_msg")
    val ntyMsg: Int = 1,
    @SerializedName("nty_task")
    val ntyTask: Int = 1,
    @SerializedName("nty_odr")
    val ntyOdr: Int = 1,
    @SerializedName("nty_shop")
    val ntyShop: Int = 1,
    @SerializedName("nearby_push")
    val nearbyPush: Int = 1,

    @SerializedName("piy_msg_type")
    val piyMsgType: Int = 0,

    @SerializedName("piy_gxl_tm")
    val piyGxlTm: Int = 0,

    @SerializedName("piy_gxl_th")
    val piyGxlTh: Int = 0,

    @SerializedName("piy_clo")
    val piyClo: Int = 1,

    @SerializedName("piy_op")
    val piyOp: Int = 1,

    @SerializedName("car_auto")
    val carAuto: Int = 0,

    @SerializedName("car_charge_extend")
    val carChargeExtend: Int = 0,

    @SerializedName("is_down")
    val isDown: Int = 1, // 0不允许下载 1允许

    @SerializedName("is_watermark")
    val isWatermark: Int = 1, // 0无水印 1有水印

    @SerializedName("map_mode")
    val mapMode: Int? = null,

    @SerializedName("tab_order")
    val tabOrder: List<String> = emptyList(),

    @SerializedName("quick_controls_order")
    val quickControlsOrder: List<String> = emptyList(),

    @SerializedName("control_modules_order")
    val controlModulesOrder: List<String> = emptyList()
)
