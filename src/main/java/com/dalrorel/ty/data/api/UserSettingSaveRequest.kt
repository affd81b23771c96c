package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 保存用户设置请求体。
 * 与后端字段一致：nty_npost、nty_aite、nty_task、nty_odr、nty_msg 等。
 */
data class UserSettingSaveRequest(
    @SerializedName("tab_order") val tabOrder: List<String>? = null,
    @SerializedName("quick_controls_order") val quickControlsOrder: List<String>? = null,
    @SerializedName("control_modules_order") val controlModulesOrder: List<String>? = null,
    @SerializedName("map_mode") val mapMode: Int? = null,
    @SerializedName("nty_like") val ntyLike: Int? = null,
    @SerializedName("nty_comment") val ntyComment: Int? = null,
    @SerializedName("nty_newfan") val ntyNewfan: Int? = null,
    @SerializedName("nty_aite") val ntyAite: Int? = null,
    @SerializedName("nty_npost") val ntyNpost: Int? = null,
    @SerializedName("nty_msg") val ntyMsg: Int? = null,
    @SerializedName("nty_task") val ntyTask: Int? = null,
    @SerializedName("nty_odr") val ntyOdr: Int? = null,
    @SerializedName("nty_shop") val ntyShop: Int? = null,
    @SerializedName("nearby_push") val nearbyPush: Int? = null,
    @SerializedName("piy_msg_type") val piyMsgType: Int? = null,
    @SerializedName("piy_gxl_tm") val piyGxlTm: Int? = null,
    @SerializedName("piy_gxl_th") val piyGxlTh: Int? = null,
    @SerializedName("piy_clo") val piyClo: Int? = null,
    @SerializedName("piy_op") val piyOp: Int? = null,
    @SerializedName("car_auto") val carAuto: Int? = null,
    @SerializedName("car_charge_extend") val carChargeExtend: Int? = null,
    @SerializedName("is_down") val isDown: Int? = null,
    @SerializedName("is_watermark") val isWatermark: Int? = null,
)
