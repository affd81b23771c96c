/*
 * Builds the car tab from a CarViewModel and routes between its cards and the full-screen pages
 * that can cover it. The selected card is kept as a saved tab key. The open page is kept as a
 * saved string: its prefix picks the page and the part after ':' is parsed as a numeric id. The
 * vehicle sign-in page is keyed on a held auth URL instead. Vehicle cards read many view-model
 * flows and pass user actions back to view-model methods, while unbinding, the toolbox and
 * quick-control ordering are driven by local flags. The screen reports resume and pause to the
 * view model and hides the tab bar while any page is open.
 */
package com.dalrorel.ty.ui.car

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.DemoVehicleData
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.IntegralDetailItem
import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.ui.common.WebViewActivity
import com.dalrorel.ty.ui.components.openCustomContentTarget
import com.dalrorel.ty.ui.components.openUnifiedExternalUrl
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.CarViewModel
import com.dalrorel.ty.viewmodel.MyWalletViewModel
import com.dalrorel.ty.viewmodel.VehicleControlBannerModuleViewModel
import com.dalrorel.ty.ui.wrap.TeslaWrapEditorScreen
import com.dalrorel.ty.ui.wrap.WrapDesignDetailScreen
import com.dalrorel.ty.ui.wrap.WrapGalleryScreen
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The car tab (资产): a points card and one card per bound vehicle (the demo vehicle when none is bound). A
 * vehicle card shows its status card, banners and controls; the trip pages, the banner detail, the wheel
 * customization and the Tesla sign-in open over it and hide the tab bar. [pendingPage] is a car page a route
 * asked for ("vehicle_trip_dashboard", "vehicle_trip_history", "vehicle_charge_dashboard").
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CarScreen(
    pendingPage: String? = null,
    onPageConsumed: () -> Unit = {},
    onHideTabBar: (Boolean) -> Unit = {},
) {
    // A single view model, obtained from the owner, is also passed into the vehicle card, so both
    // read the same state.
    val viewModel: CarViewModel = viewModel()
    val vehicles by viewModel.vehicles.collectAsState()
    val isDemo by viewModel.isDemo.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val scope = rememberCoroutineScope()

    // Saved across recreation; the default is the key of the first vehicle card.
    var selectedTab by rememberSaveable { mutableStateOf(CarCard.Vehicle(0).toTabKey()) }
    // A car page over the tab: "dashboard", "history", "trip:<id>", "charge:<id>", "banner:<id>", "wheel", "auth".
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Saved as well. A non-null URL opens the sign-in page when no other page is set.
    var teslaAuthUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // These flags are not saved, so recreation closes the dialog and the sheets.
    var showUnbindDialog by remember { mutableStateOf(false) }
    var showToolbox by remember { mutableStateOf(false) }
    var showQuickControlEdit by remember { mutableStateOf(false) }

    // Loads again whenever the signed-in user changes (sign-in, sign-out, account switch).
    LaunchedEffect(UserSession.currentUserId) {
        // Keyed on the current user id: it runs on first composition and again on every change,
        // loading settings before vehicles.
        viewModel.loadUserSettings()
        viewModel.loadVehicles()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model. Removing the observer is left to
    // ObserverDisposable, which receives all three.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Resume and pause map to visible and hidden, so the view model also hears when
                // the app goes to the background.
                Lifecycle.Event.ON_RESUME -> viewModel.onCarScreenVisible()
                Lifecycle.Event.ON_PAUSE -> viewModel.onCarScreenHidden()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer, viewModel)
    }
    // A null route returns without consuming it. An unknown name is consumed without opening
    // anything, and the charge dashboard opens "charge:0".
    LaunchedEffect(pendingPage) {
        when (pendingPage ?: return@LaunchedEffect) {
            "vehicle_trip_dashboard" -> page = "dashboard"
            "vehicle_trip_history" -> page = "history"
            "vehicle_charge_dashboard" -> page = "charge:0"
        }
        // Called for every non-null route, so the caller can clear it and the same route can open
        // the page again later.
        onPageConsumed()
    }

    // The points card always comes first. With no vehicles a single Vehicle(0) remains, so there
    // are always at least two cards; three vehicles give [Integral, V0, V1, V2].
    val cards = listOf(CarCard.Integral) + (if (vehicles.isEmpty()) listOf(0) else vehicles.indices.toList()).map { CarCard.Vehicle(it) }
    // A saved key that no longer matches, for example after a vehicle is removed, falls back to
    // cards[1], the first vehicle card, which always exists.
    val currentCard = cards.firstOrNull { it.toTabKey() == selectedTab } ?: cards[1]
    // Choosing a vehicle card also switches the view model's car; choosing the points card leaves
    // that selection as it was.
    val selectCard = { card: CarCard ->
        selectedTab = card.toTabKey()
        if (card is CarCard.Vehicle) viewModel.switchCar(card.index)
    }
    val cardIndex = cards.indexOf(currentCard)
    // These stay null at the ends, so there is no previous swipe from the points card and no next
    // swipe from the last vehicle.
    val onSwipePrevious = cards.getOrNull(cardIndex - 1)?.let { { selectCard(it) } }
    val onSwipeNext = cards.getOrNull(cardIndex + 1)?.let { { selectCard(it) } }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A vehicle tab uses display, then models, then a fixed fallback when the vehicle is
            // missing.
            cards.forEach { card ->
                val title = when (card) {
                    is CarCard.Integral -> "特友币"
                    is CarCard.Vehicle -> vehicles.getOrNull(card.index)?.let { it.display ?: it.models } ?: "爱车"
                }
                val selected = card == currentCard
                Text(
                    text = title,
                    modifier = Modifier.noRippleClickable { selectCard(card) },
                    color = if (selected) ThemeColor.font else ThemeColor.fontSecondary,
                    fontSize = if (selected) 18.sp else 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
        // The indicator follows the view model's isRefreshing, while the refresh runs in the
        // screen's scope.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { scope.launch { performPullRefresh(viewModel) } },
            modifier = Modifier.fillMaxSize()
        ) {
            // The points card gets only the next-swipe callback because nothing comes before it.
            when (currentCard) {
                is CarCard.Integral -> IntegralCard(onSwipeNext)
                is CarCard.Vehicle -> VehicleCardContent(
                    viewModel = viewModel,
                    onSwipePrevious = onSwipePrevious,
                    onSwipeNext = onSwipeNext,
                    onOpenPage = { page = it },
                    onStartAuth = { scope.launch { teslaAuthUrl = viewModel.fetchAuthUrl() } },
                    onUnbind = { showUnbindDialog = true },
                    onOpenToolbox = { showToolbox = true },
                    onEditQuickControls = { showQuickControlEdit = true },
                )
            }
        }
    }

    // Confirming closes the dialog and then asks the view model to unbind; cancelling only closes
    // it.
    if (showUnbindDialog) {
        AlertDialog(
            onDismissRequest = { showUnbindDialog = false },
            containerColor = ThemeColor.surface, titleContentColor = ThemeColor.font, textContentColor = ThemeColor.font,
            title = { Text(text = "解绑特斯拉") },
            text = { Text(text = "确定要解绑特斯拉账号吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showUnbindDialog = false
                    viewModel.unbindTesla()
                }) { Text(text = "确定", color = ThemeColor.font) }
            },
            dismissButton = {
                TextButton(onClick = { showUnbindDialog = false }) { Text(text = "取消", color = ThemeColor.fontSecondary) }
            }
        )
    }
    // Every toolbox action closes the sheet first. The two wrap actions then open their pages
    // through the page string.
    if (showToolbox) {
        ModalBottomSheet(onDismissRequest = { showToolbox = false }, containerColor = ThemeColor.bg) {
            VehicleToolboxSheet(
                onClose = { showToolbox = false },
                // Lock chime (publish) joins here.
                onLockChime = { showToolbox = false },
                onWrapEditor = { showToolbox = false; page = "wrap_editor" },
                onWrapGallery = { showToolbox = false; page = "wrap_gallery" }
            )
        }
    }
    // These flows are collected only while the edit sheet is shown. The list comes from the same
    // builder the card uses, so both show the same order.
    if (showQuickControlEdit) {
        val order by viewModel.quickControlOrder.collectAsState()
        val detail by viewModel.vehicleDetail.collectAsState()
        QuickControlEditSheet(
            controls = quickControlUis(order, detail, isDemo),
            onDismiss = { showQuickControlEdit = false },
            onOrderChanged = viewModel::updateQuickControlOrder
        )
    }

    // A set page wins over the auth URL. "auth" is shown only when page is null and a URL is held.
    val currentPage = page ?: teslaAuthUrl?.let { "auth" }
    if (currentPage != null) {
        // Keyed on Unit inside the page branch, so the tab bar is hidden once when the first page
        // opens and stays hidden while pages replace one another. onHideTabBar goes to the
        // disposal result for when the branch leaves.
        DisposableEffect(Unit) {
            onHideTabBar(true)
            HideTabBarOnDispose(onHideTabBar)
        }
        // Close clears whichever state opened the page. Since "auth" arises only with page null,
        // clearing the URL is enough to close it.
        val close = { if (currentPage == "auth") teslaAuthUrl = null else page = null }
        // System back runs the same close as the page's own back action.
        BackHandler(onBack = close)
        Box(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
            // Text after the first ':' parsed as a Long: "trip:42" gives 42, while "trip:abc" or a
            // string with no colon gives null.
            val id = currentPage.substringAfter(':', "").toLongOrNull()
            when {
                currentPage == "dashboard" -> VehicleTripDashboardPage(
                    viewModel, close, { page = "history" }, { page = "trip:$it" }, { page = "charge:$it" }
                )
                currentPage == "history" -> VehicleTripHistoryPage(viewModel, close) { page = "trip:$it" }
                currentPage == "wrap_gallery" -> WrapGalleryScreen(close)
                currentPage == "wrap_editor" -> TeslaWrapEditorScreen(close) { page = "wrap:$it" }
                // Pages that need an id are matched only when it parsed. A bad id matches no
                // branch, leaving an empty page that back still closes.
                currentPage.startsWith("wrap:") && id != null -> WrapDesignDetailScreen(id.toInt(), close)
                currentPage.startsWith("trip:") && id != null -> VehicleTripDetailPage(viewModel, id, close)
                // Charge needs no parsed id: the route's "charge:0" passes 0, and a non-numeric
                // suffix passes null.
                currentPage.startsWith("charge:") -> VehicleChargeDetailPage(viewModel, id, close)
                currentPage.startsWith("banner:") && id != null -> {
                    val context = LocalContext.current
                    VehicleControlBannerDetailScreen(
                        bannerId = id.toInt(),
                        onBack = close,
                        onOpenTarget = { type, targetId -> openCustomContentTarget(type, targetId) },
                        onOpenUrl = { url, title -> WebViewActivity.start(context, url, title.orEmpty()) }
                    )
                }
                // The vehicle detail is collected only while the wheel page is open.
                currentPage == "wheel" -> WheelCustomizationScreen(viewModel.vehicleDetail.collectAsState().value, onBack = close)
                // The sign-in page may report the redirect more than once; the first one binds.
                currentPage == "auth" -> TeslaAuthPage(teslaAuthUrl.orEmpty(), close) { redirect ->
                    teslaAuthUrl?.let { authUrl ->
                        teslaAuthUrl = null
                        // The URL captured before clearing is the one submitted, so the page
                        // closes and the bind is requested with the URL that started it.
                        viewModel.submitTeslaAuth(authUrl, redirect)
                    }
                }
            }
        }
    }
}

