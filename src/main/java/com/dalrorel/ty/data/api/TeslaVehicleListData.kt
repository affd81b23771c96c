package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** Tesla 车辆列表（carOrders 的 data）：绑定账号下的车辆与当前所选车辆的下标（switchCar 设置）。 */
data class TeslaVehicleListData(
    @SerializedName("list") val list: List<TeslaVehicleInfo> = emptyList(),
    @SerializedName("index") val index: Int = 0,
)
