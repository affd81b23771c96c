/*
 * Shows a bottom sheet that turns pasted text, a link or a picked screenshot into a trip draft to
 * review, or builds a one-place draft by hand, then submits it through TripPlanEditorViewModel.
 * Local state moves the sheet between the Input, Review and Manual stages. parseTripImportInput
 * fills the shared draft state for the Review stage, and the screenshot picker hands the same
 * state holders to recognizeScreenshot. A submit sets isSubmitting and calls
 * createTripPlanFromDraft; two effects watch the view model's detail and error flows and act only
 * while isSubmitting is true. In the activity flow, the new plan's id then swaps the sheet for
 * TripActivityPublishScreen.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.TripImportCaptureRequest
import com.dalrorel.ty.data.api.TripImportScreenshotParseRequest
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.TripPlanSharePlace
import com.dalrorel.ty.data.api.buildCaptureImportDraft
import com.dalrorel.ty.data.api.buildQuickImportDraft
import com.dalrorel.ty.data.api.extractTripImportCityHint
import com.dalrorel.ty.data.api.extractTripImportSourceUrl
import com.dalrorel.ty.data.api.mergeCaptureImportDraft
import com.dalrorel.ty.data.api.mergeLocalDelimitedDraft
import com.dalrorel.ty.data.api.parseImportDraft
import com.dalrorel.ty.data.api.shouldPreferLocalDelimitedDraft
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TripPlanEditorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supplies the fixed composable lambdas used below for the sheet's drag handle, the parse button's
 * idle label and the manual-entry button's label.
 */
private val importSingletons = ComposableSingletonsTripImportSheetScreenKt

