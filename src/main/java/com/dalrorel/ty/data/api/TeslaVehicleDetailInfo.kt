/*
 * Holds one detailed vehicle snapshot that Gson builds from a JSON response, with fields grouped
 * by body and location, battery, charging, doors and trunks, security, climate, seat heating and
 * vehicle identity. Gson matches each JSON key named in @SerializedName to the constructor
 * property beside it. The speed limit, remote start and software update objects are parsed into
 * their own nested types. Every property is nullable and defaults to null, so a key missing from a
 * response leaves that value null, and every reader must handle null for each field. The class has
 * no behaviour of its own and only carries parsed values to the code that reads them.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * which Gson can call before it sets fields by reflection. A key that is absent, or that holds
 * JSON null, therefore stays null. Properties with an alternate name accept either the camelCase
 * key or the snake_case key when reading, but serializing writes only the primary camelCase name.
 * If one response carries both spellings, Gson keeps the one it reads last. Int and Long
 * properties reject fractional numbers: for example, a chargeLimitSoc of 80.5 makes parsing throw
 * instead of rounding. As a data class, equality and copy() cover every field.
 */
data class TeslaVehicleDetailInfo(
    // ── 车身状态 ──
    @SerializedName("carImage") val carImage: String? = null,
    @SerializedName("carName") val carName: String? = null,               // 车辆名称
    @SerializedName("carState") val carState: String? = null,             // 车辆状态
    @SerializedName("carSpeed") val carSpeed: Int? = null,
    @SerializedName("carStateTxt") val carStateTxt: String? = null,       // 状态文本
    @SerializedName(value = "dataSource", alternate = ["data_source"]) val dataSource: String? = null,  // 数据来源
    @SerializedName("carLocked") val carLocked: Boolean? = null,          // true=已锁定
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("nativeLatitude") val nativeLatitude: Double? = null,
    @SerializedName("nativeLongitude") val nativeLongitude: Double? = null,

    // ── 电池 & 续航 ──
    @SerializedName("batteryLevel") val batteryLevel: Int? = null,        // 电池电量
    @SerializedName("batteryRange") val batteryRange: Double? = null,     // 续航里程
    @SerializedName(value = "energyRemaining", alternate = ["energy_remaining"]) val energyRemaining: Double? = null,  // 剩余电量
    @SerializedName("unit") val unit: String? = null,

    // ── 充电状态 ──
    @SerializedName("chargingState") val chargingState: String? = null,
    @SerializedName("chargingStateTxt") val chargingStateTxt: String? = null, // 充电状态文本
    @SerializedName("chargePort") val chargePort: Boolean? = null,
    @SerializedName(value = "chargePortLatch", alternate = ["charge_port_latch"]) val chargePortLatch: String? = null,
    @SerializedName("chargeLimitSoc") val chargeLimitSoc: Int? = null,    // 充电上限
    @SerializedName("chargeLimitSocMax") val chargeLimitSocMax: Int? = null,
    @SerializedName("chargeLimitSocMin") val chargeLimitSocMin: Int? = null,
    @SerializedName("chargeRate") val chargeRate: Double? = null,         // 充电速率
    @SerializedName("timeToFullCharge") val timeToFullCharge: Double? = null, // 充满所需时间
    @SerializedName("chargePower") val chargePower: Double? = null,       // 充电功率
    @SerializedName(value = "acChargingEnergyIn", alternate = ["ac_charging_energy_in"]) val acChargingEnergyIn: Double? = null,  // 交流充电输入电量
    @SerializedName(value = "dcChargingEnergyIn", alternate = ["dc_charging_energy_in"]) val dcChargingEnergyIn: Double? = null,  // 直流充电输入电量
    @SerializedName("chargeCurrent") val chargeCurrent: Double? = null,  // 充电电流
    @SerializedName("chargeVoltage") val chargeVoltage: Double? = null,   // 充电电压
    @SerializedName("chargeCurrentRequest") val chargeCurrentRequest: Int? = null,  // 请求充电电流
    @SerializedName("chargeCurrentRequestMax") val chargeCurrentRequestMax: Int? = null,  // 最大请求电流
    @SerializedName("chargeAddedRange") val chargeAddedRange: Double? = null,   // 本次充电已增加续航
    @SerializedName("chargeAddedEnergy") val chargeAddedEnergy: Double? = null, // 本次充电已增加电量
    @SerializedName("chargeStartRange") val chargeStartRange: Double? = null,   // 充电开始时续航
    @SerializedName("chargeStartEnergy") val chargeStartEnergy: Double? = null, // 充电开始时电量
    @SerializedName("chargerPhases") val chargerPhases: Int? = null,            // 充电相数
    @SerializedName("fastChargerPresent") val fastChargerPresent: Boolean? = null,
    @SerializedName("fastChargerType") val fastChargerType: String? = null,
    @SerializedName("batteryHeaterOn") val batteryHeaterOn: Boolean? = null,     // 电池加热器状态
    @SerializedName("scheduledChargingMode") val scheduledChargingMode: String? = null,
    @SerializedName("scheduledChargingPending") val scheduledChargingPending: Boolean? = null,
    @SerializedName("scheduledChargingStartTime") val scheduledChargingStartTime: Long? = null,
    @SerializedName("scheduledDepartureTime") val scheduledDepartureTime: Long? = null,

    // ── 车门 & 车窗 ──
    @SerializedName("isUserPresent") val isUserPresent: Boolean? = null,     // 用户是否在场
    @SerializedName("carWindow") val carWindow: Int? = null,          // 車窗狀態
    @SerializedName("frontTrunk") val frontTrunk: Int? = null,       // 前备箱
    @SerializedName("rearTrunk") val rearTrunk: Int? = null,         // 后备箱

    // ── 安全功能 ──
    @SerializedName("sentryMode") val sentryMode: Boolean? = null,
    @SerializedName("sentryAvailable") val sentryAvailable: Boolean? = null,
    @SerializedName("valetMode") val valetMode: Boolean? = null,
    @SerializedName("valetPinNeeded") val valetPinNeeded: Boolean? = null,
    @SerializedName("speedLimitMode") val speedLimitMode: TeslaSpeedLimitModeInfo? = null,
    @SerializedName("remoteStart") val remoteStart: TeslaRemoteStartInfo? = null,
    @SerializedName("softwareUpdate") val softwareUpdate: TeslaSoftwareUpdateInfo? = null,

    // ── 空调 & 气候 ──
    @SerializedName("isClimateOn") val isClimateOn: Boolean? = null,
    @SerializedName("climateKeeper") val climateKeeper: String? = null,
    @SerializedName("climateKeeperMode") val climateKeeperMode: Int? = null,
    @SerializedName("insideTemp") val insideTemp: Double? = null,
    @SerializedName("outsideTemp") val outsideTemp: Double? = null,
    @SerializedName("fanStatus") val fanStatus: Int? = null,
    @SerializedName("driverTemp") val driverTemp: Double? = null,         // 驾驶侧温度
    @SerializedName("passengerTemp") val passengerTemp: Double? = null,   // 副驾侧温度
    @SerializedName("minAvailTemp") val minAvailTemp: Double? = null,     // 车辆可设温度范围最小值
    @SerializedName("maxAvailTemp") val maxAvailTemp: Double? = null,      // 车辆可设温度范围最大值
    @SerializedName("defrostMode") val defrostMode: Int? = null,           // 除霜模式
    @SerializedName("isPreconditioning") val isPreconditioning: Boolean? = null,  // 车辆是否处于预处理阶段

    // ── 座椅加热 ──
    @SerializedName("seatHeaterLeft") val seatHeaterLeft: Int? = null,       // 主驾座椅加热
    @SerializedName("seatHeaterRight") val seatHeaterRight: Int? = null,       // 副驾座椅加热
    @SerializedName("seatHeaterRearLeft") val seatHeaterRearLeft: Int? = null,    // 后排左座椅加热
    @SerializedName("seatHeaterRearRight") val seatHeaterRearRight: Int? = null,   // 后排右座椅加热
    @SerializedName("seatHeaterRearCenter") val seatHeaterRearCenter: Int? = null,   // 后排中座椅加热

    // ── 行驶 & 状态 ──
    @SerializedName("odometer") val odometer: Double? = null,            // 总里程
    @SerializedName("carVer") val carVer: String? = null,               // 車輛韌體版本號
    @SerializedName("carColor") val carColor: String? = null,           // 車輛顏色碼
    @SerializedName("carInterior") val carInterior: String? = null,       // 車內飾代碼
    @SerializedName("carWheel") val carWheel: String? = null,            // 車輪代碼
    @SerializedName("carModel") val carModel: String? = null,            // 車型代碼
    @SerializedName("carYear") val carYear: String? = null,             // 車輛年份
)
