/*
 * Backs the car screen with StateFlows that the UI observes while the ViewModel calls the Tesla
 * API and the app API. loadVehicles or pull-to-refresh goes through reloadAll, which either fills
 * the state with demo data or stores the vehicle list and then loadSelectedVehicle fetches detail,
 * trip status, summaries, session lists and battery health before starting a telemetry polling
 * job. That job runs only for a real vehicle and stops on demo, car switch, screen hidden and
 * onCleared. Vehicle commands go through runCommand, which allows one at a time through
 * commandLoadingId and refreshes the vehicle detail after success. User settings are applied
 * locally at once and then saved to the server.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.DemoVehicleData
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TeslaTelemetryJson
import com.dalrorel.ty.data.api.TeslaTelemetryTripStatus
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.TeslaVehicleInfo
import com.dalrorel.ty.data.api.UserSettingSaveRequest
import com.dalrorel.ty.data.api.VehicleBatteryHealthSnapshot
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripDashboardSummary
import com.dalrorel.ty.data.api.VehicleTripDetailResponse
import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.data.api.VehicleTripSessionListResponse
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.formatDurationSeconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 爱车页（资产页车辆卡片）的数据：绑定的特斯拉车辆、车辆状态与遥测、行程/充电/电池健康、车辆控制指令，
 * 以及快捷控制与模块顺序、地图模式这些用户设置。未登录或未绑定车辆时展示演示车数据。
 */
class CarViewModel : ViewModel() {
    /**
     * Both services come from the application singleton, so the ViewModel shares one client
     * instance with the rest of the app.
     */
    private val teslaApi = DalrorelApplication.teslaApiService
    private val apiService = DalrorelApplication.apiService

    private val _vehicles = MutableStateFlow<List<TeslaVehicleInfo>>(emptyList())
    val vehicles: StateFlow<List<TeslaVehicleInfo>> = _vehicles.asStateFlow()
    private val _selectedIndex = MutableStateFlow(0)
    val selectedIndex: StateFlow<Int> = _selectedIndex.asStateFlow()
    private val _vehicleDetail = MutableStateFlow<TeslaVehicleDetailInfo?>(null)
    val vehicleDetail: StateFlow<TeslaVehicleDetailInfo?> = _vehicleDetail.asStateFlow()
    private val _tripStatus = MutableStateFlow<TeslaTelemetryTripStatus?>(null)
    val tripStatus: StateFlow<TeslaTelemetryTripStatus?> = _tripStatus.asStateFlow()
    private val _summary = MutableStateFlow<VehicleTripDashboardSummary?>(null)
    val summary: StateFlow<VehicleTripDashboardSummary?> = _summary.asStateFlow()
    private val _tripSessions = MutableStateFlow<List<VehicleTripSession>>(emptyList())
    val tripSessions: StateFlow<List<VehicleTripSession>> = _tripSessions.asStateFlow()
    private val _chargeSessions = MutableStateFlow<List<VehicleChargeSession>>(emptyList())
    val chargeSessions: StateFlow<List<VehicleChargeSession>> = _chargeSessions.asStateFlow()
    private val _batteryHealthSnapshots = MutableStateFlow<List<VehicleBatteryHealthSnapshot>>(emptyList())
    val batteryHealthSnapshots: StateFlow<List<VehicleBatteryHealthSnapshot>> = _batteryHealthSnapshots.asStateFlow()
    private val _selectedTripDetail = MutableStateFlow<VehicleTripDetailResponse?>(null)
    val selectedTripDetail: StateFlow<VehicleTripDetailResponse?> = _selectedTripDetail.asStateFlow()
    private val _wakeUpStatus = MutableStateFlow(TeslaWakeUpStatus.Idle)
    val wakeUpStatus: StateFlow<TeslaWakeUpStatus> = _wakeUpStatus.asStateFlow()
    /**
     * Starts true so the screen shows demo data until a real vehicle list has loaded.
     */
    private val _isDemo = MutableStateFlow(true)
    val isDemo: StateFlow<Boolean> = _isDemo.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /** 车辆列表加载失败的提示；非空时页面显示“重试”。 */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    /** 正在执行的快捷控制 id（或模块指令名），按钮显示加载中。 */
    private val _commandLoadingId = MutableStateFlow<String?>(null)
    val commandLoadingId: StateFlow<String?> = _commandLoadingId.asStateFlow()
    private val _quickControlOrder = MutableStateFlow<List<String>>(emptyList())
    val quickControlOrder: StateFlow<List<String>> = _quickControlOrder.asStateFlow()
    private val _moduleOrder = MutableStateFlow<List<String>>(emptyList())
    val moduleOrder: StateFlow<List<String>> = _moduleOrder.asStateFlow()
    private val _isMapMode = MutableStateFlow(false)
    val isMapMode: StateFlow<Boolean> = _isMapMode.asStateFlow()