/**
 * Imports a trip: a pasted link or text, or a screenshot, is recognised into places to review, or a
 * plan is made by hand from a destination and a duration. The reviewed draft becomes a new plan;
 * for the activity flow the activity form then opens on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripImportSheetScreen(
    onDismiss: () -> Unit,
    onCreated: (Long) -> Unit,
    flowTarget: TripImportFlowTarget = TripImportFlowTarget.TripPlan,
    viewModel: TripPlanEditorViewModel = viewModel(key = "trip_import")
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are kept as MutableState objects, not delegated vars, because they are passed
    // as objects to recognizeScreenshot from the picker callback.
    val stage = remember { mutableStateOf(TripImportStage.Input) }
    val isScreenshotRecognizing = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val screenshotPreviewUri = remember { mutableStateOf<Uri?>(null) }
    val screenshotStatusText = remember { mutableStateOf("") }
    val reviewTab = remember { mutableStateOf(TripImportReviewTab.Places) }
    val draft = remember { mutableStateOf(TripPlanShareDraft()) }
    var rawInput by remember { mutableStateOf("") }
    var isParsing by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Non-null only in the activity flow, after a plan has been created; while set, the sheet is
    // replaced by the publish screen.
    var activityPlanId by remember { mutableStateOf<Long?>(null) }
    val created by viewModel.detail.collectAsState()
    val createError by viewModel.errorMessage.collectAsState()
    // Keyed on both the created detail and isSubmitting, so it reruns when either changes. A null
    // detail or an id of 0 counts as nothing created yet. For example, detail id 42 arriving while
    // submitting clears the flag, shows the success notice and then either opens the publish
    // screen for 42 or calls onCreated(42).
    LaunchedEffect(created, isSubmitting) {
        val id = created?.id ?: 0L
        if (isSubmitting && id > 0L) {
            isSubmitting = false
            NotificationManager.showSuccess("行程已创建", created?.title)
            // In the activity flow onCreated is held back until the publish screen goes back,
            // where it is called with the same id.
            if (flowTarget == TripImportFlowTarget.Activity) activityPlanId = id else onCreated(id)
        }
    }
    // Errors that arrive while nothing is being submitted are ignored; clearing the flag
    // re-enables the create buttons.
    LaunchedEffect(createError) {
        if (isSubmitting && createError != null) {
            isSubmitting = false
            NotificationManager.showError("创建失败", createError)
        }
    }
    // The picker passes null when the user cancels, and then nothing happens. The flag is set
    // before the coroutine starts so the screenshot button is disabled at once.
    val pickScreenshot = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            isScreenshotRecognizing.value = true
            scope.launch {
                recognizeScreenshot(context, uri, stage, isScreenshotRecognizing, errorText, screenshotPreviewUri, screenshotStatusText, reviewTab, draft)
            }
        }
    }
    // Shared by the Review and Manual stages, so both go through the same isSubmitting handling in
    // the effects above.
    fun submit(toCreate: TripPlanShareDraft) {
        isSubmitting = true
        viewModel.createTripPlanFromDraft(toCreate)
    }

    // The early return skips the bottom sheet entirely while the publish screen is showing.
    activityPlanId?.let { id ->
        TripActivityPublishScreen(planId = id, onBack = { activityPlanId = null; onCreated(id) })
        return
    }

    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping at the half-height
    // position.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = importSingletons.`lambda$-1310502863`,
        containerColor = ThemeColor.shopBg
    ) {
        when (stage.value) {
            TripImportStage.Input -> Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("导入行程", color = ThemeColor.font, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = rawInput,
                    onValueChange = { rawInput = it },
                    placeholder = { Text("粘贴攻略链接或行程文字", color = ThemeColor.fontt) },
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    colors = themeFieldColors()
                )
                // The error line is cleared whenever a new text parse starts.
                if (errorText.value.isNotBlank()) Text(errorText.value, color = ThemeColor.fontt, fontSize = 12.sp)
                Button(
                    onClick = {
                        isParsing = true
                        errorText.value = ""
                        scope.launch {
                            // Network failures inside parseTripImportInput return the local draft
                            // instead of throwing, so in that case the sheet still reaches Review.
                            // The tab is reset so each new result opens on the places list.
                            draft.value = parseTripImportInput(rawInput)
                            isParsing = false
                            reviewTab.value = TripImportReviewTab.Places
                            stage.value = TripImportStage.Review
                        }
                    },
                    enabled = rawInput.isNotBlank() && !isParsing,
                    modifier = Modifier.fillMaxWidth(),
                    content = if (isParsing) ({ Text("识别中…") }) else importSingletons.`lambda$-1193372381`
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = { pickScreenshot.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        enabled = !isScreenshotRecognizing.value,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (isScreenshotRecognizing.value) "截图识别中…" else "识别截图") }
                    // Switches to the hand-made plan stage; the pasted text and any draft stay in
                    // state.
                    OutlinedButton(onClick = { stage.value = TripImportStage.Manual }, modifier = Modifier.weight(1f), content = importSingletons.`lambda$743340731`)
                }
            }
            TripImportStage.Review -> Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = draft.value.title,
                    onValueChange = { draft.value = draft.value.copy(title = it) },
                    label = { Text("行程名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = themeFieldColors()
                )
                if (screenshotStatusText.value.isNotBlank()) Text(screenshotStatusText.value, color = ThemeColor.fontt, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip label shows the live count, so it drops as places are removed
                    // below.
                    FilterChip(selected = reviewTab.value == TripImportReviewTab.Places, onClick = { reviewTab.value = TripImportReviewTab.Places }, label = { Text("地点 ${draft.value.places.size}") })
                    FilterChip(selected = reviewTab.value == TripImportReviewTab.Itinerary, onClick = { reviewTab.value = TripImportReviewTab.Itinerary }, label = { Text("行程") })
                }
                if (reviewTab.value == TripImportReviewTab.Places) {
                    draft.value.places.forEach { place ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("第${place.day}天 · ${sharePlaceDisplayName(place)}", color = ThemeColor.font, modifier = Modifier.weight(1f))
                            // List minus element drops only the first entry equal to this place.
                            TextButton(onClick = { draft.value = draft.value.copy(places = draft.value.places - place) }) { Text("移除") }
                        }
                    }
                } else {
                    // Groups places by day and sorts the days in ascending order; inside a day the
                    // draft order is kept. For example, places a(day 2), b(day 1), c(day 2) show
                    // as day 1: b, then day 2: a → c.
                    draft.value.places.groupBy { it.day }.toSortedMap().forEach { (day, places) ->
                        Text("第${day}天", color = ThemeColor.font, fontWeight = FontWeight.SemiBold)
                        Text(places.joinToString(" → ") { sharePlaceDisplayName(it) }, color = ThemeColor.fontt, fontSize = 13.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Returning to Input keeps the draft, but the next parse replaces it
                    // completely.
                    OutlinedButton(onClick = { stage.value = TripImportStage.Input }, modifier = Modifier.weight(1f)) { Text("重新导入") }
                    // Disabled while a create is in flight, so repeated taps cannot send a second
                    // create request.
                    Button(onClick = { submit(draft.value) }, enabled = !isSubmitting, modifier = Modifier.weight(1f)) {
                        Text(if (isSubmitting) "创建中…" else "创建行程")
                    }
                }
            }
            // The manual stage gets isSubmitting only for its button state and label; submission
            // and its result are handled here.
            TripImportStage.Manual -> TripImportManualStage(isSubmitting) { submit(it) }
        }
    }
}

/**
 * The manual stage: a destination picked from the place search and a duration from the schedule
 * sheet make a one-place draft.
 */