/** A bound vehicle (or the demo vehicle): status card, sign-in actions, banners and controls. */
@Composable
private fun VehicleCardContent(
    viewModel: CarViewModel,
    onSwipePrevious: (() -> Unit)?,
    onSwipeNext: (() -> Unit)?,
    onOpenPage: (String) -> Unit,
    onStartAuth: () -> Unit,
    onUnbind: () -> Unit,
    onOpenToolbox: () -> Unit,
    onEditQuickControls: () -> Unit,
) {
    // Obtained from the same owner on each entry, so the banner list survives switching cards.
    val bannerViewModel: VehicleControlBannerModuleViewModel = viewModel()
    val vehicles by viewModel.vehicles.collectAsState()
    val selectedIndex by viewModel.selectedIndex.collectAsState()
    val detail by viewModel.vehicleDetail.collectAsState()
    val tripStatus by viewModel.tripStatus.collectAsState()
    val summary by viewModel.summary.collectAsState()
    val trips by viewModel.tripSessions.collectAsState()
    val charges by viewModel.chargeSessions.collectAsState()
    val snapshots by viewModel.batteryHealthSnapshots.collectAsState()
    val wakeUpStatus by viewModel.wakeUpStatus.collectAsState()
    val isDemo by viewModel.isDemo.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val loadingId by viewModel.commandLoadingId.collectAsState()
    val quickControlOrder by viewModel.quickControlOrder.collectAsState()
    val moduleOrder by viewModel.moduleOrder.collectAsState()
    val isMapMode by viewModel.isMapMode.collectAsState()
    // While the 3D view reports an interaction, list scrolling is off, so a drag on the model does
    // not scroll the column.
    var is3DInteracting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Banners load each time the vehicle card enters composition, including after a return from
    // the points card.
    LaunchedEffect(Unit) { bannerViewModel.loadBanners() }

    // The demo flag wins over the index. A real index that is out of range gives a null vehicle.
    val vehicle = if (isDemo) DemoVehicleData.demoVehicle else vehicles.getOrNull(selectedIndex)
    // Each value prefers the session lists and falls back to the summary; for example, an empty
    // trip list uses the summary's active trip.
    val currentTrip = trips.firstOrNull { it.isActive } ?: summary?.tripSummary?.activeTrip
    val previousTrip = trips.firstOrNull { !it.isActive } ?: summary?.tripSummary?.latestCompletedTrip
    val currentCharge = charges.firstOrNull { it.isActive } ?: summary?.chargeSummary?.activeChargeSession
    val lastCharge = charges.firstOrNull { !it.isActive } ?: summary?.chargeSummary?.latestCompletedChargeSession
    // Screens narrower than 360dp get the compact function row.
    val compact = LocalConfiguration.current.screenWidthDp < 360

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        userScrollEnabled = !is3DInteracting
    ) {
        item {
            Box(modifier = Modifier.fillMaxWidth().height(300.dp)) {
                // isPending is true only for a real vehicle whose vin is null or blank.
                VehicleCardView(
                    vehicle = vehicle,
                    detail = detail,
                    summary = summary,
                    trip = currentTrip,
                    chargeSession = currentCharge,
                    isDemo = isDemo,
                    isPending = !isDemo && vehicle?.vin.isNullOrBlank(),
                    carStateText = viewModel.carStateText,
                    canWakeUp = viewModel.canWakeUp,
                    wakeUpStatus = wakeUpStatus,
                    sleepInfo = viewModel.sleepInfo,
                    showTripStats = true,
                    isMapMode = isMapMode,
                    onToggleMapMode = viewModel::toggleMapMode,
                    // The vehicle map (map issue) joins here.
                    onMapTap = {},
                    onWakeUp = viewModel::wakeUp,
                    getImageUrl = { it.img ?: it.vehicleImageUrl },
                    onCardClick = { onOpenPage("dashboard") },
                    on3DInteractionChanged = { is3DInteracting = it }
                )
            }
        }
        // Retry reloads the vehicles through the view model.
        item { TeslaAccountActions(isDemo, errorMessage, onStartAuth, onUnbind, viewModel::loadVehicles) }
        item {
            // A tap goes through openBanner, which may open a page here or leave the screen.
            VehicleControlBannerStrip(bannerViewModel.banners, onBannerClick = { banner -> openBanner(context, banner, onOpenPage) })
        }
        item {
            // The odometer comes from detail first, then the vehicle state, printed in US locale
            // with no decimals: 12345.6 gives "12346 km", and no value gives "--".
            VehicleControlView(
                info = detail,
                vehicleInfo = vehicle,
                miniMapLabel = null,
                vehicleOdometerText = (detail?.odometer ?: vehicle?.vehicleState?.odometer)?.let { String.format(Locale.US, "%.0f km", it) } ?: "--",
                vehicleOwnershipText = when {
                    isDemo -> "演示车辆"
                    // Only an odrStat of exactly 0 is labelled; null or any other value falls
                    // through to the username, then a fixed fallback.
                    vehicle?.odrStat == 0 -> "未交付"
                    else -> UserSession.userInfo?.username ?: "车主"
                },
                compactFunctionRow = compact,
                moduleOrder = moduleOrder,
                quickControls = quickControlUis(quickControlOrder, detail, isDemo),
                onQuickControlTap = viewModel::onQuickControlTap,
                onQuickControlsEdit = onEditQuickControls,
                onModuleOrderChanged = viewModel::updateModuleOrder,
                // The vehicle map (map issue) joins here.
                onMapClick = {},
                onOpenWheel = { onOpenPage("wheel") },
                // Group buy (group-buy issue) and accessories (shop issue) join here.
                onOpenGroupBuy = {},
                onOpenAccessories = {},
                onOpenToolbox = onOpenToolbox,
                status = tripStatus,
                vehicleTripSessions = trips,
                currentTrip = currentTrip,
                previousTrip = previousTrip,
                hasTripData = trips.isNotEmpty() || currentTrip != null || previousTrip != null,
                summary = summary,
                vehicleChargeSessions = charges,
                batteryHealthSnapshots = snapshots,
                currentCharge = currentCharge,
                lastCharge = lastCharge,
                hasActiveCharge = currentCharge != null,
                onOpenTripDashboard = { onOpenPage("dashboard") },
                onOpenTripDetail = { onOpenPage("trip:$it") },
                onOpenChargeDashboard = { onOpenPage("charge:$it") },
                vin = vehicle?.vin,
                onSetTemps = viewModel::setTemps,
                onSetChargeLimit = viewModel::setChargeLimit,
                onToggleChargePort = { viewModel.toggleChargePort() },
                onToggleCharging = viewModel::toggleCharging,
                onToggleSentry = { viewModel.toggleSentry() },
                onToggleValet = viewModel::toggleValet,
                onRemoteStart = { viewModel.remoteStart() },
                onTriggerBoombox = viewModel::triggerBoombox,
                onSetSpeedLimit = viewModel::setSpeedLimit,
                onActivateSpeedLimit = viewModel::activateSpeedLimit,
                onDeactivateSpeedLimit = viewModel::deactivateSpeedLimit,
                onClearSpeedLimitPin = viewModel::clearSpeedLimitPin,
                onSwipePrevious = onSwipePrevious,
                onSwipeNext = onSwipeNext,
                quickControlLoadingId = loadingId
            )
        }
        // A bottom spacer keeps the last module clear of the screen edge.
        item { Spacer(modifier = Modifier.height(30.dp)) }
    }
}

