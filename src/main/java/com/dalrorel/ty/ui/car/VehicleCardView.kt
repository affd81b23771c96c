/*
 * Renders a vehicle status card in Compose: a status chip and action buttons across the top, a
 * picture area, a panel of three figures below it, and a speed line at the bottom. In map mode a
 * full-card mini map replaces the background. VehicleCardView derives every colour from isMapMode
 * and from the theme background's luminance. It picks the status text by priority and gets the
 * figures from resolveVehicleCardMetrics, which prefers an active trip, then an active charge
 * session, then battery, range and odometer. A 3D preview stays composed once it has mounted,
 * hides by alpha, and keeps its loading and error state per vehicle key.
 */
package com.dalrorel.ty.ui.car

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.DemoVehicleData
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.TeslaVehicleInfo
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripDashboardSummary
import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.parseChargeBackendDate
import com.dalrorel.ty.viewmodel.TeslaWakeUpStatus
import java.util.Date
import java.util.Locale

/**
 * Callers pass the data as nullable pieces. trip, chargeSession and summary only take effect when
 * showTripStats is true. on3DInteractionChanged is told false when the preview hides while a model
 * exists, and again when the card leaves composition.
 */
@Composable
fun VehicleCardView(
    vehicle: TeslaVehicleInfo?,
    detail: TeslaVehicleDetailInfo?,
    summary: VehicleTripDashboardSummary? = null,
    trip: VehicleTripSession? = null,
    chargeSession: VehicleChargeSession? = null,
    isDemo: Boolean,
    isPending: Boolean,
    carStateText: String,
    canWakeUp: Boolean,
    wakeUpStatus: TeslaWakeUpStatus,
    sleepInfo: String?,
    showTripStats: Boolean = false,
    isMapMode: Boolean,
    onToggleMapMode: () -> Unit,
    onMapTap: () -> Unit,
    onWakeUp: (() -> Unit)? = null,
    getImageUrl: (TeslaVehicleInfo) -> String?,
    fallbackImageUrl: String? = null,
    previewBitmap: Bitmap? = null,
    canCustomize: Boolean = false,
    onCustomize: (() -> Unit)? = null,
    onCardClick: (() -> Unit)? = null,
    on3DInteractionChanged: ((Boolean) -> Unit)? = null
) {
    // The card, the figure panel and the picture area use different corner radii. cardShape is
    // reused to clip the map and 3D layers so they follow the card's rounded outline.
    val cardShape = RoundedCornerShape(20.dp)
    val panelShape = RoundedCornerShape(14.dp)
    val mapShape = RoundedCornerShape(16.dp)
    // The theme background counts as light when its weighted RGB is above 0.5. For example, pure
    // white gives 1.0 and selects the light palette, while black gives 0.0 and selects the dark
    // one. Most colours below branch on this flag.
    val isLight = perceivedLuminance(ThemeColor.bg) > 0.5f

    // Shrinks the car image and the placeholder icon to 85% in map mode and animates back to full
    // size. It is applied through graphicsLayer, so layout size does not change. The image is only
    // composed outside map mode, so the visible effect is a grow from 0.85 back to 1.0 after
    // leaving map mode.
    val imageScale by animateFloatAsState(
        targetValue = if (isMapMode) 0.85f else 1.0f,
        label = "vehicleImageScale"
    )

    // Map mode draws over the map, so these colours switch to fixed white text and black scrims.
    // Outside map mode they use theme colours, with alphas set separately for light and dark
    // backgrounds.
    val fontColor = if (isMapMode) Color.White else ThemeColor.font
    val secondaryColor = if (isMapMode) Color.White.copy(alpha = 0.72f) else ThemeColor.fontt.copy(alpha = if (isLight) 0.9f else 0.86f)
    val borderColor = if (isMapMode) Color.White.copy(alpha = 0.09f) else ThemeColor.font.copy(alpha = if (isLight) 0.08f else 0.14f)
    val rootBg = if (isMapMode) Color.Black.copy(alpha = 0.28f) else if (isLight) ThemeColor.bgf else ThemeColor.surface.copy(alpha = 0.92f)
    val panelBg = if (isMapMode) Color.Black.copy(alpha = 0.24f) else ThemeColor.surface.copy(alpha = if (isLight) 0.74f else 0.82f)
    val imagePlaceholderBg = if (isMapMode) Color.Black.copy(alpha = 0.22f) else ThemeColor.surface.copy(alpha = if (isLight) 0.58f else 0.72f)
    val imagePlaceholderBorder = if (isMapMode) Color.White.copy(alpha = 0.1f) else Color.White.copy(alpha = if (isLight) 0.68f else 0.08f)
    val imageGradientTop = if (isMapMode) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = if (isLight) 0.28f else 0.06f)
    val imageGradientBottom = if (isMapMode) Color.Black.copy(alpha = 0.14f) else if (isLight) ThemeColor.font.copy(alpha = 0.025f) else Color.Black.copy(alpha = 0.12f)
    val statusChipBg = if (isMapMode) Color.Black.copy(alpha = 0.34f) else ThemeColor.accent.copy(alpha = if (isLight) 0.08f else 0.18f)
    // The spinner colour depends only on theme brightness, not on map mode. Both spinners below
    // are only drawn outside map mode.
    val loadingSpinnerColor = if (isLight) Color.Black else Color.White
    val loadingTextColor = loadingSpinnerColor.copy(alpha = 0.92f)
    val statusActionBubbleBg = if (isMapMode) Color.Black.copy(alpha = 0.3f) else ThemeColor.surface.copy(alpha = if (isLight) 0.78f else 0.84f)

    // The first matching case wins. Demo and pending flags outrank the odrStat value of 0, which
    // in turn outranks any wake-up status. While the status is Checking, a non-blank state text is
    // shown in place of the waking label. In any other status, a blank state text is treated as
    // asleep, with sleepInfo appended when it is present.
    val statusText = when {
        isDemo -> "演示车"
        isPending -> "待交付"
        vehicle?.odrStat == 0 -> "未交付"
        wakeUpStatus == TeslaWakeUpStatus.Failed -> "唤醒失败"
        wakeUpStatus == TeslaWakeUpStatus.WakingUp -> "正在唤醒中"
        wakeUpStatus == TeslaWakeUpStatus.Checking && carStateText.isNotBlank() -> carStateText
        wakeUpStatus == TeslaWakeUpStatus.Checking -> "正在唤醒中"
        carStateText.isBlank() -> if (!sleepInfo.isNullOrBlank()) "休眠中 $sleepInfo" else "休眠中"
        else -> carStateText
    }

    // Speed is only shown while the state text indicates the car is moving
    val speed = detail?.carSpeed
    // speedText is null when the speed is null, when the state text is blank, or when
    // isDrivingState rejects it; a null value means no speed line is drawn. A negative speed is
    // shown as 0.
    val speedText = speed?.takeIf { carStateText.takeIf { text -> text.isNotBlank() }?.let(::isDrivingState) == true }?.let {
        "当前车速 ${it.coerceAtLeast(0)} km/h"
    }

    // Battery, range and odometer fall back to the demo detail values only for demo or pending
    // cars. A real car with missing data gives null, which the panel shows as a dash. The odometer
    // also tries the vehicle's own state before the demo value.
    val battery = detail?.batteryLevel ?: if (isDemo || isPending) DemoVehicleData.demoDetailInfo.batteryLevel else null
    val range = detail?.batteryRange ?: if (isDemo || isPending) DemoVehicleData.demoDetailInfo.batteryRange else null
    val odometer = detail?.odometer ?: vehicle?.vehicleState?.odometer ?: if (isDemo || isPending) DemoVehicleData.demoDetailInfo.odometer else null
    // Trip and charge figures are dropped entirely unless showTripStats is set. Otherwise the
    // summary's active trip takes precedence over the separately passed trip, and the same holds
    // for charge sessions.
    val activeTrip = if (showTripStats) {
        summary?.tripSummary?.activeTrip ?: trip
    } else {
        null
    }
    val activeChargeSession = if (showTripStats) {
        summary?.chargeSummary?.activeChargeSession ?: chargeSession
    } else {
        null
    }
    val chargeAddedKwh = detail?.chargeAddedEnergy
    // The three figures are recomputed only when one of these keys changes. A duration measured up
    // to the current time is therefore refreshed only on a key change, not on every recomposition.
    val metrics = remember(
        summary,
        showTripStats,
        activeTrip,
        activeChargeSession,
        battery,
        range,
        odometer,
        chargeAddedKwh
    ) {
        resolveVehicleCardMetrics(
            batteryLevel = battery,
            batteryRangeKm = range,
            odometerKm = odometer,
            trip = activeTrip,
            chargeSession = activeChargeSession,
            fallbackChargeEnergyKwh = chargeAddedKwh,
            summary = summary
        )
    }
    // Tries the caller's URL for the vehicle, then the fallback URL, treating blank strings as
    // missing. The resulting empty string means no image, and it drives the loading and
    // placeholder branches below.
    val imageUrl = vehicle?.let(getImageUrl)?.takeIf { it.isNotBlank() }
        ?: fallbackImageUrl?.takeIf { it.isNotBlank() }
        ?: ""
    // Key for the 3D state: the VIN, then the id, then a fixed marker for a demo, pending or
    // absent vehicle. The three state holders below are remembered against it, so switching
    // vehicles resets the mounted, loading and error state.
    val model3DVin = vehicle?.vin ?: vehicle?.id ?: when {
        isDemo -> "__demo__"
        isPending -> "__pending__"
        else -> "__none__"
    }
    var hasMounted3DModel by remember(model3DVin) { mutableStateOf(false) }
    var isLoading3DModel by remember(model3DVin) { mutableStateOf(false) }
    var model3DError by remember(model3DVin) { mutableStateOf<String?>(null) }
    // Resolves the 3D model file and wrap colour. detailColorKey flattens the detail's colour,
    // model, year and version into one key, so a change in any of them recomputes the config.
    val renderConfig = remember(
        model3DVin,
        vehicle?.models,
        vehicle?.year,
        vehicle?.ver,
        vehicle?.img,
        vehicle?.odrStat,
        detailColorKey(detail),
        isDemo,
        isPending,
        fallbackImageUrl
    ) {
        resolveVehicle3DRenderConfig(
            vehicle,
            detail,
            isDemo,
            isPending,
            fallbackImageUrl
        )
    }
    // The preview is visible only when trip stats are on, the card is outside map mode, and a
    // model file was resolved.
    val has3DModel = renderConfig.modelFile != null
    val should3DPreviewVisible = showTripStats && !isMapMode && has3DModel
    val preview3DAlpha = if (should3DPreviewVisible) 1f else 0f

    // Runs on changes to visibility, model file or vehicle. Showing the preview marks it mounted
    // and clears any earlier error. With no model, the preview is unmounted. Hiding an existing
    // model keeps it mounted but reports false to on3DInteractionChanged.
    LaunchedEffect(should3DPreviewVisible, renderConfig.modelFile, model3DVin) {
        if (should3DPreviewVisible) {
            hasMounted3DModel = true
            model3DError = null
        } else if (!has3DModel) {
            hasMounted3DModel = false
        } else {
            on3DInteractionChanged?.invoke(false)
        }
    }

    // The Unit key makes this run once. When the card leaves composition, it reports false so a
    // listener is not left with interaction switched on.
    DisposableEffect(Unit) {
        onDispose {
            on3DInteractionChanged?.invoke(false)
        }
    }

    // The loading hint replaces the car image when trip stats are on and there is no image URL.
    // The whole car image branch is skipped whenever the 3D preview is visible.
    val shouldShowModelLoading = showTripStats && !isMapMode && imageUrl.isEmpty()
    val shouldShowCarImage = !isMapMode && !should3DPreviewVisible

    // The outer box is not clipped and carries two stacked shadows, a wide soft one and a tighter
    // one, so they fall outside the rounded card. The inner box does the clipping.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .shadow(20.dp, cardShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.4f), spotColor = Color.Black.copy(alpha = 0.4f))
            .shadow(8.dp, cardShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.2f), spotColor = Color.Black.copy(alpha = 0.2f))
    ) {
        // Background layer, clipped to cardShape so the map, gradient and 3D view stay inside the
        // rounded corners. The content column below is a sibling drawn on top of it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    shape = cardShape
                    clip = true
                }
                .background(rootBg)
        ) {
            if (isMapMode) {
                // In map mode the mini map fills the card behind the content and receives onMapTap
                // and the image URL.
                VehicleMiniMap(
                    detail?.latitude,
                    detail?.longitude,
                    detail?.nativeLatitude,
                    detail?.nativeLongitude,
                    onMapTap,
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            shape = cardShape
                            clip = true
                        },
                    imageUrl,
                    0.4f,
                    68.dp,
                    true,
                    false,
                    false
                )
            } else {
                // Outside map mode, a faint diagonal sheen replaces the map. It is stronger on
                // light themes.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color.White.copy(alpha = if (isLight) 0.18f else 0.06f),
                                    Color.White.copy(alpha = 0.02f),
                                    Color.Black.copy(alpha = if (isLight) 0.03f else 0.1f)
                                )
                            )
                        )
                )
            }

            // Once mounted, the web view stays in the tree while hidden, faded to alpha 0 instead
            // of removed. Its composed state therefore survives a switch to map mode.
            // hasMounted3DModel stays false until the preview has been visible at least once.
            if (has3DModel && (should3DPreviewVisible || hasMounted3DModel)) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            shape = cardShape
                            clip = true
                        }
                        .alpha(preview3DAlpha)
                ) {
                    VehicleCard3DWebView(
                        cacheKey = model3DVin,
                        modelFile = renderConfig.modelFile!!,
                        color = renderConfig.wrapColor,
                        bitmap = previewBitmap,
                        visible = should3DPreviewVisible,
                        onLoadingChanged = { isLoading3DModel = it },
                        onErrorChanged = { model3DError = it },
                        onInteractionChanged = { on3DInteractionChanged?.invoke(it) },
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                shape = cardShape
                                clip = true
                            }
                    )
                    // Loading takes precedence over an error message. Neither overlay is drawn
                    // while the preview is hidden, even if the error is still set.
                    if (should3DPreviewVisible && isLoading3DModel) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            TyLoadingIndicator(
                                modifier = Modifier.size(24.dp),
                                color = loadingSpinnerColor,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "3D模型加载中",
                                color = loadingTextColor,
                                fontSize = 11.sp
                            )
                        }
                    } else if (should3DPreviewVisible && !model3DError.isNullOrBlank()) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black.copy(alpha = 0.42f))
                                .border(0.8.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "3D预览失败",
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }

        // Foreground column drawn over the background layer. It holds the status row, then the
        // picture area and figure panel outside map mode, then the speed line.
        Column(modifier = Modifier.fillMaxSize().padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chip is tappable only when waking is allowed and the status is Idle. In
                // every other case onClick is null and the chip gets no click modifier.
                VehicleCardChip(
                    text = statusText,
                    textColor = fontColor,
                    bgColor = statusChipBg,
                    borderColor = borderColor,
                    onClick = onWakeUp.takeIf { canWakeUp && wakeUpStatus == TeslaWakeUpStatus.Idle }
                )
                Spacer(modifier = Modifier.weight(1f))
                // Action buttons appear only with trip stats on. The customize button also needs
                // permission, a callback and a resolved 3D model. The toggle's icon and label name
                // the mode it switches to.
                if (showTripStats) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (canCustomize && onCustomize != null && has3DModel) {
                            VehicleCardActionButton(
                                iconPath = "brand/car-customize.svg",
                                label = "定制",
                                contentColor = fontColor,
                                bgColor = statusActionBubbleBg,
                                borderColor = borderColor,
                                onClick = onCustomize
                            )
                        }
                        VehicleCardActionButton(
                            iconPath = if (isMapMode) "brand/car-card.svg" else "brand/car-map.svg",
                            label = if (isMapMode) "卡片" else "地图",
                            contentColor = fontColor,
                            bgColor = statusActionBubbleBg,
                            borderColor = borderColor,
                            onClick = onToggleMapMode
                        )
                    }
                }
            }

            if (!isMapMode) {
                Spacer(modifier = Modifier.height(10.dp))
                // Fixed-height picture area. Its fill turns transparent while the 3D preview
                // shows, so the web view in the background layer shows through the foreground
                // column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(134.dp)
                        .clip(mapShape)
                        .background(if (should3DPreviewVisible) Color.Transparent else imagePlaceholderBg)
                        .border(0.8.dp, imagePlaceholderBorder, mapShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the network image if a URL exists, otherwise the loading hint when
                    // trip stats are on, otherwise the bundled car icon.
                    if (shouldShowCarImage) {
                        if (imageUrl.isNotEmpty()) {
                            AsyncImage(
                                model = imageUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(mapShape)
                                    .offset(y = (-6).dp)
                                    .graphicsLayer {
                                        scaleX = imageScale
                                        scaleY = imageScale
                                    }
                                    .alpha(0.98f),
                                contentScale = if (vehicle?.let(::isModelX) ?: true) ContentScale.Fit else ContentScale.FillWidth
                            )
                        } else if (shouldShowModelLoading) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                TyLoadingIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = loadingSpinnerColor,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = "3D模型加载中",
                                    color = loadingTextColor,
                                    fontSize = 11.sp
                                )
                            }
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.ic_car),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(64.dp)
                                    .graphicsLayer {
                                        scaleX = imageScale
                                        scaleY = imageScale
                                    }
                            )
                        }
                    }
                    // Drawn after the image so the vertical gradient shades it, light at the top
                    // and darker at the bottom.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Brush.verticalGradient(listOf(imageGradientTop, Color.Transparent, imageGradientBottom)))
                    )
                }
                // The weighted spacer pushes the figure panel to the bottom of the card while
                // keeping a gap of at least 10dp.
                Spacer(modifier = Modifier.heightIn(min = 10.dp).weight(1f))

                // The whole panel becomes a tap target only when onCardClick is given.
                val statusCardModifier = Modifier
                    .fillMaxWidth()
                    .clip(panelShape)
                    .background(panelBg)
                    .border(0.8.dp, borderColor, panelShape)
                    .then(
                        if (onCardClick != null) Modifier.noRippleClickable(onCardClick)
                        else Modifier
                    )

                // Three equal-weight cells separated by 1dp rules. Indexing 0 to 2 holds because
                // every branch of resolveVehicleCardMetrics returns exactly three items.
                Row(
                    modifier = statusCardModifier
                        .height(78.dp)
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    VehicleMetricCell(
                        value = metrics[0].value,
                        label = metrics[0].label,
                        valueColor = fontColor,
                        labelColor = secondaryColor,
                        modifier = Modifier.weight(1f)
                    )
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(26.dp)
                            .background(borderColor.copy(alpha = 0.6f))
                    )
                    VehicleMetricCell(
                        value = metrics[1].value,
                        label = metrics[1].label,
                        valueColor = fontColor,
                        labelColor = secondaryColor,
                        modifier = Modifier.weight(1f)
                    )
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(26.dp)
                            .background(borderColor.copy(alpha = 0.6f))
                    )
                    VehicleMetricCell(
                        value = metrics[2].value,
                        label = metrics[2].label,
                        valueColor = fontColor,
                        labelColor = secondaryColor,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The speed line is drawn only outside map mode, and only when speedText passed the
            // driving check.
            if (speedText != null && !isMapMode) {
                Text(
                    text = speedText,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = ThemeColor.fontt.copy(alpha = 0.86f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Pill-shaped chip: the 999dp radius exceeds any chip height, so both ends are fully round. A null
 * onClick leaves it without a click modifier.
 */
@Composable
private fun VehicleCardChip(
    text: String,
    textColor: Color,
    bgColor: Color,
    borderColor: Color,
    onClick: (() -> Unit)? = null
) {
    val chipShape = RoundedCornerShape(999.dp)
    val chipModifier = Modifier
        .clip(chipShape)
        .background(bgColor)
        .border(0.8.dp, borderColor, chipShape)
        .then(if (onClick != null) Modifier.noRippleClickable(onClick) else Modifier)
    Row(
        modifier = chipModifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Pill button with a tinted 14dp asset icon and a label. The click modifier comes before the
 * padding, so the padded area is also clickable.
 */
@Composable
private fun VehicleCardActionButton(
    iconPath: String,
    label: String,
    contentColor: Color,
    bgColor: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    val actionShape = RoundedCornerShape(999.dp)
    Row(
        modifier = Modifier
            .clip(actionShape)
            .background(bgColor)
            .border(0.8.dp, borderColor, actionShape)
            .noRippleClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SvgAssetImage(
            iconPath,
            Modifier.size(14.dp),
            null,
            contentColor
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * One figure cell with the value above the label, each on a single line. Font padding is turned
 * off so both lines fit in the 78dp panel.
 */
@Composable
private fun VehicleMetricCell(
    value: String,
    label: String,
    valueColor: Color,
    labelColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize().padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = value,
            color = valueColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = labelColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * Lowercases the models string and checks for any of three substrings. A null models string
 * returns false.
 */
private fun isModelX(vehicle: TeslaVehicleInfo): Boolean {
    val models = vehicle.models?.lowercase() ?: return false
    return models.contains("mx") || models.contains("modelx") || models.contains("mdlx")
}

/**
 * Returns an empty string for a null detail. Otherwise it joins four fields with '|', with nulls
 * as empty. For example, colour "Red", model null, year "Y" and version "A" give "Red||Y|A", so a
 * change in any field changes the key.
 */
private fun detailColorKey(detail: TeslaVehicleDetailInfo?): String {
    if (detail == null) return ""
    return listOf(detail.carColor, detail.carModel, detail.carYear, detail.carVer)
        .joinToString(separator = "|") { it.orEmpty() }
}

/**
 * Weighted sum of the red, green and blue channels; the weights add up to 1, so black gives 0 and
 * white gives 1. Alpha is ignored.
 */
private fun perceivedLuminance(color: Color): Float {
    return (0.299f * color.red) + (0.587f * color.green) + (0.114f * color.blue)
}

/**
 * Returns true if the text contains an escaped term or a Chinese term, or the English words
 * "driving" or "moving". Case is ignored only for the English words.
 */
private fun isDrivingState(carStateText: String): Boolean {
    return carStateText.contains("\u9a7e\u9a76") ||
        carStateText.contains("行驶") ||
        carStateText.contains("driving", ignoreCase = true) ||
        carStateText.contains("moving", ignoreCase = true)
}

/**
 * Picks one of three figure sets. An active trip shows distance, driving time and estimated cost.
 * Otherwise an active charge session shows energy added, charging time and cost. Otherwise the
 * card shows battery, range and odometer. Range and odometer at zero or below show a dash, but
 * battery does not, so 0 shows as "0%". Kilometres are truncated by toInt, so a range of 312.8
 * shows as "312 km".
 */
private fun resolveVehicleCardMetrics(
    batteryLevel: Int?,
    batteryRangeKm: Double?,
    odometerKm: Double?,
    trip: VehicleTripSession?,
    chargeSession: VehicleChargeSession?,
    fallbackChargeEnergyKwh: Double?,
    summary: VehicleTripDashboardSummary?
): List<VehicleCardMetricItem> {
    if (trip != null) {
        return listOf(
            VehicleCardMetricItem(formatVehicleCardDistance(trip.distanceMeters), "行程里程"),
            VehicleCardMetricItem(formatVehicleCardDuration(liveTripDurationSeconds(trip)), "驾驶时长"),
            VehicleCardMetricItem(formatVehicleCardCost(estimatedTripCost(trip, summary)), "预估电费")
        )
    }
    if (chargeSession != null) {
        return listOf(
            VehicleCardMetricItem(
                formatVehicleCardEnergy(chargeSession.energyAddedKwhEstimated?.takeIf { it > 0.0 } ?: fallbackChargeEnergyKwh),
                "补能电量"
            ),
            VehicleCardMetricItem(formatVehicleCardDuration(liveChargeDurationSeconds(chargeSession)), "充电时长"),
            VehicleCardMetricItem(formatVehicleCardCost(chargeSession.estimatedCostCny), "预估电费")
        )
    }
    return listOf(
        VehicleCardMetricItem(batteryLevel?.let { "$it%" } ?: "--", "电量"),
        VehicleCardMetricItem(batteryRangeKm?.takeIf { it > 0 }?.let { "${it.toInt()} km" } ?: "--", "续航"),
        VehicleCardMetricItem(odometerKm?.takeIf { it > 0 }?.let { "${it.toInt()} km" } ?: "--", "总里程")
    )
}

/**
 * Cost is km / 100 × rate per 100 km. For example, 25000 m is 25 km, and at a rate of 8 per 100 km
 * that gives 2.0. Returns null when the distance is zero or below, or when no positive rate can be
 * found.
 */
private fun estimatedTripCost(trip: VehicleTripSession, summary: VehicleTripDashboardSummary?): Double? {
    val km = trip.distanceMeters / 1000.0
    if (km <= 0) return null
    val costPer100 = summary?.chargeSummary?.costPer100kmCny?.takeIf { it > 0.0 }
        ?: run {
            // Derive the rate from this month's totals when no explicit rate is known
            val monthCost = summary?.chargeSummary?.monthEstimatedCostCny ?: 0.0
            // For example, a month cost of 120 over 1,500,000 m (1500 km) gives 120 / 1500 × 100 =
            // 8 per 100 km. If either total is zero, the result is null.
            val monthKm = (summary?.tripSummary?.monthDistanceMeters ?: 0) / 1000.0
            if (monthCost > 0 && monthKm > 0) monthCost / monthKm * 100.0 else null
        }
    return costPer100?.let { km / 100.0 * it }
}

/**
 * Takes the larger of the stored duration and the one measured from timestamps. An active trip
 * whose stored duration lags still shows the elapsed time, and an unparsable start leaves the
 * stored value.
 */
private fun liveTripDurationSeconds(trip: VehicleTripSession): Int {
    return maxOf(
        trip.durationSeconds,
        deriveLiveDurationSeconds(trip.startedAt, trip.lastPointAt, trip.isActive) ?: 0
    )
}

/**
 * Charge time comes only from timestamps. Without a parsable start it is 0, which formats as a
 * dash.
 */
private fun liveChargeDurationSeconds(session: VehicleChargeSession): Int {
    return deriveLiveDurationSeconds(session.startedAt, session.lastSampleAt, session.isActive) ?: 0
}

/**
 * Returns latest minus start in whole seconds, floored at 0. If the latest time is missing or
 * unparsable, an active session measures up to now and an inactive one gives null. For example, a
 * start of 10:00:00 and a latest of 10:12:30 give 750.
 */
private fun deriveLiveDurationSeconds(
    startedAt: String?,
    latestAt: String?,
    fallbackToNow: Boolean
): Int? {
    val start = parseChargeBackendDate(startedAt) ?: return null
    val latest = parseChargeBackendDate(latestAt) ?: if (fallbackToNow) Date() else null
    return latest?.let { ((it.time - start.time) / 1000L).toInt().coerceAtLeast(0) }
}

/**
 * Below 1000 it shows whole metres, otherwise kilometres with one decimal. The US locale keeps the
 * decimal point a dot. For example, 999 gives "999 m" and 12345 gives "12.3 km".
 */
private fun formatVehicleCardDistance(meters: Int): String {
    if (meters <= 0) return "--"
    return if (meters >= 1000) {
        String.format(Locale.US, "%.1f km", meters / 1000.0)
    } else {
        "$meters m"
    }
}

/**
 * Hours and minutes are shown with seconds dropped; the seconds form appears only under a minute.
 * For example, 3725 s gives 1 hour 2 minutes, 125 s gives 2 minutes and 45 s gives 45 seconds.
 * Zero or below gives a dash.
 */
private fun formatVehicleCardDuration(seconds: Int): String {
    if (seconds <= 0) return "--"
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        hours > 0 -> "${hours}小时${minutes}分"
        minutes > 0 -> "${minutes}分"
        else -> "${seconds}秒"
    }
}

/**
 * Null or non-positive values show a dash. Otherwise the value is shown with one decimal in the US
 * locale, so 7.0 gives "7.0 kWh".
 */
private fun formatVehicleCardEnergy(kwh: Double?): String {
    if (kwh == null || kwh <= 0) return "--"
    return String.format(Locale.US, "%.1f kWh", kwh)
}

/**
 * Null or non-positive values show a dash. Otherwise a yen sign and two decimals are used, so 8.0
 * gives "¥8.00".
 */
private fun formatVehicleCardCost(amount: Double?): String {
    if (amount == null || amount <= 0) return "--"
    return String.format(Locale.US, "¥%.2f", amount)
}

/** One of the three figures of the card's status panel. */
private data class VehicleCardMetricItem(val value: String, val label: String)
