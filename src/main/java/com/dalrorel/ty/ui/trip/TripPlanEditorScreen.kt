/*
 * Shows a trip plan either for editing or for read-only viewing, and saves every edit the moment
 * it is made. TripPlanEditorScreen owns the local copy of the plan in editorDetail, the flags that
 * open each sheet and dialog, and the helpers applyEdit, updatePlace and addPlaces. Every edit
 * passes through those helpers, and applyEdit renumbers sort orders and recomputes counts before
 * handing the plan to the view model. TripPlanEditorContent lays out the map, the tab row and one
 * LazyColumn, keeps the selected tab and the scroll position in step, and turns drag offsets
 * reported by rows into steps for movePlaceWithinDay. The top-level functions at the end hold the
 * pure rules for day counts, titles, legs between places, transport modes, reordering and
 * schedules.
 */
package com.dalrorel.ty.ui.trip

import android.location.Location
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.rememberSwipeableState
import androidx.compose.material.swipeable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.TripPlanSyncEventBus
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.data.api.toShareDraft
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TripPlanEditorViewModel
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.math.roundToInt

private val editorSingletons = ComposableSingletonsTripPlanEditorScreenKt

/**
 * Trip plan editor and viewer: day tabs over one list of the overview and every day's places, a map
 * of the selected day, and the sheets that edit places (notes, transport, move/copy/delete,
 * correction, add), the schedule, settings and sharing. Every edit is saved at once. Public plans,
 * plans the user may not edit and version previews are read-only and show their own action bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanEditorScreen(
    planId: Long,
    onBack: () -> Unit,
    detailMode: TripPlanEditorViewModel.DetailMode = TripPlanEditorViewModel.DetailMode.Private,
    copyLabel: String? = null,
    copyLoading: Boolean = false,
    copyEnabled: Boolean = true,
    onCopy: () -> Unit = {},
    editRequestLabel: String? = null,
    editRequestLoading: Boolean = false,
    editRequestEnabled: Boolean = true,
    onRequestEdit: () -> Unit = {},
    viewModel: TripPlanEditorViewModel = viewModel(key = "trip_plan_editor_$planId"),
    versionPreviewActionText: String? = null,
    versionPreviewActionLoading: Boolean = false,
    versionPreviewActionEnabled: Boolean = true,
    onRestoreVersion: () -> Unit = {},
    versionPreviewBackText: String? = null,
    versionPreviewBackEnabled: Boolean = true,
    onBackFromVersionPreview: () -> Unit = {},
    versionPreviewDetail: TripPlanDetail? = null,
    showVersionHistoryEntry: Boolean = true,
    isVersionPreview: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The view model's copy of the plan. It is mirrored into editorDetail, which local edits
    // overwrite at once so the screen never waits for a save.
    val vmDetail by viewModel.detail.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // Keyed on planId, so opening another plan starts with no detail instead of showing the
    // previous one.
    val editorDetail = remember(planId) { mutableStateOf<TripPlanDetail?>(null) }
    // Busy flag of the built-in copy button. It is set when that copy starts and is handed,
    // together with editorDetail, to copyPublicTripPlanAction.
    val localReadOnlyPrimaryLoading = remember { mutableStateOf(false) }
    // Only non-null values are copied, so while the view model reloads the editor keeps showing
    // the last plan it had.
    LaunchedEffect(vmDetail) { vmDetail?.let { editorDetail.value = it } }
    // After a copy the editor holds the user's own plan, so it is private whatever mode it opened in.
    val isCopied = (editorDetail.value?.id ?: 0L).let { it > 0L && it != planId }
    // Example: opening plan 5 when editorDetail holds plan 9 counts as copied, so the mode is
    // Private. When editorDetail holds plan 5, or nothing yet, the caller's detailMode is used.
    val mode = if (isCopied) TripPlanEditorViewModel.DetailMode.Private else detailMode
    // Restarts when the plan, the mode, the loading flag or the copy state changes, and loads only
    // when all the conditions hold. errorMessage is read here but is not a key, so a failed load
    // is not retried on its own; the retry button below reloads with force.
    LaunchedEffect(planId, detailMode, isLoading, isCopied) {
        if (!isVersionPreview && !isCopied && planId > 0L && !isLoading && errorMessage == null) {
            viewModel.loadDetail(planId, mode = detailMode)
        }
    }
    // A version preview shows the detail passed in and ignores both the view model and local
    // edits.
    val detail = if (isVersionPreview) versionPreviewDetail else editorDetail.value
    // 0 when no user is signed in. The owner check also requires uid > 0, so a signed-out viewer
    // never matches an owner id of 0.
    val uid = UserSession.currentUserId ?: 0L
    // Editing is allowed to the plan's owner or to a collaborator whose collaboration grants edit
    // rights.
    val canEdit = detail != null && ((uid > 0L && detail.uid == uid) || detail.collaboration?.canEdit == true)
    // Any one of the three conditions makes the screen read-only. This hides the settings and
    // route-edit buttons, the add rows, the swipe actions and the co-edit entry.
    val isReadOnly = isVersionPreview || mode == TripPlanEditorViewModel.DetailMode.Public || !canEdit

    // Route edit mode shows checkboxes and drag handles on each place; the back handler leaves
    // this mode before it leaves the screen.
    var isRouteEditMode by remember { mutableStateOf(false) }
    var notePlace by remember { mutableStateOf<TripPlanPlaceItem?>(null) }
    var detailPlace by remember { mutableStateOf<TripPlanPlaceItem?>(null) }
    var correctionPlace by remember { mutableStateOf<TripPlanPlaceItem?>(null) }
    // Each nullable target below opens its sheet or dialog while it is non-null and closes it when
    // set back to null.
    var transportSegment by remember { mutableStateOf<SegmentContext?>(null) }
    // The chosen action (move or copy) together with the place it applies to.
    var dayPick by remember { mutableStateOf<Pair<DayPickAction, TripPlanPlaceItem>?>(null) }
    // Day number whose sheet is open; a day is kept so that the added place lands on that day.
    var quickAddDay by remember { mutableStateOf<Int?>(null) }
    var segmentAddDay by remember { mutableStateOf<Int?>(null) }
    var showDuration by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    var showActivityPublish by remember { mutableStateOf(false) }
    // Shared between the content and the rows. Held as MutableState so every row that reads it
    // recomposes while a drag moves.
    val dragState = remember { mutableStateOf<PlaceDragState?>(null) }

    // The only path to saving. It renumbers each day's sort orders, sets placeCount to the number
    // of items and raises dayCount to the highest day in use, never lowering it. Example: with
    // dayCount 3 and a place moved to day 5, dayCount becomes 5; deleting day 2's last place
    // leaves it at 3. Local state is updated before the view model is asked to save.
    fun applyEdit(updated: TripPlanDetail) {
        val items = renumberPlaces(updated.items)
        val saved = updated.copy(
            items = items,
            placeCount = items.size,
            dayCount = maxOf(updated.dayCount, items.maxOfOrNull { it.dayNo } ?: 1)
        )
        editorDetail.value = saved
        viewModel.updateTripPlan(saved)
    }

    // Places are matched by id, so the place argument only supplies the id, and change receives
    // the copy currently stored in the plan. Nothing happens if no detail is loaded.
    fun updatePlace(place: TripPlanPlaceItem, change: (TripPlanPlaceItem) -> TripPlanPlaceItem) {
        val current = editorDetail.value ?: return
        applyEdit(current.copy(items = current.items.map { if (it.id == place.id) change(it) else it }))
    }

    fun addPlaces(day: Int, added: List<TripPlanPlaceItem>) {
        val current = editorDetail.value ?: return
        // New ids start below every existing id and below zero, so they never clash with stored
        // ids. Example: if the lowest id is 12, the next ids are -1, -2; if the lowest is -3, they
        // are -4, -5.
        var nextId = minOf(0L, current.items.minOfOrNull { it.id } ?: 0L)
        // Int.MAX_VALUE puts the new places after every place of the day, and renumberPlaces in
        // applyEdit turns that into the next positions. All other fields, including note and
        // selection, are copied unchanged.
        val fresh = added.map { it.copy(id = --nextId, planId = current.id, dayNo = day, sortOrder = Int.MAX_VALUE) }
        applyEdit(current.copy(items = current.items + fresh))
    }

    // A first back press leaves route edit mode; the next one calls onBack.
    BackHandler {
        if (isRouteEditMode) isRouteEditMode = false else onBack()
    }

    Box(modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = {
                    if (detail == null) editorSingletons.`lambda$_833655640`() else Text(
                        detail.title.ifBlank { "新行程" },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = editorSingletons.`lambda$_1666529700`) },
                actions = {
                    if (detail != null && !isVersionPreview) {
                        // Sharing is offered for any loaded plan, read-only ones included, but not
                        // in a version preview.
                        IconButton(onClick = { showShare = true }, content = editorSingletons.`lambda$_1379647478`)
                    }
                    if (detail != null && !isReadOnly) {
                        // Settings and the route-edit toggle are offered only on plans the user
                        // may edit.
                        IconButton(onClick = { showSettings = true }, content = editorSingletons.`lambda$95822145`)
                        IconButton(
                            onClick = { isRouteEditMode = !isRouteEditMode },
                            content = if (isRouteEditMode) editorSingletons.`lambda$_962232921` else editorSingletons.`lambda$_1608808702`
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, titleContentColor = ThemeColor.font)
            )
            // Three states. The content shows when there is a detail. The loading text shows while
            // loading, and also before the first load has run or failed. Otherwise the error and
            // retry show. A version preview with no detail and no error goes straight to the error
            // branch.
            when {
                detail != null -> TripPlanEditorContent(
                    detail = detail,
                    isReadOnly = isReadOnly,
                    isRouteEditMode = isRouteEditMode,
                    dragState = dragState,
                    onOpenDuration = { showDuration = true },
                    onOpenTransportEditor = { transportSegment = it },
                    onTogglePlaceSelection = { place -> updatePlace(place) { it.copy(isSelected = !it.isSelected) } },
                    onReorder = { place, steps -> applyEdit(movePlaceWithinDay(detail, place, steps)) },
                    onOpenPlaceNoteEditor = { notePlace = it },
                    onOpenPlaceCorrection = { correctionPlace = it },
                    onOpenPlaceDetail = { detailPlace = it },
                    onRequestMovePlace = { dayPick = DayPickAction.Move to it },
                    onRequestCopyPlace = { dayPick = DayPickAction.Copy to it },
                    onRequestDeletePlace = { place -> applyEdit(detail.copy(items = detail.items.filterNot { it.id == place.id })) },
                    onQuickAdd = { quickAddDay = it },
                    onAddSegment = { segmentAddDay = it },
                    modifier = Modifier.weight(1f)
                )
                isLoading || (errorMessage == null && !isVersionPreview) -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("正在加载行程", color = ThemeColor.fontt)
                }
                else -> Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(errorMessage ?: "加载行程失败", color = ThemeColor.fontt)
                    Spacer(Modifier.height(12.dp))
                    // force = true makes the view model load again even though it already tried.
                    Button(onClick = { viewModel.loadDetail(planId, force = true, mode = detailMode) }, content = editorSingletons.`lambda$_1480074385`)
                }
            }
            // Action bar of read-only plans: the public plan's copy and edit request, or the version
            // preview's back and restore.
            val defaultCopyLabel = if (copyLabel == null && detail != null && !isVersionPreview && mode == TripPlanEditorViewModel.DetailMode.Public) "复制为我的行程" else null
            // The version preview bar. Either button is hidden when its text is null.
            if (isVersionPreview) {
                TripPlanEditorActionBar(
                    secondaryText = versionPreviewBackText, secondaryEnabled = versionPreviewBackEnabled, secondaryLoading = false, onSecondary = onBackFromVersionPreview,
                    primaryText = versionPreviewActionText, primaryEnabled = versionPreviewActionEnabled, primaryLoading = versionPreviewActionLoading, onPrimary = onRestoreVersion
                )
            } else if (!isCopied && (copyLabel != null || defaultCopyLabel != null || editRequestLabel != null)) {
                TripPlanEditorActionBar(
                    secondaryText = editRequestLabel, secondaryEnabled = editRequestEnabled, secondaryLoading = editRequestLoading, onSecondary = onRequestEdit,
                    primaryText = copyLabel ?: defaultCopyLabel,
                    primaryEnabled = if (copyLabel != null) copyEnabled else !localReadOnlyPrimaryLoading.value,
                    primaryLoading = if (copyLabel != null) copyLoading else localReadOnlyPrimaryLoading.value,
                    onPrimary = {
                        if (copyLabel != null) {
                            onCopy()
                        } else if (!UserSession.isLoggedIn) {
                            // Signed-out users are sent to login, and no copy starts.
                            com.dalrorel.ty.data.LoginCoordinator.login()
                        } else {
                            // The flag is set before launching so the button disables at once. The
                            // loading notification id, the flag and editorDetail are all passed to
                            // copyPublicTripPlanAction.
                            localReadOnlyPrimaryLoading.value = true
                            val loadingId = NotificationManager.showLoading("正在复制行程")
                            scope.launch { copyPublicTripPlanAction(planId, viewModel, loadingId, editorDetail, localReadOnlyPrimaryLoading) }
                        }
                    }
                )
            }
        }

        val current = detail
        // Every sheet below needs a loaded plan. In a preview, current is the preview's detail,
        // but the entry points to editing are hidden there.
        if (current != null) {
            notePlace?.let { place ->
                val (start, end) = place.noteTime.split("-").let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
                TripPlanPlaceNoteEditorSheet(
                    placeName = place.name,
                    initialNote = place.note,
                    initialStartTime = start,
                    initialEndTime = end,
                    initialImages = place.noteImages
                ) { draft ->
                    notePlace = null
                    // Rejoined without blank parts, so a start time alone is stored as "09:00" and
                    // two blank times as "".
                    val noteTime = listOf(draft.startTime, draft.endTime).filter { it.isNotBlank() }.joinToString("-")
                    // Saves only when the text, the time or the images changed, so closing the
                    // sheet unchanged sends no update.
                    if (draft.noteText != place.note || noteTime != place.noteTime || draft.images != place.noteImages) {
                        updatePlace(place) { it.copy(note = draft.noteText, noteTime = noteTime, noteImages = draft.images) }
                    }
                }
            }
            detailPlace?.let { place -> TripPlaceDetailScreen(place = place, onBack = { detailPlace = null }) }
            correctionPlace?.let { place ->
                TripPlaceCorrectionSheet(
                    place = place,
                    onBack = { correctionPlace = null },
                    onApplyCorrection = { poi, category ->
                        updatePlace(place) {
                            // A correction replaces the name, both addresses and the POI id. A
                            // zero coordinate keeps the old value, and a null category keeps the
                            // old category before normalizing.
                            it.copy(
                                name = poi.name,
                                address = composePoiAddress(poi),
                                detailAddress = composePoiAddress(poi),
                                latitude = poi.latitude.takeIf { lat -> lat != 0.0 } ?: it.latitude,
                                longitude = poi.longitude.takeIf { lng -> lng != 0.0 } ?: it.longitude,
                                amapPoiId = poi.id.orEmpty(),
                                category = normalizedEditableTripCategory(category ?: it.category)
                            )
                        }
                    },
                    onApplyLocalImage = { url -> updatePlace(place) { it.copy(imageUrl = url) } }
                )
            }
            // The picker opens on the leg's current mode. The choice is stored as a raw value on
            // the leg's starting place, which is where transportModeForSegment reads it.
            transportSegment?.let { segment ->
                TransportModePickerSheet(
                    current = transportModeForSegment(current, segment),
                    onDismiss = { transportSegment = null },
                    onSelect = { selected ->
                        transportSegment = null
                        updatePlace(segment.from) { it.copy(transportMode = selected.rawValue) }
                    }
                )
            }
            // Offers every day from 1 to planDayCount. Move keeps the place's id; copy goes
            // through addPlaces, which gives the copy a new negative id.
            dayPick?.let { (action, place) ->
                AlertDialog(
                    onDismissRequest = { dayPick = null },
                    containerColor = ThemeColor.surface, titleContentColor = ThemeColor.font, textContentColor = ThemeColor.font,
                    title = { Text(if (action == DayPickAction.Move) "移动到" else "复制到") },
                    text = {
                        Column {
                            (1..planDayCount(current)).forEach { day ->
                                Text(
                                    text = dayTabTitle(current, day),
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        dayPick = null
                                        if (action == DayPickAction.Move) {
                                            // Int.MAX_VALUE makes the moved place the last of the
                                            // target day, even when that is its own day.
                                            updatePlace(place) { it.copy(dayNo = day, sortOrder = Int.MAX_VALUE) }
                                        } else {
                                            addPlaces(day, listOf(place))
                                        }
                                    }.padding(vertical = 12.dp),
                                    color = ThemeColor.font
                                )
                            }
                        }
                    },
                    confirmButton = { TextButton(onClick = { dayPick = null }) { Text("取消") } }
                )
            }
            // The sheet is closed first, and then the place is added to the day that opened it.
            quickAddDay?.let { day ->
                TripPlanQuickAddSheet(
                    onDismiss = { quickAddDay = null },
                    onAdd = { place -> quickAddDay = null; addPlaces(day, listOf(place)) }
                )
            }
            segmentAddDay?.let { day ->
                TripPlanSegmentAddSheet(
                    onDismiss = { segmentAddDay = null },
                    onAdd = { place -> segmentAddDay = null; addPlaces(day, listOf(place)) }
                )
            }
            if (showDuration) {
                TripPlanDurationSettingsSheet(detail = current, onDismiss = { showDuration = false }) { selection ->
                    showDuration = false
                    // applyEdit may raise the count again. Example: choosing 2 days while places
                    // sit on day 4 stores scheduleDayCount 2 but dayCount 4, so four days stay
                    // visible.
                    applyEdit(current.withSchedule(selection))
                }
            }
            if (showShare) {
                TripPlanShareScreen(
                    draft = current.toShareDraft(),
                    onBack = { showShare = false },
                    onOpenCoEdit = { if (!isReadOnly) showInvite = true },
                    onOpenFindBuddy = { showActivityPublish = true }
                )
            }
            if (showInvite) {
                // Uses the loaded plan's id, which after a copy differs from planId.
                TripPlanCollaborationInviteSheet(planId = current.id, onDismiss = { showInvite = false })
            }
            if (showActivityPublish) {
                TripActivityPublishScreen(planId = current.id, onBack = { showActivityPublish = false })
            }
            if (showSettings) {
                TripPlanSettingsScreen(
                    detail = current,
                    showVersionHistoryEntry = showVersionHistoryEntry,
                    onBack = { showSettings = false },
                    onSave = { applyEdit(it) },
                    onDeleteTrip = {
                        val response = DalrorelApplication.apiService.deleteTripPlan(current.id)
                        val deleted = response.isSuccess && response.data?.success == true
                        if (deleted) {
                            NotificationManager.showSuccess("已删除行程")
                            TripPlanSyncEventBus.emit(current.id, "deleted")
                            showSettings = false
                            onBack()
                        } else {
                            // The server's message is shown, or "请稍后重试" when it is blank.
                            NotificationManager.showError("删除失败", response.message.ifBlank { "请稍后重试" })
                        }
                        deleted
                    },
                    onVersionRestored = { restored ->
                        editorDetail.value = restored
                        viewModel.loadDetail(restored.id, force = true, mode = TripPlanEditorViewModel.DetailMode.Private)
                        TripPlanSyncEventBus.emit(restored.id, "restored")
                    }
                )
            }
        }
    }
}

/**
 * A bar of up to two equal-width buttons. Each is shown only when its text is non-null, and
 * loading disables it and swaps its text for "请稍候…"; a lone button fills the row.
 */