/** A banner opens its detail page, its link, or the in-app target it names. */
private fun openBanner(context: Context, banner: VehicleControlBanner, onOpenPage: (String) -> Unit) {
    // "detail" opens the in-screen banner page. "link" and "browser" share one call that passes
    // true only for "link". Every other mode, including null, opens the named in-app target.
    when (banner.openMode) {
        "detail" -> onOpenPage("banner:${banner.id}")
        "link", "browser" -> if (!openUnifiedExternalUrl(context, banner.targetUrl, banner.openMode == "link", banner.targetTitle?.takeIf { it.isNotBlank() } ?: banner.title)) {
            // Reached when the external opener returns false, shown as a missing-link warning.
            NotificationManager.showWarning("链接无效", "请先补充链接地址")
        }
        else -> openCustomContentTarget(banner.targetType, banner.targetId)
    }
}

/** Sign in to the app, certify a Tesla account, certify again or unbind it, or retry a failed load. */
@Composable
private fun TeslaAccountActions(
    isDemo: Boolean,
    errorMessage: String?,
    onStartAuth: () -> Unit,
    onUnbind: () -> Unit,
    onRetry: () -> Unit,
) {
    // Only one branch shows, in order: logged out, then error, then demo. A logged-out user with
    // an error therefore sees only the login button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            !UserSession.isLoggedIn -> TextButton(onClick = { LoginCoordinator.login() }) {
                Text(text = "立即登录", color = ThemeColor.fonts)
            }
            errorMessage != null -> {
                Text(errorMessage, color = ThemeColor.fontSecondary, fontSize = 13.sp)
                TextButton(onClick = onRetry) { Text(text = "重试", color = ThemeColor.fonts) }
            }
            isDemo -> TextButton(onClick = onStartAuth) {
                Icon(painter = painterResource(R.drawable.ic_tesla_logo), contentDescription = "认证特斯拉", tint = ThemeColor.font, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(text = "认证特斯拉", color = ThemeColor.fonts)
            }
            else -> {
                TextButton(onClick = onStartAuth) { Text(text = "重新认证", color = ThemeColor.fonts) }
                TextButton(onClick = onUnbind) { Text(text = "解绑特斯拉", color = ThemeColor.fontSecondary) }
            }
        }
    }
}

