// Stand-in for the app's backend: the car tab. Tesla's account sign-in and the vehicles themselves are
// outside services the backend talks to; here they are a plain in-memory stand-in: each vehicle is a record under
// TeslaVehicleDetailInfo's JSON names that the commands change (lock, climate, charge port, charging, sentry ...)
// and that getInfo and the telemetry trip status report. Trips, charges and battery snapshots are stored records;
// the dashboard summary is computed from them. Also the car tab's settings, banners and the wheel customization order.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import java.text.SimpleDateFormat
import java.util.Date

/** The part "tesla" of the state, from the seed section "tesla". */
class TeslaState(seed: JsonElement?) {
    /** A bound Tesla account of a user: its vehicle ids and the selected one (switchCar). */
    class Account(val vehicleIds: MutableList<String>, var index: Int = 0)

    /** Vehicle id -> {"owner": uid, "info": TeslaVehicleInfo, "detail": TeslaVehicleDetailInfo, "pin": speed limit PIN}. */
    val vehicles = linkedMapOf<String, JsonObject>()
    val accounts = mutableMapOf<Long, Account>()
    /** Sign-in state handed out by getNauthUrl -> uid; code issued by the sign-in page -> state. */
    val authStates = mutableMapOf<String, Long>()
    val authCodes = mutableMapOf<String, String>()
    /** VehicleTripSession, VehicleTripPoint, VehicleChargeSession and VehicleBatteryHealthSnapshot records. */
    val trips = mutableListOf<JsonObject>()
    val tripPoints = mutableListOf<JsonObject>()
    val charges = mutableListOf<JsonObject>()
    val batterySnapshots = mutableListOf<JsonObject>()
    /** Posts (pid) shown as wheel customization cases. */
    val modPostIds: Set<Long> = seed?.asJsonObject?.getAsJsonArray("mod_posts")?.map { it.asLong }?.toSet() ?: emptySet()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("vehicles")?.forEach { seeded ->
            val v = seeded.asJsonObject.deepCopy()
            v.remove("asleep_ago_min")?.let { v.addProperty("asleep_since", System.currentTimeMillis() - it.asLong * 60_000) }
            vehicles[v["info"].asJsonObject.str("id")!!] = v
        }
        section?.getAsJsonArray("bound")?.forEach { uid -> accounts[uid.asLong] = Account(ownedBy(uid.asLong)) }
        // Seeded times are minutes before the server started ("*_ago_min"), so "this month" has records.
        section?.getAsJsonArray("trips")?.forEach { trips += withTimes(it.asJsonObject) }
        section?.getAsJsonArray("trip_points")?.forEach { tripPoints += withTimes(it.asJsonObject) }
        section?.getAsJsonArray("charges")?.forEach { charges += withTimes(it.asJsonObject) }
        section?.getAsJsonArray("battery_snapshots")?.forEach { snapshot ->
            batterySnapshots += snapshot.asJsonObject.deepCopy().apply {
                addProperty("snapshot_date", SimpleDateFormat("yyyy-MM-dd").format(minutesAgo(remove("days_ago").asLong * 1440)))
            }
        }
    }

    fun ownedBy(uid: Long): MutableList<String> = vehicles.filterValues { it.long("owner") == uid }.keys.toMutableList()

    private fun withTimes(record: JsonObject): JsonObject = record.deepCopy().apply {
        for (key in record.keySet().filter { it.endsWith("_ago_min") }) {
            addProperty(key.removeSuffix("_ago_min"), now(minutesAgo(remove(key).asLong)))
        }
    }

    private fun minutesAgo(minutes: Long) = Date(System.currentTimeMillis() - minutes * 60_000)
}

private fun now(date: Date = Date()): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)

private val Call.tesla: TeslaState get() = state.part("tesla") { TeslaState(it) }