@Composable
private fun TripPlanEditorActionBar(
    secondaryText: String?,
    secondaryEnabled: Boolean,
    secondaryLoading: Boolean,
    onSecondary: () -> Unit,
    primaryText: String?,
    primaryEnabled: Boolean,
    primaryLoading: Boolean,
    onPrimary: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (secondaryText != null) {
            OutlinedButton(onClick = onSecondary, enabled = secondaryEnabled && !secondaryLoading, modifier = Modifier.weight(1f)) {
                Text(if (secondaryLoading) "请稍候…" else secondaryText)
            }
        }
        if (primaryText != null) {
            Button(onClick = onPrimary, enabled = primaryEnabled && !primaryLoading, modifier = Modifier.weight(1f)) {
                Text(if (primaryLoading) "请稍候…" else primaryText)
            }
        }
    }
}

/**
 * The editor body: the selected day's map, the day tabs and one list holding the overview and
 * every day. Tapping a tab scrolls the list to that section; scrolling the list selects the tab of
 * the first visible place.
 */
@Composable
private fun TripPlanEditorContent(
    detail: TripPlanDetail,
    isReadOnly: Boolean,
    isRouteEditMode: Boolean,
    dragState: androidx.compose.runtime.MutableState<PlaceDragState?>,
    onOpenDuration: () -> Unit,
    onOpenTransportEditor: (SegmentContext) -> Unit,
    onTogglePlaceSelection: (TripPlanPlaceItem) -> Unit,
    onReorder: (TripPlanPlaceItem, Int) -> Unit,
    onOpenPlaceNoteEditor: (TripPlanPlaceItem) -> Unit,
    onOpenPlaceCorrection: (TripPlanPlaceItem) -> Unit,
    onOpenPlaceDetail: (TripPlanPlaceItem) -> Unit,
    onRequestMovePlace: (TripPlanPlaceItem) -> Unit,
    onRequestCopyPlace: (TripPlanPlaceItem) -> Unit,
    onRequestDeletePlace: (TripPlanPlaceItem) -> Unit,
    onQuickAdd: (Int) -> Unit,
    onAddSegment: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Every day from 1 to planDayCount gets a section, including days with no places.
    val days = (1..planDayCount(detail)).toList()
    // Each day's places are sorted by sortOrder. Days with no places are absent from this map, so
    // lookups use orEmpty.
    val placesByDay = remember(detail) { detail.items.groupBy { it.dayNo }.mapValues { (_, list) -> list.sortedBy { it.sortOrder } } }
    // The overview tab comes first, then one tab per day. It is rebuilt only when the number of
    // days changes.
    val tabs = remember(days.size) { listOf<TripPlanTab>(TripPlanTab.Overview) + days.map { TripPlanTab.Day(it) } }
    // Starts on the overview and is not reset when the detail changes.
    var selectedTab by remember { mutableStateOf<TripPlanTab>(TripPlanTab.Overview) }
    val listState = rememberLazyListState()
    // Three flags coordinate tab taps and list scrolling, and all three are handed to
    // TripPlanEditorContentScrollCollector. isProgrammaticScroll and pendingScrollTab are set only
    // while a tab-driven scroll runs. When syncingFromScroll is set, onTabSelected records the tab
    // and clears the flag instead of scrolling.
    val isProgrammaticScroll = remember { mutableStateOf(false) }
    val pendingScrollTab = remember { mutableStateOf<TripPlanTab?>(null) }
    val syncingFromScroll = remember { mutableStateOf(false) }
    // List positions: the overview is item 0, then each day has a header, its places and an add row.
    val tabIndexMap = remember(placesByDay, days.size) {
        // Index 0 is the overview, so the first day header is 1. Each day advances the index by
        // its header, its places and its add row. Example: day 1 with 3 places is at 1 and day 2
        // at 6; if day 2 is empty, day 3 is at 8. This must match the item order of the LazyColumn
        // below, or tab taps scroll to the wrong row.
        var index = 1
        TripPlanTabIndexMap(0, days.associateWith { day -> index.also { index += 2 + placesByDay[day].orEmpty().size } })
    }
    val onTabSelected: (TripPlanTab) -> Unit = { tab ->
        selectedTab = tab
        if (syncingFromScroll.value) {
            syncingFromScroll.value = false
        } else {
            // Scrolls to the tab's list position. The flags are raised for the duration so the
            // collector can tell this jump from a user scroll. A day missing from the map scrolls
            // to index 0.
            scope.launch {
                pendingScrollTab.value = tab
                isProgrammaticScroll.value = true
                val target = when (tab) {
                    TripPlanTab.Overview -> tabIndexMap.overviewIndex
                    is TripPlanTab.Day -> tabIndexMap.dayIndexMap[tab.value] ?: 0
                }
                // Jumps without animation, then lowers both flags.
                listState.scrollToItem(target)
                isProgrammaticScroll.value = false
                pendingScrollTab.value = null
            }
        }
    }
    // Place rows are keyed by their Long id, while the overview, header and add rows use string
    // keys, so only place rows find a place here.
    val placesById = remember(detail) { detail.items.associateBy { it.id } }
    // Restarts when the tab or the plan changes, rebuilding the visibility flow and its collector.
    LaunchedEffect(selectedTab, detail) {
        val visiblePlaces = snapshotFlow {
            val visible = listState.layoutInfo.visibleItemsInfo
            // null when the overview item is first on screen; otherwise the visible places in list
            // order. computeVisibleFocus below maps null to the overview tab and an empty list to
            // no tab.
            if (visible.firstOrNull()?.key == "overview") null else visible.mapNotNull { placesById[it.key] }
        }
        VisibleFocusFlow(visiblePlaces, detail).collect(
            TripPlanEditorContentScrollCollector(selectedTab, onTabSelected, isProgrammaticScroll, pendingScrollTab, syncingFromScroll)
        )
    }
    // Markers are numbered from 1 within each day. The overview shows every day's places, and a
    // day tab shows only that day's.
    val mapPlaces = when (val tab = selectedTab) {
        TripPlanTab.Overview -> days.flatMap { day -> placesByDay[day].orEmpty().mapIndexed { i, p -> MarkerPayload(p, day, i + 1) } }
        is TripPlanTab.Day -> placesByDay[tab.value].orEmpty().mapIndexed { i, p -> MarkerPayload(p, tab.value, i + 1) }
    }

    Column(modifier = modifier) {
        // Only places marked isSelected are drawn. Unselected places stay in the list but are left
        // off the map and its route line.
        TripPlanEditorMap(mapPlaces.filter { it.place.isSelected }, Modifier.fillMaxWidth().height(160.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(
                count = tabs.size,
                key = TabBarItemKey({ it.toString() }, tabs),
                contentType = TabBarItemContentType(TabBarDefaultContentType, tabs)
            ) { index ->
                val selectedChip = ThemeColor.surface
                // The selected chip uses the surface colour and the others are transparent.
                with(TabBarItemContent(tabs, detail, selectedTab, { if (it) selectedChip else Color.Transparent }, ThemeColor.font.copy(alpha = 0.08f), onTabSelected)) {
                    invoke(index)
                }
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            // The key "overview" is what the visibility flow checks for, so renaming it breaks the
            // switch back to the overview tab.
            item(key = "overview") {
                TripPlanOverviewSection(detail, days, placesByDay, isReadOnly, onOpenDuration) { onTabSelected(TripPlanTab.Day(it)) }
            }
            days.forEach { day ->
                val places = placesByDay[day].orEmpty()
                item(key = "day-$day") {
                    Text(
                        text = dayTabTitle(detail, day),
                        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
                        color = ThemeColor.font,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The selected ids are collected from the whole plan, not just this day, as
                // strings.
                val content = TripPlanPlaceItemContent(
                    items = places,
                    day = day,
                    places = places,
                    detail = detail,
                    isReadOnly = isReadOnly,
                    onOpenTransportEditor = onOpenTransportEditor,
                    isRouteEditMode = isRouteEditMode,
                    selectedRoutePlaceIds = detail.items.filter { it.isSelected }.map { it.id.toString() }.toSet(),
                    onTogglePlaceSelection = onTogglePlaceSelection,
                    onDragStart = { id, index -> dragState.value = PlaceDragState(draggingId = id.toLongOrNull(), dragStartOffset = index) },
                    onDragMove = { deltaY, rowHeight ->
                        dragState.value = dragState.value?.let { it.copy(dragOffsetY = it.dragOffsetY + deltaY, dragPointerY = rowHeight) }
                    },
                    onDragEnd = { id ->
                        val state = dragState.value
                        dragState.value = null
                        val place = placesById[id.toLongOrNull()]
                        if (state != null && place != null && state.dragPointerY > 0f) {
                            // Rows to move = offset ÷ row height, rounded. Example: 130 px down
                            // with 60 px rows is 2.17, so 2 rows down; 40 px up is -0.67, so 1 row
                            // up. A zero height skips the move.
                            val steps = (state.dragOffsetY / state.dragPointerY).roundToInt()
                            if (steps != 0) onReorder(place, steps)
                        }
                    },
                    onOpenPlaceNoteEditor = onOpenPlaceNoteEditor,
                    onOpenPlaceCorrection = onOpenPlaceCorrection,
                    onOpenPlaceDetail = onOpenPlaceDetail,
                    onRequestMovePlace = onRequestMovePlace,
                    onRequestCopyPlace = onRequestCopyPlace,
                    onRequestDeletePlace = onRequestDeletePlace,
                    dragState = dragState
                )
                // Keyed by place id, so a row keeps its own state, such as its swipe position,
                // when places are reordered. LazyColumn requires these ids to be unique.
                items(places.size, key = { places[it].id }) { index ->
                    with(content) { Content(index) }
                }
                item(key = "add-$day") {
                    // The item exists even when read-only, only empty, so the positions in
                    // tabIndexMap stay correct.
                    if (!isReadOnly) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 8.dp)) {
                            OutlinedButton(onClick = { onQuickAdd(day) }) { Icon(Icons.Filled.Add, null); Text("添加地点") }
                            OutlinedButton(onClick = { onAddSegment(day) }) { Text("住宿/交通") }
                        }
                    }
                }
            }
            item(content = editorSingletons.`lambda$1519689770`)
        }
    }
}

/**
 * Summarises each day as its title, the city hint of its first place that has one, the place names
 * joined by arrows, and the day's note. The duration row opens the schedule sheet only when
 * editable, while day rows always scroll the list to that day.
 */
@Composable
private fun TripPlanOverviewSection(
    detail: TripPlanDetail,
    days: List<Int>,
    placesByDay: Map<Int, List<TripPlanPlaceItem>>,
    isReadOnly: Boolean,
    onOpenDuration: () -> Unit,
    onOpenDay: (Int) -> Unit
) {
    val entries = days.map { day ->
        val places = placesByDay[day].orEmpty()
        OverviewEntry(
            day = day,
            title = dayTabTitle(detail, day),
            remark = detail.dayNotes[day].orEmpty(),
            city = places.firstNotNullOfOrNull { inferCityHint(it).ifBlank { null } }.orEmpty(),
            route = places.joinToString(" → ") { it.name }
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(18.dp)).background(ThemeColor.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = !isReadOnly, onClick = onOpenDuration),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("行程天数", color = ThemeColor.fontt, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(scheduleSummary(detail), color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        entries.forEach { entry ->
            Column(modifier = Modifier.fillMaxWidth().clickable { onOpenDay(entry.day) }) {
                // Example: "第1天" and a city hint give "第1天 · city"; a blank hint leaves the title
                // alone.
                Text(listOf(entry.title, entry.city).filter { it.isNotBlank() }.joinToString(" · "), color = ThemeColor.font, fontWeight = FontWeight.SemiBold)
                Text(entry.route.ifBlank { "还没有地点" }, color = ThemeColor.fontt, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (entry.remark.isNotBlank()) Text(entry.remark, color = ThemeColor.fontt, fontSize = 12.sp)
            }
        }
    }
}

/**
 * One place of a day: its order, picture and texts, with move/copy/delete behind a swipe to the
 * left. In route editing it shows a checkbox for the route and a handle to drag it within the day.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun PlaceRow(
    item: TripPlanPlaceItem,
    index: Int,
    isRouteEditing: Boolean,
    isReadOnly: Boolean,
    isChecked: Boolean,
    onCheckedChange: () -> Unit,
    dragState: PlaceDragState?,
    onDragStart: (String, Int) -> Unit,
    onDragMove: (Float, Float) -> Unit,
    onDragEnd: (String) -> Unit,
    onAddNote: (() -> Unit)?,
    onPrimaryAction: (() -> Unit)?,
    onMove: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    transportInfo: TransportBarInfo?
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // State 0 is closed. State 1 is open, at -180 dp, matching the width of the action row below.
    val swipeState = rememberSwipeableState(initialValue = 0)
    val actionsWidthPx = with(density) { 180.dp.toPx() }
    // Measured height of the whole row. It is sent with every drag delta so the editor can turn
    // pixels into rows.
    var rowHeightPx by remember { mutableStateOf(0f) }
    // Swipe actions are off on read-only plans and during route editing.
    val canSwipe = !isReadOnly && !isRouteEditing
    // Only the dragged row is offset. zIndex lifts it above its neighbours while it moves.
    val dragOffset = if (dragState?.draggingId == item.id) dragState.dragOffsetY else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (dragOffset != 0f) 1f else 0f)
            .offset { IntOffset(0, dragOffset.roundToInt()) }
            .onGloballyPositioned { rowHeightPx = it.size.height.toFloat() }
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp))) {
            if (canSwipe) {
                // The actions sit behind the content at the end and are revealed as the content
                // slides left.
                Row(modifier = Modifier.align(Alignment.CenterEnd).width(180.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    listOf(
                        Triple("移动", editorSingletons.`lambda$_622197650`, onMove),
                        Triple("复制", editorSingletons.`lambda$_966625179`, onCopy),
                        Triple("删除", editorSingletons.`lambda$_909811738`, onDelete)
                    ).forEach { (label, icon, action) ->
                        Column(
                            modifier = Modifier.clickable {
                                // Runs the action first and then closes the swipe.
                                action()
                                scope.launch { placeRowSwipeReset1(swipeState) }
                            }.padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            icon()
                            Text(label, color = ThemeColor.font, fontSize = 12.sp)
                        }
                    }
                }
            }
            // The content's own background hides the actions while the swipe is closed. The offset
            // follows the swipe state only when swiping is allowed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(if (canSwipe) swipeState.offset.value.roundToInt() else 0, 0) }
                    .then(
                        if (canSwipe) Modifier.swipeable(
                            state = swipeState,
                            anchors = mapOf(0f to 0, -actionsWidthPx to 1),
                            orientation = Orientation.Horizontal,
                            thresholds = { _, _ -> FractionalThreshold(0.35f) }
                        ) else Modifier
                    )
                    .background(ThemeColor.surface)
                    .clickable(enabled = onPrimaryAction != null) { onPrimaryAction?.invoke() }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (isRouteEditing) {
                    Checkbox(checked = isChecked, onCheckedChange = { onCheckedChange() })
                }
                Box(
                    modifier = Modifier.size(24.dp).background(ThemeColor.accent.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center
                ) { Text("$index", color = ThemeColor.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                val style = thumbnailIconStyle(item)
                Box(
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(style.background),
                    contentAlignment = Alignment.Center
                ) {
                    // A picture, when the place has one, replaces the category icon.
                    if (item.imageUrl.isNotBlank()) {
                        AsyncImage(model = item.imageUrl, contentDescription = null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
                    } else {
                        Icon(style.icon, contentDescription = null, tint = style.foreground)
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name.ifBlank { "未命名地点" }, color = ThemeColor.font, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Example: category "景点" and time "09:00-11:00" give "景点 · 09:00-11:00"; blank
                    // parts are dropped.
                    Text(
                        listOf(item.category, item.noteTime).filter { it.isNotBlank() }.joinToString(" · "),
                        color = ThemeColor.fontt,
                        fontSize = 12.sp
                    )
                    if (item.note.isNotBlank()) {
                        Text(item.note, color = ThemeColor.fontt, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (onAddNote != null) {
                    Text("备注", modifier = Modifier.clickable(onClick = onAddNote).padding(6.dp), color = ThemeColor.accent, fontSize = 13.sp)
                }
                // The drag handle needs route editing on an editable plan. A drag starts only
                // after a long press on the handle.
                if (isRouteEditing && !isReadOnly) {
                    Icon(
                        Icons.Filled.DragHandle,
                        contentDescription = "拖动排序",
                        tint = ThemeColor.fontt,
                        modifier = Modifier.pointerInput(item.id) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = { onDragStart(item.id.toString(), index - 1) },
                                onDragEnd = { onDragEnd(item.id.toString()) },
                                onDragCancel = { onDragEnd(item.id.toString()) },
                                onDrag = { change, amount ->
                                    change.consume()
                                    onDragMove(amount.y, rowHeightPx)
                                }
                            )
                        }
                    )
                }
            }
        }
        // A bar under the row describing the leg to the next place. It is tappable only when it
        // has an onTap.
        transportInfo?.let { info ->
            Row(
                modifier = Modifier
                    .padding(start = 34.dp, top = 2.dp, bottom = 2.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(ThemeColor.bgs)
                    .clickable(enabled = info.onTap != null) { info.onTap?.invoke() }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(info.icon, contentDescription = null, tint = ThemeColor.fontt, modifier = Modifier.size(14.dp))
                Text(info.summary, color = ThemeColor.fontt, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun thumbnailIconStyle(place: TripPlanPlaceItem): ThumbnailIconStyle = when {
    // The stay check comes first, so a "交通" place whose note starts with "入住" shows the hotel
    // icon. The segment sheet writes stay notes in that form.
    isStayCategory(place, effectiveNoteText(place)) -> ThumbnailIconStyle(Icons.Filled.Hotel, Color.White, Color(0xFF7E57C2))
    isTransportCategory(place.category) -> ThumbnailIconStyle(TransportMode.Transit.icon, Color.White, Color(0xFF26A69A))
    else -> ThumbnailIconStyle(Icons.Filled.Place, ThemeColor.accent, ThemeColor.accent.copy(alpha = 0.12f))
}

/**
 * The map of the shown places: a numbered marker for each place with coordinates and the route
 * between them, framed to fit.
 */
@Composable
private fun TripPlanEditorMap(markers: List<MarkerPayload>, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once per composition and given an empty Bundle for onCreate. The observer registered
    // below carries the screen's lifecycle to it.
    val mapView = remember { MapView(context).apply { onCreate(Bundle()) } }
    // Rebuilt when the lifecycle owner changes; the effect's result is the MapViewDisposer made
    // from the owner, the observer and the map view.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewDisposer(lifecycleOwner, observer, mapView)
    }
    AndroidView(factory = { mapView }, modifier = modifier)
    // Redraws whenever the markers list changes, starting from a cleared map. A null map skips the
    // drawing.
    LaunchedEffect(markers) {
        val map = mapView.map ?: return@LaunchedEffect
        map.clear()
        val points = markers.mapNotNull { payload ->
            val lat = payload.place.latitude ?: return@mapNotNull null
            val lng = payload.place.longitude ?: return@mapNotNull null
            LatLng(lat, lng).also { map.addMarker(MarkerOptions().position(it).title("${payload.order}. ${payload.place.name}")) }
        }
        // The route line joins the points in order and needs at least two of them.
        if (points.size >= 2) map.addPolyline(PolylineOptions().addAll(points).color(Color(0xFF29B0F0).toArgb()).width(8f))
        when {
            // One point is centred at zoom 13, several are framed with 80 px of padding, and with
            // none the camera stays where it is.
            points.size == 1 -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.first(), 13f))
            points.size > 1 -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().apply { points.forEach { include(it) } }.build(), 80))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransportModePickerSheet(current: TransportMode, onDismiss: () -> Unit, onSelect: (TransportMode) -> Unit) {
    // The current mode is highlighted. Choosing a mode only calls onSelect, and the caller closes
    // the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = editorSingletons.`lambda$_78052565`, containerColor = ThemeColor.shopBg) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            Text("交通方式", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            TransportMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(mode) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(mode.icon, contentDescription = null, tint = if (mode == current) ThemeColor.accent else ThemeColor.font)
                    Text(mode.title, color = if (mode == current) ThemeColor.accent else ThemeColor.font)
                }
            }
        }
    }
}

