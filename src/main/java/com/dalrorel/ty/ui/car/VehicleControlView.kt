/*
 * Builds the vehicle control screen: a quick-controls strip, a slot host, a block of four function
 * buttons, and a vertical list of control modules that the user can reorder by dragging. The
 * module list is drawn from localModules, a local copy of the caller's moduleOrder after it passes
 * through normalizeControlModuleOrder. Each module composable receives the startDrag, onDrag and
 * onDragEnd lambdas created here, and these reorder that copy live using the per-module bounds
 * recorded in boundsMap during layout. A drag starts in startDrag, which only takes effect once
 * the module has been measured, and finishes in onDragEnd, which clears the drag state and reports
 * a changed order through onModuleOrderChanged. While a drag is active, vertical scrolls and
 * flings are swallowed and the tab-swipe observer on the module list is switched off.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.TeslaTelemetryTripStatus
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.TeslaVehicleInfo
import com.dalrorel.ty.data.api.VehicleBatteryHealthSnapshot
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripDashboardSummary
import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.ui.components.CustomContentSlotHost

/**
 * Renders the screen from caller-owned data and reports user actions through the callbacks. The
 * only state kept here is the module selection and the drag and reorder state. The module order is
 * therefore only persisted by the caller: it must pass the list it receives from
 * onModuleOrderChanged back in as moduleOrder, or the list reverts once the drag ends.
 */
