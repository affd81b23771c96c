/*
 * Renders the collapsible, reorderable cards of a vehicle control screen: trip, climate, charging,
 * advanced and vehicle-info modules. Each public module fills in a title, icon and one-line
 * summary for the shared card frame, and passes the selection and drag values and callbacks
 * straight through, so the caller decides which card is expanded and where a dragged card sits.
 * Editable values (temperatures, charge limit, speed limit, PIN) live in local remembered state.
 * They reach the vehicle only when the user taps a row's action button, which hands the local
 * value to a callback. Most local state is keyed on the incoming reported value, so fresh vehicle
 * data replaces an edit that was never sent.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.dalrorel.ty.data.api.TeslaTelemetryTripStatus
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.VehicleBatteryHealthSnapshot
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripDashboardSummary
import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.displayChargePortStatusText
import com.dalrorel.ty.utils.displayChargeStateText
import com.dalrorel.ty.utils.formatChargeEventTime
import java.util.Locale

/**
 * The frame every control module shares: a header that selects (expands) the module, a drag handle that
 * reorders it after a long press, and the module's controls while it is selected.
 */
@Composable
private fun ControlModuleCard(
    title: String,
    icon: CarIcon,
    summary: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Raising zIndex while dragging keeps the moving card drawn above the neighbours it passes
    // over as translationY shifts it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                // The offset is applied in the graphics layer, so the card moves visually without
                // changing layout. Siblings keep their slots until the caller reorders the list,
                // and the 1.02 scale gives lift feedback only during a drag.
                translationY = dragOffset
                if (isDragging) {
                    scaleX = 1.02f
                    scaleY = 1.02f
                }
            }
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Tapping anywhere in the header reports through onClick, which the caller uses to change
        // selection; the drag handle inside it has its own pointer input.
        Row(
            modifier = Modifier.fillMaxWidth().noRippleClickable(onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CarIconView(icon, null, Modifier.size(20.dp), tint = ThemeColor.font)
            Spacer(Modifier.width(8.dp))
            Text(title, modifier = Modifier.weight(1f), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(summary, color = ThemeColor.fontSecondary, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            CarIconView(
                CarIcons.Drag,
                "拖动排序",
                Modifier.size(18.dp).pointerInput(onStartDrag, onDrag, onDragEnd) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { onStartDrag() },
                        onDrag = { change, amount ->
                            change.consume()
                            onDrag(amount.y)
                        },
                        onDragEnd = onDragEnd,
                        onDragCancel = onDragEnd,
                    )
                },
                tint = ThemeColor.fontSecondary
            )
            // The chevron turns 180 degrees while the card is selected.
            CarIconView(CarIcons.Chevron, null, Modifier.size(20.dp).rotate(if (isSelected) 180f else 0f), tint = ThemeColor.fontSecondary)
        }
        // Collapsed cards compose none of their controls.
        if (isSelected) content()
    }
}

/**
 * The label takes the spare width and the value sits at the right. A text button appears only when
 * action is non-null, and onAction defaults to a no-op.
 */
@Composable
private fun ModuleRow(label: String, value: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 14.sp)
        Text(value, color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (action != null) {
            TextButton(onClick = onAction) { Text(action, color = ThemeColor.primary) }
        }
    }
}

/** A value with − and + buttons, kept within [range] in steps of [step]. */
@Composable
private fun ModuleStepper(label: String, value: Double, step: Double, range: ClosedFloatingPointRange<Double>, format: (Double) -> String, onChange: (Double) -> Unit) {
    // Each button clamps the neighbouring value into range. For example, with value 27.5, step 0.5
    // and range 15..28, + gives 28.0 and a second + stays at 28.0. A value that starts outside the
    // range is shown as it is, and the first press moves it in: 30 with − gives 29.5, which is
    // clamped to 28.0.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 14.sp)
        TextButton(onClick = { onChange((value - step).coerceIn(range)) }) { Text("−", color = ThemeColor.font, fontSize = 18.sp) }
        Text(format(value), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = { onChange((value + step).coerceIn(range)) }) { Text("+", color = ThemeColor.font, fontSize = 18.sp) }
    }
}

/**
 * Locale.US keeps the decimal separator a dot, so 12345 meters gives "12.3 km".
 */