/** Days of the plan: the schedule's count, stretched to cover places on later days. */
internal fun planDayCount(detail: TripPlanDetail): Int =
    maxOf(1, detail.scheduleDayCount ?: detail.dayCount, detail.dayCount, detail.items.maxOfOrNull { it.dayNo } ?: 1)

/**
 * In "dates" mode with a start date that parses, day 3 shows the start date plus two days as
 * month/day without zero padding. Otherwise the title is just "第3天".
 */
internal fun dayTabTitle(detail: TripPlanDetail, day: Int): String {
    // A start date that fails to parse is treated like having no date.
    val start = if (detail.scheduleMode == "dates") runCatching { LocalDate.parse(detail.scheduleStartDate) }.getOrNull() else null
    return if (start != null) "第${day}天 ${start.plusDays(day - 1L).let { "${it.monthValue}/${it.dayOfMonth}" }}" else "第${day}天"
}

/**
 * Date mode with a start date shows both stored dates as they are; otherwise it shows the number
 * of days from planDayCount.
 */
private fun scheduleSummary(detail: TripPlanDetail): String =
    if (detail.scheduleMode == "dates" && detail.scheduleStartDate.isNotBlank()) {
        "${detail.scheduleStartDate} 至 ${detail.scheduleEndDate}"
    } else {
        "${planDayCount(detail)}天"
    }