/** The quick controls in the saved order (the default order for ids it does not name), lit by the vehicle state. */
private fun quickControlUis(order: List<String>, detail: com.dalrorel.ty.data.api.TeslaVehicleDetailInfo?, isDemo: Boolean): List<QuickControlUi> {
    val defaults = defaultQuickControls().map { it.id }
    // Keeps known ids from the saved order, appends every default, and distinct keeps first
    // occurrences. For example, order ["sentry","x","lock"] with defaults
    // ["lock","climate","sentry"] gives ["sentry","lock","climate"]: unknown ids drop out and
    // missing ones follow in default order.
    val ids = (order.filter { it in defaults } + defaults).distinct()
    // A null detail makes every control inactive. "lock" counts as active when carLocked is false,
    // and the numeric fields count when non-zero.
    return ids.map { id ->
        val isActive = when (id) {
            "lock" -> detail?.carLocked == false
            "climate" -> detail?.isClimateOn == true
            "trunk" -> (detail?.rearTrunk ?: 0) != 0
            "frontTrunk" -> (detail?.frontTrunk ?: 0) != 0
            "window", "vent" -> (detail?.carWindow ?: 0) != 0
            "start" -> detail?.remoteStart?.active == true
            "sentry" -> detail?.sentryMode == true
            "charge" -> detail?.chargePort == true
            else -> false
        }
        // The icon depends on both the active state and the demo flag.
        QuickControlUi(id, quickControlTitle(id), quickControlIcon(id, isActive, isDemo), isActive)
    }
}