    /** 遥测流连续失败的次数，每收到一次数据清零（TelemetryStreamCollector）。 */
    internal var telemetryReconnectAttempt = 0
    /**
     * Handle of the polling loop; startTelemetry checks it so at most one loop runs.
     */
    private var telemetryJob: Job? = null
    /**
     * Kept so loadVehicles ignores calls while an earlier load is still running.
     */
    private var loadJob: Job? = null

    /**
     * Null when the list is empty (demo) or the index is out of range.
     */
    val selectedVehicle: TeslaVehicleInfo?
        get() = _vehicles.value.getOrNull(_selectedIndex.value)

    fun loadVehicles() {
        // Pull-to-refresh calls reloadAll directly and does not go through this guard.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            reloadAll()
            _isLoading.value = false
        }
    }

    suspend fun performPullToRefresh() {
        // The finally block clears the flag even when the coroutine is cancelled mid-request.
        _isRefreshing.value = true
        try {
            reloadAll()
        } finally {
            _isRefreshing.value = false
        }
    }

    /**
     * Every failure path ends in showDemo, so the screen is never left half filled; an API error
     * also keeps its message in errorMessage for the retry prompt.
     */
    private suspend fun reloadAll() {
        _errorMessage.value = null
        if (!UserSession.isLoggedIn()) {
            showDemo()
            return
        }
        try {
            val response = teslaApi.getVehicleList()
            val data = response.data
            if (!response.isSuccess || data == null) {
                _errorMessage.value = response.message
                showDemo()
                return
            }
            if (data.list.isEmpty()) {
                showDemo()
                return
            }
            _vehicles.value = data.list
            // A server index past the list is clamped, e.g. index 5 with 3 vehicles selects index
            // 2; the list is known to be non-empty here.
            _selectedIndex.value = data.index.coerceIn(0, data.list.lastIndex)
            _isDemo.value = false
            loadSelectedVehicle()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn a cancelled load
            // into demo mode.
            throw e
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: "加载失败"
            showDemo()
        }
    }

    /**
     * Stops telemetry first so a running poll cannot overwrite the demo detail with real data.
     */
    private fun showDemo() {
        stopTelemetry()
        _isDemo.value = true
        _vehicles.value = emptyList()
        _selectedIndex.value = 0
        _vehicleDetail.value = DemoVehicleData.demoDetailInfo
        _tripStatus.value = null
        _summary.value = DemoVehicleData.demoVehicleTripDashboardSummary
        _tripSessions.value = DemoVehicleData.demoVehicleTripSessions
        _chargeSessions.value = DemoVehicleData.demoVehicleChargeSessions
        _batteryHealthSnapshots.value = DemoVehicleData.demoBatteryHealthSnapshots
    }

    /** 当前车辆的状态、遥测行程状态、行程/充电汇总与列表、电池健康。 */
    private suspend fun loadSelectedVehicle() {
        // Does nothing while the index does not point at a vehicle.
        val vehicle = selectedVehicle ?: return
        // Each request is wrapped on its own, so one failure leaves that part of the state
        // unchanged and the rest still loads; telemetry starts after all of them.
        runCatching { teslaApi.getVehicleInfo() }.getOrNull()?.let { response ->
            response.data?.takeIf { response.isSuccess }?.let { applyVehicleDetail(it, source = "refresh") }
        }
        refreshTripStatus()
        runCatching { apiService.getVehicleTripDashboardSummary(vehicle.id) }.getOrNull()
            ?.takeIf { it.isSuccess }?.let { _summary.value = it.data }
        runCatching { apiService.getVehicleTripSessions(vehicle.id, "", SESSION_PREVIEW_LIMIT, 0) }.getOrNull()
            ?.takeIf { it.isSuccess }?.let { _tripSessions.value = it.data?.list.orEmpty() }
        runCatching { apiService.getVehicleChargeSessions(vehicle.id, "", SESSION_PREVIEW_LIMIT, 0) }.getOrNull()
            ?.takeIf { it.isSuccess }?.let { _chargeSessions.value = it.data?.list.orEmpty() }
        runCatching { apiService.getVehicleBatteryHealthSnapshots(vehicle.id, BATTERY_HEALTH_LIMIT) }.getOrNull()
            ?.takeIf { it.isSuccess }?.let { _batteryHealthSnapshots.value = it.data?.list.orEmpty() }
        startTelemetry()
    }

    private suspend fun refreshTripStatus() {
        runCatching { teslaApi.getTelemetryTripStatus() }.getOrNull()
            ?.takeIf { it.isSuccess }?.let { _tripStatus.value = it.data }
    }

    /**
     * Public so the telemetry collector, the wake-up check and commands all write the detail
     * through one place; source only appears in the log line.
     */
    fun applyVehicleDetail(detail: TeslaVehicleDetailInfo, source: String) {
        println("🚗 [CarViewModel] 车辆状态更新 source=$source state=${detail.carState}")
        _vehicleDetail.value = detail
    }

    /** 车辆状态的展示文字；休眠或离线时为空，卡片据此显示“休眠中”。 */
    val carStateText: String
        get() = _vehicleDetail.value?.takeUnless { isAsleep(it) }?.carStateTxt.orEmpty()

    /**
     * False in demo mode, and false while no detail has loaded, because the null comparison with
     * true fails.
     */
    val canWakeUp: Boolean
        get() = !_isDemo.value && _vehicleDetail.value?.let(::isAsleep) == true

    /** 休眠了多久，如“2小时5分”。 */
    val sleepInfo: String?
        get() = _tripStatus.value?.sleepReferenceAt?.takeIf { it > 0 }?.let {
            // sleepReferenceAt is compared with currentTimeMillis, so it is in milliseconds;
            // 7,500,000 ms of sleep gives 7,500 seconds, which is 2 hours 5 minutes.
            formatDurationSeconds(((System.currentTimeMillis() - it) / 1000).toInt())
        }

    private fun isAsleep(detail: TeslaVehicleDetailInfo) = detail.carState == "asleep" || detail.carState == "offline"

    // ===== 遥测 =====

    /** 车辆遥测：可见期间定时拉取带 telemetry 字段的车辆状态。 */
    private fun telemetryStream(): Flow<TeslaVehicleDetailInfo> = flow {
        // Loops until the collecting coroutine is cancelled; a failed response throws out of the
        // flow so startTelemetry can back off and start a new stream.
        while (true) {
            val response = teslaApi.getVehicleInfoWithTelemetryRaw()
            if (!response.isSuccess) throw IllegalStateException(response.message)
            // A body that does not parse emits nothing, and the loop still waits a full interval
            // before the next request.
            TeslaTelemetryJson.parseVehicleDetail(response.data)?.let { emit(it) }
            delay(TELEMETRY_INTERVAL_MS)
        }
    }

    private fun startTelemetry() {
        // Demo mode never polls, and a second call while the job is alive is ignored.
        if (_isDemo.value || telemetryJob?.isActive == true) return
        telemetryJob = viewModelScope.launch {
            while (isActive) {
                try {
                    telemetryStream().collect(TelemetryStreamCollector(this@CarViewModel))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The wait grows with consecutive failures and is capped: attempt 1 waits 10
                    // s, 3 waits 30 s, 6 and later wait 60 s.
                    telemetryReconnectAttempt++
                    delay((TELEMETRY_INTERVAL_MS * telemetryReconnectAttempt).coerceAtMost(TELEMETRY_MAX_BACKOFF_MS))
                }
            }
        }
    }

    private fun stopTelemetry() {
        telemetryJob?.cancel()
        telemetryJob = null
    }

    fun onCarScreenVisible() {
        startTelemetry()
    }

    fun onCarScreenHidden() {
        stopTelemetry()
    }

    // ===== 车辆切换、绑定 =====

    fun switchCar(index: Int) {
        // Tapping the current car or an index outside the list does nothing.
        if (index == _selectedIndex.value || index !in _vehicles.value.indices) return
        viewModelScope.launch {
            val response = runCatching { teslaApi.switchCar(index) }.getOrElse { e ->
                NotificationManager.showError("切换车辆失败", e.message)
                return@launch
            }
            if (!response.isSuccess) {
                NotificationManager.showError("切换车辆失败", response.message)
                return@launch
            }
            // getVehicleInfo and the telemetry calls take no vehicle id, so the server-side switch
            // has to succeed before the local index changes and data reloads; the old detail is
            // cleared so the previous car's state is not shown meanwhile.
            stopTelemetry()
            _selectedIndex.value = index
            _vehicleDetail.value = null
            loadSelectedVehicle()
        }
    }

    /** 特斯拉授权页地址；失败时提示并返回 null。 */
    suspend fun fetchAuthUrl(): String? {
        val response = runCatching { teslaApi.getAuthUrl() }.getOrElse { e ->
            NotificationManager.showError("获取授权地址失败", e.message)
            return null
        }
        // A successful response with a blank URL counts as failure too, so callers get either a
        // usable address or null.
        if (!response.isSuccess || response.data.isNullOrBlank()) {
            NotificationManager.showError("获取授权地址失败", response.message)
            return null
        }
        return response.data
    }

    /** 授权页跳转回的地址（含 code）交给后端完成绑定，然后重新加载车辆。 */
    fun submitTeslaAuth(authUrl: String, redirectUrl: String) {
        viewModelScope.launch {
            val response = runCatching { teslaApi.loginWithUrls(authUrl, redirectUrl) }.getOrElse { e ->
                NotificationManager.showError("认证失败", e.message)
                return@launch
            }
            if (response.isSuccess) {
                NotificationManager.showSuccess("特斯拉认证成功")
                // Reloading after binding replaces the demo data with the newly bound vehicle.
                reloadAll()
            } else {
                NotificationManager.showError("认证失败", response.message)
            }
        }
    }

    fun unbindTesla() {
        viewModelScope.launch {
            val response = runCatching { teslaApi.unbindTesla() }.getOrElse { e ->
                NotificationManager.showError("解绑失败", e.message)
                return@launch
            }
            if (response.isSuccess) {
                NotificationManager.showSuccess("已解绑特斯拉")
                // After unbinding, reloadAll usually finds no vehicles and falls back to demo
                // data.
                reloadAll()
            } else {
                NotificationManager.showError("解绑失败", response.message)
            }
        }
    }

    // ===== 唤醒 =====

    fun wakeUp() {
        // Only Idle or Failed may start a wake-up, so taps during WakingUp or Checking are
        // ignored.
        if (_wakeUpStatus.value != TeslaWakeUpStatus.Idle && _wakeUpStatus.value != TeslaWakeUpStatus.Failed) return
        viewModelScope.launch {
            _wakeUpStatus.value = TeslaWakeUpStatus.WakingUp
            // A thrown error and an unsuccessful response are treated the same: state becomes
            // Failed.
            val response = runCatching { teslaApi.wakeUp() }.getOrNull()
            if (response?.isSuccess != true) {
                _wakeUpStatus.value = TeslaWakeUpStatus.Failed
                NotificationManager.showError("唤醒失败", response?.message)
                return@launch
            }
            _wakeUpStatus.value = TeslaWakeUpStatus.Checking
            // Polls up to 5 times, 2 s apart; each detail received is shown even while still
            // asleep, and the first awake one ends the loop at Idle. After the fifth attempt, with
            // its delay, the state becomes Failed.
            repeat(WAKE_CHECK_ATTEMPTS) {
                val detail = runCatching { teslaApi.getVehicleInfo() }.getOrNull()?.takeIf { it.isSuccess }?.data
                if (detail != null) {
                    applyVehicleDetail(detail, source = "wake-up")
                    if (!isAsleep(detail)) {
                        refreshTripStatus()
                        _wakeUpStatus.value = TeslaWakeUpStatus.Idle
                        return@launch
                    }
                }
                delay(WAKE_CHECK_INTERVAL_MS)
            }
            _wakeUpStatus.value = TeslaWakeUpStatus.Failed
        }
    }

    // ===== 车辆控制 =====

    /**
     * 执行一条车辆指令：按钮 [id] 显示加载中；成功后提示 [label] 并刷新车辆状态，失败时显示后端返回的原因。
     */
    private fun runCommand(id: String, label: String, onResult: ((Boolean) -> Unit)? = null, call: suspend () -> ApiResponse<Any>) {
        // While a command's id is set, further calls are ignored, so only one vehicle command runs
        // at a time.
        if (_commandLoadingId.value != null) return
        viewModelScope.launch {
            _commandLoadingId.value = id
            val ok = try {
                val response = call()
                if (response.isSuccess) {
                    NotificationManager.showSuccess(label)
                    // A failed refresh after a successful command is ignored; the success message
                    // has already been shown.
                    runCatching { teslaApi.getVehicleInfo() }.getOrNull()?.takeIf { it.isSuccess }?.data
                        ?.let { applyVehicleDetail(it, source = "command") }
                } else {
                    NotificationManager.showError("操作失败", response.message)
                }
                response.isSuccess
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                NotificationManager.showError("操作失败", e.message ?: "网络异常")
                false
            } finally {
                // Cleared before onResult runs, so a callback may start another command at once.
                _commandLoadingId.value = null
            }
            // Only the speed-limit calls pass onResult; it receives true only when the server
            // reported success.
            onResult?.invoke(ok)
        }
    }

    /** 快捷控制按钮：按当前车辆状态决定开或关。 */
    fun onQuickControlTap(id: String) {
        // The current detail decides the direction of toggles; with no detail loaded, lock sends
        // unlock and window sends vent, since only an explicit unlocked state or a non-zero window
        // value selects the other branch. Unknown ids do nothing.
        val detail = _vehicleDetail.value
        when (id) {
            "lock" -> if (detail?.carLocked == false) {
                runCommand(id, "已上锁") { teslaApi.lockDoor(1) }
            } else {
                runCommand(id, "已解锁") { teslaApi.lockDoor(0) }
            }
            "horn" -> runCommand(id, "已鸣笛") { teslaApi.honkHorn() }
            "lights" -> runCommand(id, "已闪灯") { teslaApi.flashLights() }
            "climate" -> toggleClimate(id)
            "trunk" -> runCommand(id, "后备箱已操作") { teslaApi.actuateTrunk("rear") }
            "frontTrunk" -> runCommand(id, "前备箱已操作") { teslaApi.actuateTrunk("front") }
            "window", "vent" -> if ((detail?.carWindow ?: 0) != 0) {
                runCommand(id, "车窗已关闭") { teslaApi.toggleWindowVent(0) }
            } else {
                runCommand(id, "车窗已通风") { teslaApi.toggleWindowVent(1) }
            }
            "start" -> remoteStart(id)
            "sentry" -> toggleSentry(id)
            "charge" -> toggleChargePort(id)
        }
    }

    private fun toggleClimate(id: String) {
        // A null detail counts as off, so the first tap without data sends turn-on (1).
        val on = _vehicleDetail.value?.isClimateOn == true
        runCommand(id, if (on) "空调已关闭" else "空调已开启") { teslaApi.toggleAutoClimate(if (on) 0 else 1) }
    }

    fun setTemps(driverTemp: Double, passengerTemp: Double) =
        runCommand("temps", "温度已设置") { teslaApi.setTemps(driverTemp, passengerTemp) }

    fun setChargeLimit(percent: Int) =
        runCommand("chargeLimit", "充电上限已设为$percent%") { teslaApi.setChargeLimit(percent) }

    fun toggleChargePort(id: String = "charge") {
        // Sends the opposite of the current state: 0 to close when open, 1 to open otherwise.
        val open = _vehicleDetail.value?.chargePort == true
        runCommand(id, if (open) "充电口已关闭" else "充电口已打开") { teslaApi.toggleChargePort(if (open) 0 else 1) }
    }

    fun toggleCharging() {
        // Only the exact state string "Charging" counts as charging; any other value sends start
        // (1).
        val charging = _vehicleDetail.value?.chargingState == "Charging"
        runCommand("charging", if (charging) "已停止充电" else "已开始充电") { teslaApi.toggleCharging(if (charging) 0 else 1) }
    }

    fun toggleSentry(id: String = "sentry") {
        val on = _vehicleDetail.value?.sentryMode == true
        runCommand(id, if (on) "哨兵模式已关闭" else "哨兵模式已开启") { teslaApi.toggleSentry(if (on) 0 else 1) }
    }

    fun toggleValet() {
        val on = _vehicleDetail.value?.valetMode == true
        // This endpoint takes the new state as the string "true" or "false" instead of 1/0.
        runCommand("valet", if (on) "代客模式已关闭" else "代客模式已开启") { teslaApi.toggleValetMode((!on).toString()) }
    }

    fun remoteStart(id: String = "start") = runCommand(id, "远程启动已开启") { teslaApi.remoteStartDrive() }

    fun triggerBoombox() = runCommand("boombox", "已播放") { teslaApi.boombox() }

    fun setSpeedLimit(limit: Int) = runCommand("speedLimit", "限速已设为$limit km/h") { teslaApi.setSpeedLimit(limit) }

    fun activateSpeedLimit(pin: String, onResult: (Boolean) -> Unit) =
        runCommand("speedLimitMode", "限速模式已开启", onResult) { teslaApi.toggleSpeedLimit(pin, 1) }

    fun deactivateSpeedLimit(pin: String, onResult: (Boolean) -> Unit) =
        runCommand("speedLimitMode", "限速模式已关闭", onResult) { teslaApi.toggleSpeedLimit(pin, 0) }

    fun clearSpeedLimitPin(pin: String, onResult: (Boolean) -> Unit) =
        runCommand("speedLimitPin", "限速密码已清除", onResult) { teslaApi.clearSpeedLimitPin(pin) }

    // ===== 行程与充电 =====

    /** 行程分页；演示车从演示数据中截取。失败时抛出后端的原因。 */
    suspend fun fetchTripSessions(limit: Int, offset: Int): VehicleTripSessionListResponse {
        // Demo mode and a missing vehicle both page through the demo list, e.g. limit 10, offset
        // 10 over 12 demo trips returns 2 trips with total 12.
        val vehicle = selectedVehicle
        if (_isDemo.value || vehicle == null) {
            val all = DemoVehicleData.demoVehicleTripSessions
            return VehicleTripSessionListResponse(all.drop(offset).take(limit), all.size, limit, offset)
        }
        val response = apiService.getVehicleTripSessions(vehicle.id, "", limit, offset)
        // Unlike the other loaders this throws, so the paging caller can show the error.
        if (!response.isSuccess) throw IllegalStateException(response.message)
        return response.data ?: VehicleTripSessionListResponse()
    }

    fun loadTripDetail(tripId: Long) {
        // Demo detail is set synchronously; real detail arrives later through selectedTripDetail.
        if (_isDemo.value) {
            _selectedTripDetail.value = DemoVehicleData.demoTripDetail(tripId)
            return
        }
        viewModelScope.launch {
            val response = runCatching { apiService.getVehicleTripDetail(tripId, TRIP_POINT_LIMIT) }.getOrNull()
            if (response?.isSuccess == true) {
                _selectedTripDetail.value = response.data
            } else {
                NotificationManager.showError("行程加载失败", response?.message)
            }
        }
    }

    fun clearSelectedTripDetail() {
        _selectedTripDetail.value = null
    }

    // ===== 用户设置：快捷控制顺序、模块顺序、地图模式 =====

    fun loadUserSettings() {
        if (!UserSession.isLoggedIn()) return
        viewModelScope.launch {
            // The setting sits under two levels of data; any failure or null leaves the current
            // orders and map mode unchanged.
            val setting = runCatching { apiService.getUserSetting() }.getOrNull()?.takeIf { it.isSuccess }?.data?.data
                ?: return@launch
            _quickControlOrder.value = setting.quickControlsOrder
            _moduleOrder.value = setting.controlModulesOrder
            _isMapMode.value = setting.mapMode == 1
        }
    }

    private fun saveUserSetting(request: UserSettingSaveRequest) {
        // Logged-out users keep the local change only; nothing is sent.
        if (!UserSession.isLoggedIn()) return
        viewModelScope.launch {
            val response = runCatching { apiService.saveUserSetting(request) }.getOrNull()
            if (response?.isSuccess != true) NotificationManager.showError("保存设置失败", response?.message)
        }
    }

    fun updateQuickControlOrder(order: List<String>) {
        // The local value changes first so the UI reacts at once; a failed save only shows an
        // error and does not restore the old order.
        _quickControlOrder.value = order
        saveUserSetting(UserSettingSaveRequest(quickControlsOrder = order))
    }

    fun updateModuleOrder(order: List<String>) {
        _moduleOrder.value = order
        saveUserSetting(UserSettingSaveRequest(controlModulesOrder = order))
    }

    fun toggleMapMode() {
        // The request carries only the new map mode, as 1 for map and 0 otherwise.
        _isMapMode.value = !_isMapMode.value
        saveUserSetting(UserSettingSaveRequest(mapMode = if (_isMapMode.value) 1 else 0))
    }

    override fun onCleared() {
        // The telemetry job runs in viewModelScope; it is stopped explicitly here as well.
        stopTelemetry()
    }

    private companion object {
        const val SESSION_PREVIEW_LIMIT = 10
        const val BATTERY_HEALTH_LIMIT = 30
        const val TRIP_POINT_LIMIT = 500
        const val TELEMETRY_INTERVAL_MS = 10_000L
        const val TELEMETRY_MAX_BACKOFF_MS = 60_000L
        const val WAKE_CHECK_ATTEMPTS = 5
        const val WAKE_CHECK_INTERVAL_MS = 2_000L
    }
}