/** A part that is a plain list of records, seeded from the seed section of the same name. */
private fun Call.records(key: String): MutableList<JsonObject> =
    state.part(key) { seed -> seed?.asJsonArray?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf<JsonObject>() }

/** The signed-in user's bound account; refused when no Tesla account is bound. */
private fun Call.account(): TeslaState.Account =
    tesla.accounts[uid()] ?: throw ApiError(400, "请先认证特斯拉账号")

/** The selected vehicle of the signed-in user. */
private fun Call.vehicle(): JsonObject {
    val account = account()
    val id = account.vehicleIds.getOrNull(account.index) ?: throw ApiError(404, "特斯拉账号下没有车辆")
    return tesla.vehicles.getValue(id)
}

private val JsonObject.detail: JsonObject get() = getAsJsonObject("detail")
private val JsonObject.vehicleId: String get() = getAsJsonObject("info").str("id")!!

/** A command for the selected vehicle; a sleeping vehicle takes none but wakeup. */
private fun Router.command(path: String, change: (Call, JsonObject) -> Unit) = post("api/v1/tesla/$path") { call ->
    val detail = call.vehicle().detail
    if (detail.str("carState") == "asleep") throw ApiError(409, "车辆处于休眠状态，请先唤醒车辆")
    change(call, detail)
    true
}

private fun Call.otype(): Int = need("otype").toIntOrNull()?.takeIf { it == 0 || it == 1 } ?: throw ApiError(400, "参数错误: otype")

/** A vehicle record of the signed-in user's bound account, by car_id. */
private fun Call.ownVehicle(carId: String): JsonObject {
    if (carId !in account().vehicleIds) throw ApiError(403, "无权查看该车辆")
    return tesla.vehicles.getValue(carId)
}