/** The points card: balance, records with load-more, and claiming pending rewards. */
@Composable
private fun IntegralCard(onSwipeNext: (() -> Unit)?) {
    // The wallet view model comes from the same owner, so its data survives switching cards.
    val walletViewModel: MyWalletViewModel = viewModel()
    val integral by walletViewModel.integralData.collectAsState()
    val details by walletViewModel.integralDetails.collectAsState()
    val hasMore by walletViewModel.hasMoreDetails.collectAsState()
    val isLoadingMore by walletViewModel.isLoadingMoreDetail.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Forces a refresh on entry and whenever the signed-in user changes.
    LaunchedEffect(UserSession.currentUserId) { walletViewModel.loadIntegralData(forceRefresh = true) }
    // Restarts whenever the list, hasMore or the loading flag changes, so the near-end check runs
    // again with current values.
    LaunchedEffect(listState, details, hasMore, isLoadingMore) {
        loadMoreWhenNearEnd(listState, details, hasMore, isLoadingMore) { walletViewModel.loadMoreIntegralDetails() }
    }
    // Only the next-swipe gesture is attached, because the points card is always first.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().carTabSwipeGesture(onSwipeToNextTab = onSwipeNext),
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(ThemeColor.surface).padding(20.dp)
            ) {
                Text("特友币", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                // Shows 0 until data arrives, or when it has no user.
                Text("${integral?.user?.balance ?: 0}", color = ThemeColor.font, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                if (!UserSession.isLoggedIn) {
                    TextButton(onClick = { LoginCoordinator.login() }) { Text(text = "立即登录", color = ThemeColor.fonts) }
                }
            }
        }
        // Claims run in this card's scope and are cancelled if the card leaves composition.
        integralItems(details) { rid -> scope.launch { claimRewardAndNotify(walletViewModel, rid) } }
        item { Spacer(modifier = Modifier.height(30.dp)) }
    }
}