/** The tab of the first visible place; null places mean the overview is at the top. */
internal fun computeVisibleFocus(places: List<TripPlanPlaceItem>?, detail: TripPlanDetail): VisibleFocus {
    if (places == null) return VisibleFocus(TripPlanTab.Overview, null)
    // Only headers or add rows on screen give no tab and no place.
    val first = places.firstOrNull() ?: return VisibleFocus(null, null)
    return VisibleFocus(TripPlanTab.Day(first.dayNo), first.id)
}

/** The leg from a place to the next one of its day, or null for the day's last place. */
internal fun segmentContextForPlace(day: Int, places: List<TripPlanPlaceItem>, placeId: Long): SegmentContext? {
    // A place that is not found, or is the day's last place, has no leg after it.
    val index = places.indexOfFirst { it.id == placeId }
    if (index < 0 || index >= places.lastIndex) return null
    val from = places[index]
    val to = places[index + 1]
    // distanceBetween writes the distance in metres into result[0].
    val result = FloatArray(1)
    // Any missing coordinate gives a distance of 0, which makes transportModeForSegment fall back
    // to the short-distance mode.
    val distance = if (from.latitude != null && from.longitude != null && to.latitude != null && to.longitude != null) {
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        result[0].toDouble()
    } else 0.0
    return SegmentContext(day, from, to, distance)
}

