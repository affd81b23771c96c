package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.dalrorel.ty.data.model.ApiResponse
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Tesla 相关 API 接口
 */
interface TeslaApiService {

    // 约定：表单 POST，统一 ApiResponse 结构。

    /** 状态查询 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/getInfo")
    suspend fun getVehicleInfo(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<TeslaVehicleDetailInfo>

    /**
     * 富信息（含 telemetry 字段）。
     * 用 JsonElement 原样返回，避免强类型全量解析。
     */
    @FormUrlEncoded
    @POST("/api/v1/tesla/getInfoWithTelemetry")
    suspend fun getVehicleInfoWithTelemetryRaw(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<JsonElement>

    /** 车辆列表 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/carOrders")
    suspend fun getVehicleList(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<TeslaVehicleListData>

    /** 提交授权 URL（url1、url2） */
    @FormUrlEncoded
    @POST("/api/v1/tesla/nwebAuth")
    suspend fun loginWithUrls(
        @Field("url1") url1: String,
        @Field("url2") url2: String
    ): ApiResponse<Int>

    // ===== 车辆控制 =====

    /** 锁定 / 解锁车门 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/lockDoor")
    suspend fun lockDoor(@Field("otype") otype: Int): ApiResponse<Any>

    /** 清除限速 PIN */
    @FormUrlEncoded
    @POST("/api/v1/tesla/clearSpeedPin")
    suspend fun clearSpeedLimitPin(@Field("pin") pin: String): ApiResponse<Any>

    /** 开启 / 关闭 充电口 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/chargeDoor")
    suspend fun toggleChargePort(@Field("otype") otype: Int): ApiResponse<Any>

    /** 启动 / 停止充电 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/chargeing")
    suspend fun toggleCharging(@Field("otype") otype: Int): ApiResponse<Any>

    /** 调整充电限制（percent） */
    @FormUrlEncoded
    @POST("/api/v1/tesla/setChargeLimit")
    suspend fun setChargeLimit(@Field("percent") limit: Int): ApiResponse<Any>

    /** 操作后备箱 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/actuateTrunk")
    suspend fun actuateTrunk(@Field("otype") otype: String): ApiResponse<Any>

    /** 开闭充电门 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/chargeDoor")
    suspend fun toggleChargeDoor(@Field("otype") otype: Int): ApiResponse<Any>

    /** 开启 / 关闭 哨兵模式 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/sentryMode")
    suspend fun toggleSentry(@Field("otype") otype: Int): ApiResponse<Any>

    /** 设置限速 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/setSpeedLimit")
    suspend fun setSpeedLimit(@Field("limit") limit: Int): ApiResponse<Any>

    /** 激活 / 关闭 限速（需 pin） */
    @FormUrlEncoded
    @POST("/api/v1/tesla/actSpeedLimit")
    suspend fun toggleSpeedLimit(
        @Field("pin") pin: String,
        @Field("otype") otype: Int
    ): ApiResponse<Any>

    /** 关闭 / 开启 自动空调 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/autoClimate")
    suspend fun toggleAutoClimate(@Field("otype") otype: Int): ApiResponse<Any>

    /** 开启 / 关闭 代客模式 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/setValetMode")
    suspend fun toggleValetMode(
        @Field("on") enabled: String,
        @Field("password") password: String = ""
    ): ApiResponse<Any>

    /** 锁上 / 通风 车窗 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/lockWindow")
    suspend fun toggleWindowVent(@Field("otype") otype: Int): ApiResponse<Any>

    /** 设置主驾 / 副驾温度 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/setTempsClimate")
    suspend fun setTemps(
        @Field("driverTemp") driverTemp: Double,
        @Field("passengerTemp") passengerTemp: Double
    ): ApiResponse<Any>

    /** 远程启动 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/remoteStartDrive")
    suspend fun remoteStartDrive(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>

    /** 闪灯 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/flashLight")
    suspend fun flashLights(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>

    /** Boombox */
    @FormUrlEncoded
    @POST("/api/v1/tesla/boombox")
    suspend fun boombox(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>

    /** 鸣笛 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/honkHorn")
    suspend fun honkHorn(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>

    /** 唤醒车辆 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/wakeup")
    suspend fun wakeUp(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>


    /** 切换车辆 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/switchCar")
    suspend fun switchCar(@Field("index") index: Int): ApiResponse<Any>

    /** 解除绑定 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/unbind")
    suspend fun unbindTesla(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<Any>

    /**
     * 获取授权 URL。
     * 返回的是 URL 字符串，因此 data 类型为 String。
     */
    @FormUrlEncoded
    @POST("/api/v1/tesla/getNauthUrl")
    suspend fun getAuthUrl(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<String>

    /** 车队行程状态 */
    @FormUrlEncoded
    @POST("/api/v1/tesla/telemetry/tripStatus")
    suspend fun getTelemetryTripStatus(@FieldMap params: Map<String, String> = emptyMap()): ApiResponse<TeslaTelemetryTripStatus>

}