@Composable
private fun TripImportManualStage(isSubmitting: Boolean, onSubmit: (TripPlanShareDraft) -> Unit) {
    val focusRequester = remember { FocusRequester() }
    var keyword by remember { mutableStateOf("") }
    var poi by remember { mutableStateOf<LocationPOI?>(null) }
    var results by remember { mutableStateOf<List<LocationPOI>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var schedule by remember { mutableStateOf<TripPlanScheduleSelection?>(null) }
    var showDuration by remember { mutableStateOf(false) }
    // The search reruns on every keyword change. It is skipped when the keyword is blank or equals
    // the confirmed POI's name, which is what selecting a result sets, so picking a result does
    // not trigger a new search. Changing the keyword cancels the running effect, so only the
    // latest keyword's results are stored.
    LaunchedEffect(keyword) {
        if (poi?.name == keyword || keyword.isBlank()) return@LaunchedEffect
        isSearching = true
        results = searchTripPlaces(keyword)
        isSearching = false
    }
    // When no duration has been chosen, a default selection is still applied so durationDetail
    // always exists; the summary keeps showing the prompt until schedule is set.
    val durationDetail = TripPlanDetail().withSchedule(schedule ?: TripPlanScheduleSelection(true, 2, null, null))
    // Editing the text away from the confirmed name clears the POI, and results are hidden while a
    // POI is confirmed. Submitting without a confirmed POI does nothing. The draft holds that one
    // POI, titled after its name, with coordinates of exactly 0.0 stored as null and a missing POI
    // id stored as an empty string.
    TripCustomCreatePlanScreen(
        destinationKeyword = keyword,
        confirmedDestinationName = poi?.name.orEmpty(),
        onDestinationKeywordChange = { keyword = it; if (it != poi?.name) poi = null },
        poi = poi,
        results = if (poi == null) results else emptyList(),
        isSearching = isSearching,
        isDurationSet = schedule != null,
        durationSummary = if (schedule == null) "选择天数或日期" else "${planDayCount(durationDetail)}天",
        submitTitle = if (isSubmitting) "创建中…" else "创建行程",
        isSubmitting = isSubmitting,
        focusRequester = focusRequester,
        onDestinationFocusChanged = {},
        onSelectDestination = { selected -> poi = selected; keyword = selected.name },
        onOpenDurationSettings = { showDuration = true },
        onSubmit = {
            val destination = poi ?: return@TripCustomCreatePlanScreen
            onSubmit(
                TripPlanShareDraft(
                    title = "${destination.name}之旅",
                    scheduleMode = durationDetail.scheduleMode,
                    scheduleDayCount = durationDetail.scheduleDayCount,
                    scheduleStartDate = durationDetail.scheduleStartDate,
                    scheduleEndDate = durationDetail.scheduleEndDate,
                    places = listOf(
                        TripPlanSharePlace(
                            id = "1",
                            name = destination.name,
                            address = composePoiAddress(destination),
                            category = "景点",
                            latitude = destination.latitude.takeIf { it != 0.0 },
                            longitude = destination.longitude.takeIf { it != 0.0 },
                            amapPoiId = destination.id.orEmpty()
                        )
                    )
                )
            )
        }
    )
    // A confirmed selection replaces schedule and closes the sheet; dismissing it keeps the
    // earlier schedule.
    if (showDuration) {
        TripPlanDurationSettingsSheet(detail = durationDetail, onDismiss = { showDuration = false }) {
            schedule = it
            showDuration = false
        }
    }
}

/**
 * Recognises pasted text or a link: a link is captured first, then the server parses the text into
 * places; the local quick parse is the fallback and wins for a plain delimited list.
 */
internal suspend fun parseTripImportInput(rawInput: String): TripPlanShareDraft {
    // Each step below can only improve on the previous draft; any failed call falls back to what
    // is already built.
    val apiService = DalrorelApplication.apiService
    val sourceUrl = extractTripImportSourceUrl(rawInput)
    // The local quick parse is built first so that a usable draft exists even when every server
    // call fails.
    var local = buildQuickImportDraft(rawInput, sourceUrl)
    if (sourceUrl.isNotBlank()) {
        // A failed capture request or null data counts as no capture.
        val capture = runCatching { apiService.fetchTripImportSourceCapture(TripImportCaptureRequest(sourceUrl)).data }.getOrNull()
        // Only a recognised capture is merged, with the capture's draft as the first argument and
        // the local draft as the second.
        if (capture != null && capture.recognized) local = mergeCaptureImportDraft(buildCaptureImportDraft(capture, rawInput), local)
    }
    // imagesJson is a JSON array of every place's image URLs, flattened in place order; for
    // example places with [a] and [b, c] send ["a","b","c"]. The city hint is taken from the
    // draft's raw text, not from the original input.
    val response = runCatching {
        apiService.parseTripImport(
            title = local.title,
            sourceUrl = local.sourceUrl,
            rawText = local.rawText,
            imagesJson = com.google.gson.Gson().toJson(local.places.flatMap { it.imageUrls }),
            cityHint = extractTripImportCityHint(local.rawText)
        )
    }.getOrNull()
    // A thrown error or an unsuccessful response both return the local draft unchanged.
    if (response == null || !response.isSuccess) return local
    // The server data is parsed with the local draft as its base.
    val backend = parseImportDraft(response.data, local)
    // When the local delimited list is preferred, the two drafts are merged rather than the server
    // result being used alone.
    return if (shouldPreferLocalDelimitedDraft(local, backend)) mergeLocalDelimitedDraft(local, backend) else backend
}

/**
 * Sends the picked screenshot to the server's recognition and hands on the draft, or the error.
 */
internal suspend fun parseScreenshot(context: Context, uri: Uri, callback: (TripPlanShareDraft?, String?) -> Unit) {
    // Reading runs on the IO dispatcher; a stream that cannot be opened or a read that throws both
    // give null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    // An empty file is treated like an unreadable one. Every path through this function calls
    // callback exactly once.
    if (bytes == null || bytes.isEmpty()) {
        callback(null, "无法读取截图")
        return
    }
    // The image bytes go as Base64 with NO_WRAP, so the string has no line breaks.
    val response = runCatching {
        DalrorelApplication.apiService.parseTripImportScreenshot(
            TripImportScreenshotParseRequest(image_base64 = Base64.encodeToString(bytes, Base64.NO_WRAP))
        )
    }
    // A thrown error reports its own message, or the default text when it has none.
    response.onFailure { callback(null, it.message ?: "截图识别失败") }
    // A reply that is not a success reports the server's message, or the default text when that
    // message is blank.
    response.onSuccess { result ->
        if (result.isSuccess) callback(parseImportDraft(result.data, TripPlanShareDraft(title = "截图行程")), null)
        else callback(null, result.message.ifBlank { "截图识别失败" })
    }
}