/**
 * Compared after trimming and as an exact match, so only "交通" itself counts.
 */
internal fun isTransportCategory(category: String): Boolean = category.trim() == "交通"

/**
 * Either the category "住宿" or a note starting with "入住" counts as a stay. Callers pass the note
 * already trimmed.
 */
internal fun isStayCategory(place: TripPlanPlaceItem, noteText: String): Boolean =
    place.category.trim() == "住宿" || noteText.startsWith("入住")

internal fun effectiveNoteText(place: TripPlanPlaceItem): String = place.note.trim()

/** The mode chosen for the leg, else the plan's preferred mode for short (up to 3 km) or long legs. */
internal fun transportModeForSegment(detail: TripPlanDetail, segment: SegmentContext): TransportMode {
    // A mode chosen on the leg wins. Otherwise more than 3000 m picks the long mode, and exactly
    // 3000 m still counts as short.
    val raw = segment.from.transportMode.ifBlank {
        if (segment.distanceMeters > 3000) detail.preferredLongTransportMode else detail.preferredShortTransportMode
    }
    // A raw value that matches no mode, blank included, falls back to walking.
    return TransportMode.entries.firstOrNull { it.rawValue == raw } ?: TransportMode.Walk
}

internal fun transportSummary(distanceMeters: Double, mode: TransportMode): String {
    // The distance is rounded to whole metres before formatting. A blank formatted text leaves
    // only the mode title.
    val distance = formatDistanceText(distanceMeters.roundToInt())
    return if (distance.isBlank()) mode.title else "${mode.title} · $distance"
}