@Composable
fun VehicleControlView(
    info: TeslaVehicleDetailInfo?,
    vehicleInfo: TeslaVehicleInfo?,
    miniMapLabel: String?,
    vehicleOdometerText: String,
    vehicleOwnershipText: String,
    compactFunctionRow: Boolean,
    moduleOrder: List<String>,
    quickControls: List<QuickControlUi>,
    onQuickControlTap: (String) -> Unit,
    onQuickControlsEdit: () -> Unit,
    onModuleOrderChanged: (List<String>) -> Unit,
    onMapClick: () -> Unit,
    onOpenWheel: () -> Unit,
    onOpenGroupBuy: () -> Unit,
    onOpenAccessories: () -> Unit,
    onOpenToolbox: () -> Unit,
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
    onOpenTripDashboard: () -> Unit,
    onOpenTripDetail: (Long) -> Unit,
    onOpenChargeDashboard: (Long) -> Unit,
    vin: String?,
    onSetTemps: (Double, Double) -> Unit,
    onSetChargeLimit: (Int) -> Unit,
    onToggleChargePort: () -> Unit,
    onToggleCharging: () -> Unit,
    onToggleSentry: () -> Unit,
    onToggleValet: () -> Unit,
    onRemoteStart: () -> Unit,
    onTriggerBoombox: () -> Unit,
    onSetSpeedLimit: (Int) -> Unit,
    onActivateSpeedLimit: (String, (Boolean) -> Unit) -> Unit,
    onDeactivateSpeedLimit: (String, (Boolean) -> Unit) -> Unit,
    onClearSpeedLimitPin: (String, (Boolean) -> Unit) -> Unit,
    onSwipePrevious: (() -> Unit)? = null,
    onSwipeNext: (() -> Unit)? = null,
    quickControlLoadingId: String? = null
) {
    val density = LocalDensity.current
    // The swipe callbacks are optional; with both null the modifier is still built and applied to
    // the function-button area below.
    val tabSwipeModifier = Modifier.carTabSwipeGesture(
        onSwipeToPreviousTab = onSwipePrevious,
        onSwipeToNextTab = onSwipeNext
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A non-null quickControlLoadingId marks which quick control is awaiting a result; null
        // means none is.
        DraggableQuickControlsContainer(
            controls = quickControls,
            onEditRequested = onQuickControlsEdit,
            onControlTap = onQuickControlTap,
            loadingId = quickControlLoadingId
        )

        // The string key identifies this position, so content registered for it appears between
        // the quick controls and the function buttons.
        CustomContentSlotHost("vehicle_controls_below_quick")

        // Only the function-button area carries tabSwipeModifier. The module list below uses its
        // own observer, which can be turned off during drags.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(tabSwipeModifier),
            contentAlignment = Alignment.TopStart
        ) {
            // Compact mode drops the mini map and shows the same four destinations as equal-width
            // horizontal buttons in one row. The non-compact branch wires the same four callbacks.
            if (compactFunctionRow) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    VehicleFunctionButton(
                        iconRes = R.drawable.ic_wheel_custom,
                        title = "轮毂",
                        modifier = Modifier.weight(1f),
                        layout = VehicleFunctionLayout.Horizontal,
                        onClick = onOpenWheel
                    )
                    VehicleFunctionButton(
                        iconRes = R.drawable.ic_groupbuy,
                        title = "维护",
                        modifier = Modifier.weight(1f),
                        layout = VehicleFunctionLayout.Horizontal,
                        onClick = onOpenGroupBuy
                    )
                    VehicleFunctionButton(
                        iconRes = R.drawable.ic_accessories,
                        title = "配件",
                        modifier = Modifier.weight(1f),
                        layout = VehicleFunctionLayout.Horizontal,
                        onClick = onOpenAccessories
                    )
                    VehicleFunctionButton(
                        iconRes = R.drawable.ic_toolbox,
                        title = "工具",
                        modifier = Modifier.weight(1f),
                        layout = VehicleFunctionLayout.Horizontal,
                        onClick = onOpenToolbox
                    )
                }
            } else {
                // Non-compact layout: a fixed 160dp map on the left, and the remaining width split
                // into two rows of two weighted buttons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every coordinate is null while info is null, so the map must cope with
                    // missing positions.
                    VehicleMiniMap(
                        latitude = info?.latitude,
                        longitude = info?.longitude,
                        nativeLatitude = info?.nativeLatitude,
                        nativeLongitude = info?.nativeLongitude,
                        onMapClick = onMapClick,
                        modifier = Modifier
                            .size(160.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        iconSize = 50.dp
                    )
                    // weight(1f) gives this column all the width left after the map and the 16dp
                    // gap.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            VehicleFunctionButton(
                                iconRes = R.drawable.ic_wheel_custom,
                                title = "轮毂",
                                modifier = Modifier.weight(1f),
                                onClick = onOpenWheel
                            )
                            VehicleFunctionButton(
                                iconRes = R.drawable.ic_groupbuy,
                                title = "维修养护",
                                modifier = Modifier.weight(1f),
                                onClick = onOpenGroupBuy
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            VehicleFunctionButton(
                                iconRes = R.drawable.ic_accessories,
                                title = "配件",
                                modifier = Modifier.weight(1f),
                                onClick = onOpenAccessories
                            )
                            VehicleFunctionButton(
                                iconRes = R.drawable.ic_toolbox,
                                title = "工具",
                                modifier = Modifier.weight(1f),
                                onClick = onOpenToolbox
                            )
                        }
                    }
                }
            }
        }

        // Holds at most one selected module id at a time. Tapping another module replaces the
        // selection, and tapping the selected one clears it.
        var selectedModuleId by remember { mutableStateOf<String?>(null) }
        // A local copy is mutated on every reorder step, so the list rearranges during a drag
        // without waiting for the caller to update moduleOrder.
        var localModules by remember { mutableStateOf(normalizeControlModuleOrder(moduleOrder)) }
        val haptics = LocalHapticFeedback.current
        // draggingId is the module being dragged, or null when idle. dragOffset is that module's
        // visual offset from dragBaseCenter, and dragBaseCenter is the slot center it is measured
        // against; 0f in dragBaseCenter means unset.
        var draggingId by remember { mutableStateOf<String?>(null) }
        var dragOffset by remember { mutableStateOf(0f) }
        var dragBaseCenter by remember { mutableStateOf(0f) }
        // Vertical bounds of each module Box relative to the module Column, keyed by module id and
        // refreshed on every layout pass. onDrag compares centers taken from this map.
        val boundsMap = remember { mutableStateMapOf<String, ModuleBounds>() }
        // While a module is dragged, vertical scroll is consumed so the list does not scroll along.
        val nestedScrollConnection = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Only scrolls whose vertical component dominates are taken during a drag, and
                    // only the y part is consumed. Horizontal movement still reaches the parent.
                    return if (draggingId != null && kotlin.math.abs(available.y) > kotlin.math.abs(available.x)) {
                        Offset(x = 0f, y = available.y)
                    } else {
                        Offset.Zero
                    }
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    // Returning all available velocity during a drag stops a fling from scrolling
                    // the parent after the finger lifts.
                    return if (draggingId != null) available else Velocity.Zero
                }
            }
        }

        // The snapshot is used as the effect key, so the effect restarts whenever a drag begins or
        // ends, and also when moduleOrder changes.
        val currentDraggingId = draggingId
        LaunchedEffect(moduleOrder, currentDraggingId) {
            // Resyncing is skipped mid-drag so a new moduleOrder from the caller cannot undo the
            // live reorder. When the drag ends, the effect reruns and loads moduleOrder again.
            if (draggingId == null) {
                localModules = normalizeControlModuleOrder(moduleOrder)
            }
        }
        // enabled is false during a drag, so the reorder gesture is not also handed to the swipe
        // callbacks. The thresholds passed here apply only to this list, not to the
        // function-button area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .nestedScroll(nestedScrollConnection)
                .then(
                    Modifier.carTabSwipeObserveGesture(
                        enabled = draggingId == null,
                        minimumTranslationDp = 96f,
                        minimumHorizontalRatio = 1.2f,
                        onSwipeToPreviousTab = onSwipePrevious,
                        onSwipeToNextTab = onSwipeNext
                    )
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Ids that ControlModuleType.fromId cannot resolve are skipped rather than rendered.
            localModules.forEach { moduleId ->
                val module = ControlModuleType.fromId(moduleId) ?: return@forEach
                // Keying by id keeps each module's remembered lambdas and state with that module
                // when localModules is reordered. Without the key, state would follow list
                // position and be swapped between modules mid-drag.
                key(module.id) {
                    val isSelected = selectedModuleId == module.id
                    val isDragging = draggingId == module.id
                    // Bounds are recorded for the Box that wraps each module, so they include
                    // everything the module draws.
                    Box(
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            val offset = coordinates.positionInParent()
                            val height = coordinates.size.height.toFloat()
                            boundsMap[module.id] = ModuleBounds(top = offset.y, bottom = offset.y + height)
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Does nothing if the module has not been laid out yet, so a drag can only
                        // start after the first layout pass. It resets the offset and anchors
                        // dragBaseCenter to the module's current center.
                        val startDrag = remember(haptics, module.id) {
                            {
                                val bounds = boundsMap[module.id]
                                if (bounds != null) {
                                    draggingId = module.id
                                    dragOffset = 0f
                                    dragBaseCenter = bounds.center
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            }
                        }
                        // Ignores deltas for any module other than the one being dragged. The
                        // state variables are delegated MutableState objects, so this remembered
                        // lambda always reads their current values.
                        val onDrag = remember(haptics, module.id) {
                            { delta: Float ->
                                if (draggingId == module.id) {
                                    val currentIndex = localModules.indexOf(module.id)
                                    val bounds = boundsMap[module.id]
                                    if (currentIndex != -1 && bounds != null) {
                                        val newOffset = dragOffset + delta
                                        // Falls back to the module's measured center when
                                        // dragBaseCenter still holds the 0f unset marker.
                                        val baseCenter = if (dragBaseCenter != 0f) dragBaseCenter else bounds.center
                                        val targetCenter = baseCenter + newOffset
                                        val ordered = localModules.filterNot { it == module.id }
                                        // The target slot is the number of other modules whose
                                        // center lies above the dragged card's center; modules
                                        // without recorded bounds count as infinitely low and are
                                        // never passed. Example: modules A, B and C with centers
                                        // 50, 150 and 250, dragging A by 120: targetCenter is 170,
                                        // only B's 150 is lower, so targetIndex is 1.
                                        val targetIndex = ordered.count { targetCenter > (boundsMap[it]?.center ?: Float.MAX_VALUE) }
                                            .coerceIn(0, localModules.lastIndex)
                                        // In the example, targetIndex 1 differs from currentIndex
                                        // 0, so the list becomes B, A, C.
                                        if (targetIndex != currentIndex) {
                                            // The new base is the center of the module that
                                            // occupied the target slot, taken from bounds measured
                                            // before the list re-lays out. In the example that is
                                            // B's center, 150. If that module has no bounds, the
                                            // old base is kept.
                                            val targetBounds = localModules.getOrNull(targetIndex)?.let { boundsMap[it] }
                                            dragBaseCenter = targetBounds?.center ?: baseCenter
                                            val updated = localModules.toMutableList().apply {
                                                val item = removeAt(currentIndex)
                                                add(targetIndex, item)
                                            }
                                            localModules = updated
                                            // Rebasing the offset keeps base plus offset equal to
                                            // targetCenter, so the card stays under the finger. In
                                            // the example the offset becomes 170 - 150 = 20.
                                            dragOffset = targetCenter - dragBaseCenter
                                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        } else {
                                            // With no slot change the offset simply accumulates
                                            // the delta.
                                            dragOffset = newOffset
                                        }
                                    }
                                }
                            }
                        }
                        // Re-created whenever moduleOrder or the callback changes, so the
                        // comparison below always uses the caller's latest order.
                        val onDragEnd = remember(moduleOrder, onModuleOrderChanged) {
                            {
                                val normalized = normalizeControlModuleOrder(moduleOrder)
                                // Compares against the normalized caller order, so a drag that
                                // ends where it started reports nothing.
                                val changed = localModules != normalized
                                // The drag state is cleared before the callback runs. Clearing
                                // draggingId also restarts the resync effect above.
                                draggingId = null
                                dragOffset = 0f
                                dragBaseCenter = 0f
                                if (changed) {
                                    onModuleOrderChanged(localModules)
                                }
                            }
                        }
                        when (module) {
                            ControlModuleType.Trip -> {
                                // Keyed on isSelected, so the lambda sees the current selection: a
                                // tap on the selected module clears it, and any other tap selects
                                // this module. The same pattern repeats for every module type
                                // below.
                                val clickHandler = remember(isSelected, module) {
                                    { selectedModuleId = if (isSelected) null else module.id }
                                }
                                VehicleTripModule(
                                    status = status,
                                    vehicleTripSessions = vehicleTripSessions,
                                    currentTrip = currentTrip,
                                    previousTrip = previousTrip,
                                    hasTripData = hasTripData,
                                    summary = summary,
                                    vehicleChargeSessions = vehicleChargeSessions,
                                    batteryHealthSnapshots = batteryHealthSnapshots,
                                    currentCharge = currentCharge,
                                    lastCharge = lastCharge,
                                    hasActiveCharge = hasActiveCharge,
                                    isSelected = isSelected,
                                    onClick = clickHandler,
                                    isDragging = isDragging,
                                    dragOffset = if (draggingId == module.id) dragOffset else 0f,
                                    onStartDrag = startDrag,
                                    onDrag = onDrag,
                                    onDragEnd = onDragEnd,
                                    onOpenTripDashboard = onOpenTripDashboard,
                                    onOpenTripDetail = onOpenTripDetail
                                )
                            }

                            ControlModuleType.Climate -> {
                                val clickHandler = remember(isSelected, module) {
                                    { selectedModuleId = if (isSelected) null else module.id }
                                }
                                ClimateControlModule(
                                    info = info,
                                    isSelected = isSelected,
                                    onClick = clickHandler,
                                    isDragging = isDragging,
                                    dragOffset = if (draggingId == module.id) dragOffset else 0f,
                                    onStartDrag = startDrag,
                                    onDrag = onDrag,
                                    onDragEnd = onDragEnd,
                                    onSetTemps = onSetTemps
                                )
                            }

                            ControlModuleType.Charging -> {
                                val clickHandler = remember(isSelected, module) {
                                    { selectedModuleId = if (isSelected) null else module.id }
                                }
                                ChargingControlModule(
                                    info = info,
                                    summary = summary,
                                    vehicleChargeSessions = vehicleChargeSessions,
                                    batteryHealthSnapshots = batteryHealthSnapshots,
                                    currentCharge = currentCharge,
                                    lastCharge = lastCharge,
                                    hasActiveCharge = hasActiveCharge,
                                    vin = vin,
                                    isSelected = isSelected,
                                    onClick = clickHandler,
                                    isDragging = isDragging,
                                    dragOffset = if (draggingId == module.id) dragOffset else 0f,
                                    onStartDrag = startDrag,
                                    onDrag = onDrag,
                                    onDragEnd = onDragEnd,
                                    onOpenChargeDashboard = onOpenChargeDashboard,
                                    onSetChargeLimit = onSetChargeLimit,
                                    onToggleChargePort = onToggleChargePort,
                                    onToggleCharging = onToggleCharging
                                )
                            }

                            ControlModuleType.Advanced -> {
                                val clickHandler = remember(isSelected, module) {
                                    { selectedModuleId = if (isSelected) null else module.id }
                                }
                                AdvancedControlModule(
                                    info = info,
                                    isSelected = isSelected,
                                    onClick = clickHandler,
                                    isDragging = isDragging,
                                    dragOffset = if (draggingId == module.id) dragOffset else 0f,
                                    onStartDrag = startDrag,
                                    onDrag = onDrag,
                                    onDragEnd = onDragEnd,
                                    onToggleSentry = onToggleSentry,
                                    onToggleValet = onToggleValet,
                                    onRemoteStart = onRemoteStart,
                                    onTriggerBoombox = onTriggerBoombox,
                                    onSetSpeedLimit = onSetSpeedLimit,
                                    onActivateSpeedLimit = onActivateSpeedLimit,
                                    onDeactivateSpeedLimit = onDeactivateSpeedLimit,
                                    onClearSpeedLimitPin = onClearSpeedLimitPin,
                                    vin = vin
                                )
                            }

                            ControlModuleType.VehicleInfo -> {
                                val clickHandler = remember(isSelected, module) {
                                    { selectedModuleId = if (isSelected) null else module.id }
                                }
                                VehicleInfoModule(
                                    vehicleOdometerText = vehicleOdometerText,
                                    vehicleOwnershipText = vehicleOwnershipText,
                                    isSelected = isSelected,
                                    onClick = clickHandler,
                                    isDragging = isDragging,
                                    dragOffset = if (draggingId == module.id) dragOffset else 0f,
                                    onStartDrag = startDrag,
                                    onDrag = onDrag,
                                    onDragEnd = onDragEnd
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a stored order into a usable one. Unknown ids and duplicates are dropped, an empty result
 * falls back to the default order, and Trip and VehicleInfo are always present. Example: a list
 * holding Climate's id twice, one unknown string and Charging's id becomes Trip, Climate,
 * Charging, VehicleInfo. Advanced stays absent, because only Trip and VehicleInfo are added back.
 */
private fun normalizeControlModuleOrder(rawOrder: List<String>): List<String> {
    val defaults = listOf(
        "Trip",
        "Climate",
        "Charging",
        "Advanced",
        "VehicleInfo"
    )
    // distinct keeps the first occurrence of each id, so a duplicate later in the list cannot move
    // a module.
    val parsed = rawOrder.mapNotNull { ControlModuleType.fromId(it)?.id }.distinct()
    // The defaults apply when rawOrder is empty or none of its entries resolve. These strings are
    // used as they are, without passing through fromId.
    val base = parsed.ifEmpty { defaults }
    return buildList {
        addAll(base)
        // A missing Trip is placed first; a Trip already present keeps its position, even if that
        // is not first.
        if (!contains(ControlModuleType.Trip.id)) {
            add(0, ControlModuleType.Trip.id)
        }
        // A missing VehicleInfo is appended last; one already present keeps its position.
        if (!contains(ControlModuleType.VehicleInfo.id)) {
            add(ControlModuleType.VehicleInfo.id)
        }
    }
}