fun Router.carRoutes() {
    // ===== Tesla account sign-in (stand-in for Tesla's OAuth pages) =====
    post("api/v1/tesla/getNauthUrl") { call ->
        val stateToken = call.state.randomToken()
        call.tesla.authStates[stateToken] = call.uid()
        val url = call.request.requestUrl!!
        "${url.scheme}://${url.host}:${url.port}/tesla/oauth/authorize?state=$stateToken"
    }

    // The sign-in page: the account owner agrees at once and is sent back to the app's forward address with a code.
    get("tesla/oauth/authorize") { call ->
        val stateToken = call.query("state")?.takeIf { it in call.tesla.authStates } ?: throw ApiError(400, "授权请求无效")
        // No sign-in is asked for: any state handed out by getNauthUrl gets a code at once.
        // Tesla's own sign-in page first asks for the account's credentials and consent.
        val code = call.state.randomToken()
        call.tesla.authCodes[code] = stateToken
        MockResponse().setResponseCode(302)
            .setHeader("Location", "https://api.service.example/forward?code=$code&state=$stateToken")
    }

    post("api/v1/tesla/nwebAuth") { call ->
        val uid = call.uid()
        val redirect = call.need("url2").toHttpUrlOrNull() ?: throw ApiError(400, "授权地址无效")
        val code = redirect.queryParameter("code") ?: throw ApiError(400, "授权地址缺少 code")
        val stateToken = call.tesla.authCodes.remove(code) ?: throw ApiError(400, "授权码无效或已过期，请重新认证")
        if (call.tesla.authStates.remove(stateToken) != uid) throw ApiError(400, "授权码无效或已过期，请重新认证")
        call.tesla.accounts[uid] = TeslaState.Account(call.tesla.ownedBy(uid))
        call.state.users[uid]?.addProperty("istla", 1)
        1
    }

    post("api/v1/tesla/unbind") { call ->
        val uid = call.uid()
        call.tesla.accounts.remove(uid) ?: throw ApiError(400, "未绑定特斯拉账号")
        call.state.users[uid]?.addProperty("istla", 0)
        true
    }

    // ===== Vehicles and their state =====
    post("api/v1/tesla/carOrders") { call ->
        val account = call.tesla.accounts[call.uid()]
        mapOf(
            "list" to (account?.vehicleIds ?: emptyList()).map { call.tesla.vehicles.getValue(it)["info"] },
            "index" to (account?.index ?: 0),
        )
    }

    post("api/v1/tesla/switchCar") { call ->
        val account = call.account()
        val index = call.need("index").toIntOrNull()?.takeIf { it in account.vehicleIds.indices } ?: throw ApiError(400, "车辆不存在")
        account.index = index
        true
    }

    post("api/v1/tesla/getInfo") { call -> call.vehicle().detail }

    post("api/v1/tesla/getInfoWithTelemetry") { call -> call.vehicle().detail }

    post("api/v1/tesla/telemetry/tripStatus") { call ->
        val vehicle = call.vehicle()
        val id = vehicle.vehicleId
        val detail = vehicle.detail
        val trips = call.tesla.trips.filter { it.str("car_id") == id }
        val active = trips.firstOrNull { it.str("trip_status") == "active" }
        val asleep = detail.str("carState") == "asleep"
        mapOf(
            "bound" to true, "vin" to vehicle.getAsJsonObject("info").str("vin"), "carId" to id,
            "telemetryOnline" to !asleep, "connectivityStatus" to if (asleep) "asleep" else "online",
            "sleepReferenceAt" to vehicle.long("asleep_since"), "telemetryCarState" to detail.str("carState"),
            "tripSessionCount" to trips.size,
            "tripPointCount" to call.tesla.tripPoints.count { p -> trips.any { it.long("id") == p.long("session_id") } },
            "hasActiveTrip" to (active != null), "activeTripId" to active?.long("id"),
            "activeTripDistanceMeters" to active?.int("distance_meters"), "activeTripDurationSeconds" to active?.int("duration_seconds"),
            "status" to if (active != null) "driving" else "parked",
        )
    }

    post("api/v1/tesla/wakeup") { call ->
        val vehicle = call.vehicle()
        // Here the vehicle is online as soon as this call returns. A real Tesla vehicle answers a
        // wake-up while still asleep and comes online only some seconds later, so the app never
        // has to wait or poll here.
        if (vehicle.detail.str("carState") == "asleep") {
            vehicle.detail.addProperty("carState", "online")
            vehicle.detail.addProperty("carStateTxt", "驻车")
            vehicle.remove("asleep_since")
        }
        true
    }

    // ===== Commands (otype 1 = lock / open / on, 0 = unlock / close / off) =====
    command("lockDoor") { call, d -> d.addProperty("carLocked", call.otype() == 1) }
    command("chargeDoor") { call, d ->
        val open = call.otype() == 1
        if (!open && d.str("chargingState") == "Charging") throw ApiError(409, "充电中无法关闭充电口")
        d.addProperty("chargePort", open)
        d.addProperty("chargePortLatch", if (open) "Disengaged" else "Engaged")
    }
    command("chargeing") { call, d -> setCharging(call, d, call.otype() == 1) }
    command("setChargeLimit") { call, d ->
        val percent = call.need("percent").toInt()
        val min = d.int("chargeLimitSocMin") ?: 50
        val max = d.int("chargeLimitSocMax") ?: 100
        if (percent !in min..max) throw ApiError(400, "充电上限需在 $min%–$max% 之间")
        d.addProperty("chargeLimitSoc", percent)
    }
    command("actuateTrunk") { call, d ->
        val key = when (call.need("otype")) { "front" -> "frontTrunk"; "rear" -> "rearTrunk"; else -> throw ApiError(400, "参数错误: otype") }
        // A front trunk only opens from the app; the rear one opens and closes.
        if (key == "frontTrunk" && (d.int(key) ?: 0) != 0) throw ApiError(409, "前备箱需手动关闭")
        d.addProperty(key, if ((d.int(key) ?: 0) == 0) 1 else 0)
    }
    command("sentryMode") { call, d -> d.addProperty("sentryMode", call.otype() == 1) }
    command("autoClimate") { call, d -> d.addProperty("isClimateOn", call.otype() == 1) }
    command("lockWindow") { call, d -> d.addProperty("carWindow", call.otype()) }
    command("setTempsClimate") { call, d ->
        val min = d.get("minAvailTemp")?.asDouble ?: 15.0
        val max = d.get("maxAvailTemp")?.asDouble ?: 28.0
        val driver = call.need("driverTemp").toDouble()
        val passenger = call.need("passengerTemp").toDouble()
        if (driver !in min..max || passenger !in min..max) throw ApiError(400, "温度需在 $min–$max ℃ 之间")
        d.addProperty("driverTemp", driver)
        d.addProperty("passengerTemp", passenger)
    }
    command("setValetMode") { call, d -> d.addProperty("valetMode", call.need("on").toBoolean()) }
    command("remoteStartDrive") { _, d ->
        if (d.get("carLocked")?.asBoolean == false) throw ApiError(409, "请先锁车再远程启动")
        d.add("remoteStart", JsonObject().apply { addProperty("acitve", true); addProperty("remoteStartEnabled", true) })
    }
    // These three commands change nothing in the record; the only thing that can make them fail is
    // a sleeping vehicle. A real Tesla flashes its lights, sounds its horn or plays a sound from
    // its outside speaker.
    command("flashLight") { _, _ -> }
    command("honkHorn") { _, _ -> }
    command("boombox") { _, _ -> }

    // Speed limit: the first activation sets the 4-digit PIN; later changes need the same PIN.
    command("setSpeedLimit") { call, d ->
        val limit = call.need("limit").toDouble()
        val mode = speedLimitMode(d)
        val min = mode.get("minSpeedLimit").asDouble
        val max = mode.get("maxSpeedLimit").asDouble
        if (limit !in min..max) throw ApiError(400, "限速需在 ${min.toInt()}–${max.toInt()} km/h 之间")
        mode.addProperty("currentSpeedLimit", limit)
    }
    post("api/v1/tesla/actSpeedLimit") { call ->
        val vehicle = call.vehicle()
        val mode = speedLimitMode(vehicle.detail)
        val pin = call.need("pin")
        if (!Regex("\\d{4}").matches(pin)) throw ApiError(400, "请输入 4 位数字密码")
        val stored = vehicle.str("pin")
        if (stored != null && stored != pin) throw ApiError(403, "限速密码错误")
        if (stored == null) vehicle.addProperty("pin", pin)
        mode.addProperty("active", call.otype() == 1)
        mode.addProperty("pinCodeSetSpeed", true)
        true
    }
    post("api/v1/tesla/clearSpeedPin") { call ->
        val vehicle = call.vehicle()
        val stored = vehicle.str("pin") ?: throw ApiError(400, "尚未设置限速密码")
        if (stored != call.need("pin")) throw ApiError(403, "限速密码错误")
        vehicle.remove("pin")
        speedLimitMode(vehicle.detail).apply { addProperty("active", false); addProperty("pinCodeSetSpeed", false) }
        true
    }

    // ===== The car tab's settings: quick-control and module order, map mode (UserSetting's JSON names) =====
    get("api/v1/ai/user-setting/get") { call ->
        val uid = call.uid()
        mapOf("success" to true, "message" to "ok", "data" to (call.records("user_settings").firstOrNull { it.long("uid") == uid } ?: JsonObject()))
    }

    // Only the fields the request carries change.
    post("api/v1/ai/user-setting/save") { call ->
        val uid = call.uid()
        val settings = call.records("user_settings")
        val stored = settings.firstOrNull { it.long("uid") == uid } ?: JsonObject().also { it.addProperty("uid", uid); settings += it }
        call.json().asJsonObject.entrySet().filter { !it.value.isJsonNull }.forEach { (key, value) -> stored.add(key, value) }
        mapOf("success" to true, "message" to "保存成功")
    }

    // ===== Banners of the car tab (VehicleControlBanner's JSON names); certified-owner banners only for istla users =====
    get("api/v1/ai/home/public/vehicle-control-banners") { call ->
        val certified = call.uidOrNull()?.let { call.state.users[it]?.int("istla") } == 1
        call.records("vehicle_control_banners")
            .filter { it.int("is_enabled") != 0 && (certified || it.int("certified_owner_only") != 1) }
            .sortedByDescending { it.int("priority") ?: 100 }
    }

    get("api/v1/ai/home/public/vehicle-control-banner-detail") { call ->
        val id = call.need("id").toLong()
        val banner = call.records("vehicle_control_banners").firstOrNull { it.long("id") == id && it.int("is_enabled") != 0 }
        if (banner == null) mapOf("success" to false, "message" to "横幅不存在或已下线") else mapOf("success" to true, "data" to banner)
    }

    // ===== Wheel customization: the case posts (with their author's name and avatar), and the order =====
    get("api/v1/mod/posts") { call ->
        val ids = call.tesla.modPostIds
        val size = call.query("size")?.toIntOrNull() ?: 20
        val page = call.query("page")?.toIntOrNull() ?: 1
        call.state.posts.filter { it.long("pid") in ids }.sortedByDescending { it.long("ctime") }.drop((page - 1) * size).take(size)
            .map { post ->
                val author = call.state.users[post.long("uid")]
                post.deepCopy().apply { addProperty("uname", author?.str("uname").orEmpty()); addProperty("avatar", author?.str("avatar").orEmpty()) }
            }
    }

    // A wheel customization order: the product and its spec, the delivery address, points spent (10 = ¥1) and the
    // customization (JSON) with a reference image or a case post. Paid in full by points (or free) it is pending
    // shipment (21), else unpaid (11).
    post("api/v1/odr/info/wheelCustomization") { call ->
        val uid = call.uid()
        val product = call.records("products").firstOrNull { it.str("pid") == call.need("pid") } ?: throw ApiError(404, "商品不存在")
        val apids = call.form("apids").orEmpty()
        val stocks = product.getAsJsonArray("stock_product")?.map { it.asJsonObject }.orEmpty()
        val stock = stocks.firstOrNull { it.str("apids") == apids }
        if (stocks.isNotEmpty() && stock == null) throw ApiError(400, "请选择规格")
        val number = call.need("number").toInt().takeIf { it > 0 } ?: throw ApiError(400, "数量错误")
        val customization = runCatching { com.google.gson.JsonParser.parseString(call.need("customization")).asJsonObject }.getOrNull()
            ?: throw ApiError(400, "定制信息无效")
        if (customization.str("frame_image").isNullOrBlank() && customization.get("case_post_id") == null) throw ApiError(400, "请上传车辆照片或选择参考案例")
        val user = call.state.users.getValue(uid)
        val integral = call.form("integral")?.toIntOrNull() ?: 0
        if (integral > (user.int("balance") ?: 0)) throw ApiError(400, "特友币余额不足")
        val amount = (stock?.get("price") ?: product.get("price")).asDouble * number
        val payamt = (amount - integral / 10.0).coerceAtLeast(0.0)
        user.addProperty("balance", (user.int("balance") ?: 0) - integral)
        val okey = "W" + call.state.nextId()
        call.records("orders") += JsonObject().apply {
            addProperty("okey", okey)
            addProperty("uid", uid)
            addProperty("odrstat", if (payamt > 0) 11 else 21)
            addProperty("pamt", amount)
            addProperty("payamt", payamt)
            addProperty("integral", integral)
            addProperty("otime11", now())
            for (key in listOf("pid", "apids", "specs", "number", "recver", "rectel", "recdtl")) addProperty(key, call.form(key).orEmpty())
            add("customization", customization)
        }
        mapOf("okey" to okey, "needPay" to if (payamt > 0) 1 else 0)
    }

    // ===== Until the shop area serves them: the product detail and the address list the wheel order reads =====
    get("api/v1/prd/info/info") { call ->
        call.records("products").firstOrNull { it.str("pid") == call.need("pid") } ?: throw ApiError(404, "商品不存在")
    }

    get("api/v1/user/address/list") { call ->
        val uid = call.uid().toString()
        call.records("addresses").filter { it.str("uid") == uid }
    }

    // ===== Trips, charges, battery health =====
    get("api/v1/tesla/vehicle/trip/sessions") { call ->
        val id = call.ownVehicle(call.need("car_id")).vehicleId
        page(call, call.tesla.trips.filter { it.str("car_id") == id }, "trip_status")
    }

    get("api/v1/tesla/vehicle/trip/detail") { call ->
        val tripId = call.need("trip_id").toLong()
        val session = call.tesla.trips.firstOrNull { it.long("id") == tripId } ?: throw ApiError(404, "行程不存在")
        call.ownVehicle(session.str("car_id")!!)
        val points = call.tesla.tripPoints.filter { it.long("session_id") == tripId }.sortedBy { it.str("recorded_at") }
        val limit = call.query("point_limit")?.toIntOrNull() ?: points.size
        mapOf("session" to session, "points" to points.take(limit), "record_count" to points.size, "success" to true)
    }

    get("api/v1/tesla/vehicle/charge/sessions") { call ->
        val id = call.ownVehicle(call.need("car_id")).vehicleId
        page(call, call.tesla.charges.filter { it.str("car_id") == id }, "charge_status")
    }

    // Oldest first, the latest [limit] days.
    get("api/v1/tesla/vehicle/battery/health") { call ->
        val id = call.ownVehicle(call.need("car_id")).vehicleId
        val all = call.tesla.batterySnapshots.filter { it.str("car_id") == id }.sortedBy { it.str("snapshot_date") }
        val limit = call.query("limit")?.toIntOrNull() ?: all.size
        mapOf("list" to all.takeLast(limit), "total" to all.size, "limit" to limit)
    }

    get("api/v1/tesla/vehicle/trip/summary") { call ->
        val id = call.ownVehicle(call.need("car_id")).vehicleId
        val month = SimpleDateFormat("yyyy-MM").format(Date())
        val trips = call.tesla.trips.filter { it.str("car_id") == id }.sortedByDescending { it.str("started_at") }
        val charges = call.tesla.charges.filter { it.str("car_id") == id }.sortedByDescending { it.str("started_at") }
        val monthTrips = trips.filter { it.str("started_at")?.startsWith(month) == true }
        val monthCharges = charges.filter { it.str("started_at")?.startsWith(month) == true }
        val monthKm = monthTrips.sumOf { it.int("distance_meters") ?: 0 } / 1000.0
        val monthKwh = monthCharges.sumOf { it.get("energy_added_kwh")?.takeUnless { e -> e.isJsonNull }?.asDouble ?: 0.0 }
        val monthCost = monthCharges.sumOf { it.get("estimated_cost_cny")?.takeUnless { e -> e.isJsonNull }?.asDouble ?: 0.0 }
        val snapshots = call.tesla.batterySnapshots.filter { it.str("car_id") == id }.sortedBy { it.str("snapshot_date") }
        val latest = snapshots.lastOrNull()
        val best = snapshots.mapNotNull { it.get("best_estimated_full_range")?.asDouble }.maxOrNull()
        val retention = latest?.get("estimated_full_range")?.asDouble?.let { r -> best?.let { r / it * 100 } }
        mapOf(
            "trip_summary" to mapOf(
                "month_trip_count" to monthTrips.size,
                "month_distance_meters" to monthTrips.sumOf { it.int("distance_meters") ?: 0 },
                "active_trip" to trips.firstOrNull { it.str("trip_status") == "active" },
                "latest_completed_trip" to trips.firstOrNull { it.str("trip_status") == "completed" },
            ),
            "charge_summary" to mapOf(
                "month_charge_count" to monthCharges.size,
                "month_energy_kwh" to monthKwh,
                "month_estimated_cost_cny" to monthCost,
                "cost_per_100km_cny" to monthCost.takeIf { monthKm > 0 && it > 0 }?.let { it / monthKm * 100 },
                "energy_per_100km_kwh" to monthKwh.takeIf { monthKm > 0 && it > 0 }?.let { it / monthKm * 100 },
                "active_charge_session" to charges.firstOrNull { it.str("charge_status") == "active" },
                "latest_completed_charge_session" to charges.firstOrNull { it.str("charge_status") == "completed" },
            ),
            "battery_health" to mapOf(
                "latest_snapshot" to latest,
                "historical_best_full_range" to best,
                "retention_percent" to retention,
                "decline_percent" to retention?.let { 100 - it },
            ),
        )
    }
}