private fun formatKm(meters: Int) = String.format(Locale.US, "%.1f km", meters / 1000.0)

@Composable
fun VehicleTripModule(
    status: TeslaTelemetryTripStatus?,
    vehicleTripSessions: List<VehicleTripSession>,
    currentTrip: VehicleTripSession?,
    previousTrip: VehicleTripSession?,
    hasTripData: Boolean,
    summary: VehicleTripDashboardSummary?,
    vehicleChargeSessions: List<VehicleChargeSession>,
    batteryHealthSnapshots: List<VehicleBatteryHealthSnapshot>,
    currentCharge: VehicleChargeSession?,
    lastCharge: VehicleChargeSession?,
    hasActiveCharge: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onOpenTripDashboard: () -> Unit,
    onOpenTripDetail: (Long) -> Unit,
) {
    val tripSummary = summary?.tripSummary
    // With 3 trips and 12345 m this month the header reads "本月3次 · 12.3 km". The header is blank
    // when there is no summary.
    ControlModuleCard(
        title = "行程",
        icon = CarIcons.Trip,
        summary = tripSummary?.let { "本月${it.monthTripCount}次 · ${formatKm(it.monthDistanceMeters)}" } ?: "",
        isSelected = isSelected, onClick = onClick, isDragging = isDragging, dragOffset = dragOffset,
        onStartDrag = onStartDrag, onDrag = onDrag, onDragEnd = onDragEnd,
    ) {
        // A running trip takes precedence over the previous one. A trip card appears only when
        // hasTripData is also true.
        val trip = currentTrip ?: previousTrip
        if (hasTripData && trip != null) {
            // The label reads "进行中" for an active trip and "查看轨迹" otherwise, and a tap opens the
            // detail for that trip's id.
            VehicleTripJourneyCard(
                trip = trip,
                onClick = { onOpenTripDetail(trip.id) },
                primaryActionLabel = if (trip.isActive) "进行中" else "查看轨迹",
            )
        } else {
            Text("暂无行程记录", color = ThemeColor.fontSecondary, fontSize = 14.sp)
        }
        // The count uses the server's tripSessionCount and falls back to the size of the loaded
        // list when status or that field is null.
        ModuleRow("行程与成本", "共 ${status?.tripSessionCount ?: vehicleTripSessions.size} 次", "查看", onOpenTripDashboard)
    }
}

@Composable
fun ClimateControlModule(
    info: TeslaVehicleDetailInfo?,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onSetTemps: (Double, Double) -> Unit,
) {
    // Each bound falls back on its own, so a vehicle reporting only a minimum still gets 28.0 as
    // its maximum.
    val range = (info?.minAvailTemp ?: 15.0)..(info?.maxAvailTemp ?: 28.0)
    // Keyed on the reported temperature: a new report discards any unsent local edit and re-seeds
    // it, with 22.0 when nothing is reported.
    var driverTemp by remember(info?.driverTemp) { mutableStateOf(info?.driverTemp ?: 22.0) }
    var passengerTemp by remember(info?.passengerTemp) { mutableStateOf(info?.passengerTemp ?: 22.0) }
    // Formats to one decimal with a dot, so 21.5 gives "21.5℃".
    val formatTemp = { t: Double -> String.format(Locale.US, "%.1f℃", t) }
    // listOfNotNull drops the inside-temperature part when it is unknown, while the on/off part is
    // always present, e.g. "车内 20.0℃ · 已开启". A null isClimateOn counts as off.
    ControlModuleCard(
        title = "空调",
        icon = CarIcons.Climate,
        summary = listOfNotNull(info?.insideTemp?.let { "车内 ${formatTemp(it)}" }, if (info?.isClimateOn == true) "已开启" else "已关闭").joinToString(" · "),
        isSelected = isSelected, onClick = onClick, isDragging = isDragging, dragOffset = dragOffset,
        onStartDrag = onStartDrag, onDrag = onDrag, onDragEnd = onDragEnd,
    ) {
        // The steppers only change local state; nothing is sent until the outside-temperature
        // row's action is tapped.
        ModuleStepper("主驾温度", driverTemp, 0.5, range, formatTemp) { driverTemp = it }
        ModuleStepper("副驾温度", passengerTemp, 0.5, range, formatTemp) { passengerTemp = it }
        // A single tap sends both locally chosen temperatures together.
        ModuleRow("车外温度", info?.outsideTemp?.let(formatTemp) ?: "--", "设置温度") { onSetTemps(driverTemp, passengerTemp) }
    }
}