/** Gives each day's places the sort order of their position, keeping the current order. */
private fun renumberPlaces(items: List<TripPlanPlaceItem>): List<TripPlanPlaceItem> =
    items.groupBy { it.dayNo }.toSortedMap().flatMap { (_, list) ->
        list.sortedBy { it.sortOrder }.mapIndexed { index, place -> place.copy(sortOrder = index) }
    }

/** Moves a place by steps rows within its day, clamped to the day's first and last place. */
internal fun movePlaceWithinDay(detail: TripPlanDetail, place: TripPlanPlaceItem, steps: Int): TripPlanDetail {
    // Only the moved place's day is reordered, and its places are taken in their current
    // sortOrder.
    val dayPlaces = detail.items.filter { it.dayNo == place.dayNo }.sortedBy { it.sortOrder }.toMutableList()
    val from = dayPlaces.indexOfFirst { it.id == place.id }
    // A place not found on its day leaves the plan unchanged.
    if (from < 0) return detail
    val moved = dayPlaces.removeAt(from)
    // After removal the list has one place fewer, so the target is clamped to 0..size. Example:
    // with 4 places, moving index 1 by +5 lands at 3, the end; moving it by -3 lands at 0.
    dayPlaces.add((from + steps).coerceIn(0, dayPlaces.size), moved)
    // The day's places get sort orders 0..n-1, and places of other days keep theirs.
    val reordered = dayPlaces.mapIndexed { index, p -> p.copy(sortOrder = index) }.associateBy { it.id }
    return detail.copy(items = detail.items.map { reordered[it.id] ?: it })
}

/** Applies the duration sheet's choice: a day count, or a date range that also sets the count. */
internal fun TripPlanDetail.withSchedule(selection: TripPlanScheduleSelection): TripPlanDetail {
    val start = selection.startDate
    val end = selection.endDate
    // Flexible days, or a missing date, switch to day mode. Nights are days minus one, never below
    // 0, and the stored dates are left as they were.
    return if (selection.isFlexibleDays || start == null || end == null) {
        copy(scheduleMode = "days", scheduleDayCount = selection.dayCount, dayCount = selection.dayCount, nightCount = maxOf(0, selection.dayCount - 1))
    } else {
        // The count includes both ends. The same start and end give 1; an end three days after the
        // start gives 4; an end before the start is raised to 1.
        val count = (java.time.temporal.ChronoUnit.DAYS.between(start, end) + 1).toInt().coerceAtLeast(1)
        copy(scheduleMode = "dates", scheduleStartDate = start.toString(), scheduleEndDate = end.toString(), scheduleDayCount = count, dayCount = count, nightCount = count - 1)
    }
}