/** Newest first, filtered by [statusKey] when "status" is given, paged by limit and offset. */
private fun page(call: Call, records: List<JsonObject>, statusKey: String): Map<String, Any> {
    val status = call.query("status")?.takeIf { it.isNotBlank() }
    val all = records.filter { status == null || it.str(statusKey) == status }.sortedByDescending { it.str("started_at") }
    val limit = call.query("limit")?.toIntOrNull() ?: 20
    val offset = call.query("offset")?.toIntOrNull() ?: 0
    return mapOf("list" to all.drop(offset).take(limit), "total" to all.size, "limit" to limit, "offset" to offset)
}

private fun speedLimitMode(detail: JsonObject): JsonObject = detail.getAsJsonObject("speedLimitMode") ?: JsonObject().apply {
    addProperty("active", false)
    addProperty("currentSpeedLimit", 120.0)
    addProperty("maxSpeedLimit", 140.0)
    addProperty("minSpeedLimit", 50.0)
    addProperty("pinCodeSetSpeed", false)
    detail.add("speedLimitMode", this)
}

/** Charging starts only with the port open and below the limit; it opens or finishes a charge session. */
private fun setCharging(call: Call, d: JsonObject, start: Boolean) {
    val id = call.vehicle().vehicleId
    val sessions = call.tesla.charges
    val active = sessions.firstOrNull { it.str("car_id") == id && it.str("charge_status") == "active" }
    val level = d.int("batteryLevel") ?: 0
    if (start) {
        if (active != null) throw ApiError(409, "车辆已在充电")
        if (d.get("chargePort")?.asBoolean != true) throw ApiError(409, "请先打开充电口并连接充电枪")
        if (level >= (d.int("chargeLimitSoc") ?: 100)) throw ApiError(409, "电量已达到充电上限")
        sessions += JsonObject().apply {
            addProperty("id", call.state.nextId())
            addProperty("user_id", call.uid())
            addProperty("car_id", id)
            addProperty("vin", call.vehicle().getAsJsonObject("info").str("vin"))
            addProperty("charge_status", "active")
            addProperty("charge_state", "Charging")
            addProperty("start_battery_level", level)
            addProperty("started_at", now())
            addProperty("last_recorded_at", now())
        }
        // Nothing here raises batteryLevel while the charge runs, as a real vehicle's level would
        // rise. So a charge ends at whatever level the detail held when it started, and reaching
        // chargeLimitSoc never stops it.
        d.addProperty("chargingState", "Charging")
        d.addProperty("chargingStateTxt", "充电中")
    } else {
        active ?: throw ApiError(409, "车辆未在充电")
        active.addProperty("charge_status", "completed")
        active.addProperty("charge_state", "Stopped")
        active.addProperty("end_battery_level", level)
        active.addProperty("finished_at", now())
        d.addProperty("chargingState", "Stopped")
        d.addProperty("chargingStateTxt", "已停止")
    }
}