@Composable
fun ChargingControlModule(
    info: TeslaVehicleDetailInfo?,
    summary: VehicleTripDashboardSummary?,
    vehicleChargeSessions: List<VehicleChargeSession>,
    batteryHealthSnapshots: List<VehicleBatteryHealthSnapshot>,
    currentCharge: VehicleChargeSession?,
    lastCharge: VehicleChargeSession?,
    hasActiveCharge: Boolean,
    vin: String?,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onOpenChargeDashboard: (Long) -> Unit,
    onSetChargeLimit: (Int) -> Unit,
    onToggleChargePort: () -> Unit,
    onToggleCharging: () -> Unit,
) {
    // The bounds default to 50..100 and are converted to Double for the stepper.
    val limitRange = (info?.chargeLimitSocMin ?: 50).toDouble()..(info?.chargeLimitSocMax ?: 100).toDouble()
    // Seeded from the reported limit, or 80 when none is reported, and re-seeded whenever the
    // reported limit changes.
    var chargeLimit by remember(info?.chargeLimitSoc) { mutableStateOf((info?.chargeLimitSoc ?: 80).toDouble()) }
    val stateText = displayChargeStateText(info?.chargingStateTxt, info?.chargingState)
    // stateText feeds both the summary and the status row. When it is blank it is dropped from the
    // summary and shown as "--" in the row, so battery 76 with a blank state gives a summary of
    // just "76%".
    ControlModuleCard(
        title = "充电",
        icon = CarIcons.Charging,
        summary = listOfNotNull(info?.batteryLevel?.let { "$it%" }, stateText.takeIf { it.isNotBlank() }).joinToString(" · "),
        isSelected = isSelected, onClick = onClick, isDragging = isDragging, dragOffset = dragOffset,
        onStartDrag = onStartDrag, onDrag = onDrag, onDragEnd = onDragEnd,
    ) {
        // Steps of 5 from a whole starting value stay whole, e.g. 80 goes to 85. toInt truncates
        // for display.
        ModuleStepper("充电上限", chargeLimit, 5.0, limitRange, { "${it.toInt()}%" }) { chargeLimit = it }
        // The action sends the stepper's local limit as an Int.
        ModuleRow("续航", info?.batteryRange?.let { "${it.toInt()} km" } ?: "--", "设置上限") { onSetChargeLimit(chargeLimit.toInt()) }
        // Only an explicit true counts as open; a null chargePort is treated as closed, so the
        // button offers to open the port.
        val portOpen = info?.chargePort == true
        ModuleRow("充电口", displayChargePortStatusText(info?.chargePort, info?.chargePortLatch), if (portOpen) "关闭充电口" else "打开充电口", onToggleChargePort)
        // The label compares the raw chargingState with "Charging", and any other value, null
        // included, offers to start. Both labels call the same toggle callback. After this row,
        // the active charge (or else the last one) gets a row that opens its dashboard by id.
        ModuleRow("充电状态", stateText.ifBlank { "--" }, if (info?.chargingState == "Charging") "停止充电" else "开始充电", onToggleCharging)
        (currentCharge ?: lastCharge)?.let { charge ->
            ModuleRow(
                if (charge.isActive) "本次充电" else "上次充电",
                formatChargeEventTime(charge.startedAt),
                "详情"
            ) { onOpenChargeDashboard(charge.id) }
        }
    }
}