/**
 * Each row shows remark, then desc, then an empty line, over its time.
 */
private fun LazyListScope.integralItems(details: List<IntegralDetailItem>, onClaim: (String) -> Unit) {
    items(details) { item ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.remark ?: item.desc ?: "", color = ThemeColor.font, fontSize = 14.sp)
                Text(item.atime.orEmpty(), color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            val rid = item.rid
            // A claim button appears only for a pending record that has a rid; every other record
            // shows its amount.
            if (item.isPending == true && rid != null) {
                TextButton(onClick = { onClaim(rid) }) { Text("领取", color = ThemeColor.primary) }
            } else {
                Text(item.amount.orEmpty(), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Tesla's sign-in page; its redirect to the app's forward address carries the code that binds the account. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun TeslaAuthPage(url: String, onClose: () -> Unit, onLoginSuccess: (String) -> Unit) {
    // The WebView's factory runs once, so the page loads the URL it was first created with.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭", tint = ThemeColor.font) }
            Text("认证特斯拉", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // The sign-in page needs JavaScript, hence the lint suppression.
                    settings.javaScriptEnabled = true
                    // The client receives onLoginSuccess and is what reports the redirect back to
                    // the screen.
                    webViewClient = TeslaLoginWebViewClient(onLoginSuccess)
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