@Composable
fun AdvancedControlModule(
    info: TeslaVehicleDetailInfo?,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onToggleSentry: () -> Unit,
    onToggleValet: () -> Unit,
    onRemoteStart: () -> Unit,
    onTriggerBoombox: () -> Unit,
    onSetSpeedLimit: (Int) -> Unit,
    onActivateSpeedLimit: (String, (Boolean) -> Unit) -> Unit,
    onDeactivateSpeedLimit: (String, (Boolean) -> Unit) -> Unit,
    onClearSpeedLimitPin: (String, (Boolean) -> Unit) -> Unit,
    vin: String?,
) {
    val speedLimitMode = info?.speedLimitMode
    val limitRange = (speedLimitMode?.minLimitMph ?: 50.0)..(speedLimitMode?.maxLimitMph ?: 140.0)
    // Seeded from currentLimitMph, or 120.0 when none is reported, within a default range of
    // 50..140. It is reset whenever the reported limit changes.
    var speedLimit by remember(speedLimitMode?.currentLimitMph) { mutableStateOf(speedLimitMode?.currentLimitMph ?: 120.0) }
    // Unkeyed, so the typed PIN survives vehicle data updates. It is cleared only by a successful
    // result.
    var pin by remember { mutableStateOf("") }
    // The PIN field empties once the vehicle has taken the PIN.
    val runPinAction = { action: SpeedLimitPinAction ->
        val onResult = { ok: Boolean -> if (ok) pin = "" }
        when (action) {
            // Both actions share the same onResult and pass the PIN as typed, which may be shorter
            // than four digits or empty.
            SpeedLimitPinAction.Activate -> onActivateSpeedLimit(pin, onResult)
            SpeedLimitPinAction.Deactivate -> onDeactivateSpeedLimit(pin, onResult)
        }
    }
    ControlModuleCard(
        title = "高级",
        icon = CarIcons.Advanced,
        summary = if (info?.sentryMode == true) "哨兵已开启" else "",
        isSelected = isSelected, onClick = onClick, isDragging = isDragging, dragOffset = dragOffset,
        onStartDrag = onStartDrag, onDrag = onDrag, onDragEnd = onDragEnd,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("哨兵模式", modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 14.sp)
            // The switch shows only the reported state and ignores the new checked value. It flips
            // when the updated info arrives, not on the tap itself.
            Switch(checked = info?.sentryMode == true, onCheckedChange = { onToggleSentry() })
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("代客模式", modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 14.sp)
            Switch(checked = info?.valetMode == true, onCheckedChange = { onToggleValet() })
        }
        // A null remoteStart counts as not active.
        ModuleRow("远程启动", if (info?.remoteStart?.active == true) "已开启" else "未开启", "启动", onRemoteStart)
        // The row has no value, only the play action.
        ModuleRow("Boombox", "", "播放", onTriggerBoombox)
        ModuleStepper("限速", speedLimit, 5.0, limitRange, { "${it.toInt()} km/h" }) { speedLimit = it }
        // The action sends the stepper's local speed limit, truncated to an Int.
        ModuleRow("限速模式", if (speedLimitMode?.active == true) "已开启" else "未开启", "设置限速") { onSetSpeedLimit(speedLimit.toInt()) }
        OutlinedTextField(
            value = pin,
            onValueChange = { value -> pin = value.filter { it.isDigit() }.take(4) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("限速密码（4 位数字）") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            colors = themeFieldColors(),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { runPinAction(SpeedLimitPinAction.Activate) }) { Text("开启限速", color = ThemeColor.primary) }
            TextButton(onClick = { runPinAction(SpeedLimitPinAction.Deactivate) }) { Text("关闭限速", color = ThemeColor.primary) }
            // Clearing the PIN follows the same rule as the two speed-limit actions: the field
            // empties only when the callback reports success.
            TextButton(onClick = { onClearSpeedLimitPin(pin) { ok -> if (ok) pin = "" } }) { Text("清除密码", color = ThemeColor.primary) }
        }
    }
}

@Composable
fun VehicleInfoModule(
    vehicleOdometerText: String,
    vehicleOwnershipText: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    isDragging: Boolean,
    dragOffset: Float,
    onStartDrag: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // The odometer text serves both as the header summary and as the first row; neither row has an
    // action.
    ControlModuleCard(
        title = "车辆信息",
        icon = CarIcons.VehicleInfo,
        summary = vehicleOdometerText,
        isSelected = isSelected, onClick = onClick, isDragging = isDragging, dragOffset = dragOffset,
        onStartDrag = onStartDrag, onDrag = onDrag, onDragEnd = onDragEnd,
    ) {
        ModuleRow("总里程", vehicleOdometerText)
        ModuleRow("车辆归属", vehicleOwnershipText)
    }
}
