/*
 * Builds the share page for a plan draft. Places are ordered by day and then sort order. A set of
 * selected place ids, all selected at first, decides which places reach the map, the day sections,
 * the share sheet and the contact sheet. Three flags and a nullable poster bitmap drive the
 * overlays; the poster is drawn from the current view and, once saved to the gallery, may open
 * WeChat. Sending to a contact loads the contact list once and posts the encoded trip card into a
 * group or one-to-one chat. The helpers below format titles, names, image URLs and coordinates for
 * the page and draw numbered map markers.
 */
package com.dalrorel.ty.ui.trip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.drawToBitmap
import androidx.activity.compose.BackHandler
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.TripPlanSharePlace
import com.dalrorel.ty.share.TripPlanSharePosterGenerator
import com.dalrorel.ty.share.openWeChat
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/**
 * Short alias for the object whose lambdas supply the icon, drag handle, search icon and
 * placeholder content used below.
 */
private val shareSingletons = ComposableSingletonsTripPlanShareScreenKt

/**
 * The plan as a share page: the route on a map snapshot above the itinerary panel. Places can be
 * filtered out of the page; the page is shared through the share sheet, sent to a chat contact, or
 * turned into a poster with a QR code of its link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanShareScreen(
    draft: TripPlanShareDraft,
    onBack: () -> Unit,
    onOpenCoEdit: () -> Unit,
    onOpenFindBuddy: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val isDark = ThemeManager.isDarkTheme(isSystemInDarkTheme())
    // Keyed on the draft, so a new draft is sorted again. For example, places at (day 2, order 1),
    // (day 1, order 3) and (day 1, order 1) come out as day 1 order 1, day 1 order 3, day 2 order
    // 1.
    val orderedPlaces = remember(draft) { draft.places.sortedWith(compareBy({ it.day }, { it.sortOrder })) }
    // Also keyed on the draft: a new draft selects every place again and drops earlier unticks.
    var selectedSharePlaceIds by remember(draft) { mutableStateOf(orderedPlaces.map { it.id }.toSet()) }
    // Filtering the ordered list keeps the day-then-order sequence in everything shown and shared.
    val selectedPlaces = orderedPlaces.filter { it.id in selectedSharePlaceIds }
    // groupBy keeps each day's internal order, and toSortedMap puts days in ascending order. A day
    // whose places are all unticked gets no section.
    val visibleDaySections = selectedPlaces.groupBy { it.day }.toSortedMap().map { (day, places) -> DayPlacesSection(day, places) }
    // A link is built only for a positive plan id. A null or non-positive id gives an empty
    // string, which is still passed on to the poster and the share sheet.
    val shareUrl = draft.planId?.takeIf { it > 0L }?.let { "https://app.example/journey/$it" }.orEmpty()
    var showFilter by remember { mutableStateOf(false) }
    var showShareSheet by remember { mutableStateOf(false) }
    var showContacts by remember { mutableStateOf(false) }
    var poster by remember { mutableStateOf<Bitmap?>(null) }
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg)) {
        // The bottom padding keeps the end of the content clear of the action bar drawn over the
        // bottom of the Box.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 88.dp)) {
            // The hero section gets the full ordered list and the selected subset separately, with
            // the filter always offered and no avatar.
            TripPlanShareHeroSectionContent(
                draft = draft,
                orderedPlaces = orderedPlaces,
                selectedMapPlaces = selectedPlaces,
                visibleDaySections = visibleDaySections,
                selectedSharePlaceIds = selectedSharePlaceIds,
                showFilter = true,
                avatarUrl = null,
                avatarDescription = null,
                isDark = isDark,
                onOpenFilter = { showFilter = true }
            )
        }
        // Drawn after the scrolling column, so this row stays on top of the content while it
        // scrolls.
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            IconButton(onClick = onBack, content = shareSingletons.`lambda$892890190`)
            Box(Modifier.weight(1f))
            IconButton(onClick = { showShareSheet = true }, content = shareSingletons.`lambda$1256352903`)
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(ThemeColor.surface).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedButton(onClick = { showContacts = true }, modifier = Modifier.weight(1f)) { Text("发给好友") }
            Button(
                onClick = {
                    poster = runCatching { view.drawToBitmap() }.getOrNull()?.let { TripPlanSharePosterGenerator.composePoster(context, it, shareUrl) }
                    if (poster == null) NotificationManager.showError("海报生成失败", "请稍后重试")
                },
                modifier = Modifier.weight(1f)
            ) { Text("生成海报") }
        }
    }

    if (showFilter) {
        ModalBottomSheet(onDismissRequest = { showFilter = false }, dragHandle = shareSingletons.`lambda$1199822057`, containerColor = ThemeColor.shopBg) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                orderedPlaces.forEach { place ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = place.id in selectedSharePlaceIds,
                            onCheckedChange = { checked -> selectedSharePlaceIds = if (checked) selectedSharePlaceIds + place.id else selectedSharePlaceIds - place.id }
                        )
                        Text("${shareDayTitle(draft, place.day)} · ${sharePlaceDisplayName(place)}", color = ThemeColor.font)
                    }
                }
            }
        }
    }
    if (showShareSheet) {
        // Only selected places are shared: the draft is copied with the filtered list before it
        // reaches the sheet, as it is for the contact sheet below.
        TripPlanEditorShareSheet(
            draft = draft.copy(places = selectedPlaces),
            tripId = draft.planId,
            extra = null,
            shareUrl = shareUrl,
            onDismiss = { showShareSheet = false },
            onOpenCoEdit = onOpenCoEdit,
            onOpenFindBuddy = onOpenFindBuddy
        )
    }
    if (showContacts) {
        TripPlanShareContactSheet(draft.copy(places = selectedPlaces), onDismiss = { showContacts = false })
    }
    // A non-null poster is the dialog's open state. Each action first clears it, which closes the
    // dialog, while the bitmap stays captured in the closure for saving.
    poster?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { poster = null },
            title = { Text("海报已生成") },
            text = { Text("保存到相册后可分享给微信好友或朋友圈") },
            confirmButton = {
                Column {
                    listOf(PosterAction.Wechat to "分享给微信好友", PosterAction.Moments to "分享到朋友圈", PosterAction.SaveOnly to "仅保存").forEach { (action, label) ->
                        TextButton(onClick = {
                            poster = null
                            scope.launch {
                                // The file name joins the plan id, or 0 when it is missing, with
                                // the current time in milliseconds, so repeated saves of one plan
                                // get different names.
                                val saved = saveBitmapToGallery(context, bitmap, "trip_${draft.planId ?: 0L}_${System.currentTimeMillis()}") != null
                                if (!saved) {
                                    NotificationManager.showError("保存失败", "请检查相册权限")
                                } else if (action == PosterAction.SaveOnly || !openWeChat(context)) {
                                    NotificationManager.showSuccess("海报已保存到相册")
                                }
                            }
                        }) { Text(label) }
                    }
                }
            }
        )
    }
}

/**
 * Picks a chat contact (recent chats, groups, friends, following, followers) and sends the plan to
 * them as a trip card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripPlanShareContactSheet(draft: TripPlanShareDraft, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<MessageContact>>(emptyList()) }
    var selectedTab by remember { mutableStateOf(ContactTab.Recent) }
    var searchText by remember { mutableStateOf("") }
    val sendingToUserId = remember { mutableStateOf<Long?>(null) }
    // Contacts are fetched once each time the sheet opens. A null response or missing data leaves
    // the list empty, which shows the empty-state text.
    LaunchedEffect(Unit) {
        contacts = fetchMessageContacts(DalrorelApplication.apiService)?.data.orEmpty()
    }
    val tabs = ContactTab.entries
    // A contact shows under a tab only when its type equals the string contactTypeOf gives for
    // that tab. The search is a case-insensitive substring match on the name, and a blank query
    // matches everyone.
    val filtered = contacts.filter { it.type == contactTypeOf(selectedTab) }
        .filter { searchText.isBlank() || it.name.contains(searchText, ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = shareSingletons.`lambda$-1916115427`, containerColor = ThemeColor.shopBg) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                leadingIcon = shareSingletons.`lambda$-653249457`,
                placeholder = shareSingletons.`lambda$-258845618`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = themeFieldColors()
            )
            LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = tabs.size,
                    key = ContactTabKey({ it.name }, tabs),
                    contentType = ContactTabContentType(ContactTabDefaultKey, tabs)
                ) { index -> ContactTabItemContent(tabs, selectedTab) { selectedTab = it }(this, index) }
            }
            if (filtered.isEmpty()) {
                Text("暂无联系人", color = ThemeColor.fontt, modifier = Modifier.padding(horizontal = 16.dp))
            }
            filtered.forEach { contact ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = sendingToUserId.value == null) {
                        sendingToUserId.value = contact.id
                        scope.launch { sendTripMessageAndDismiss(draft, contact, onDismiss, sendingToUserId) }
                    }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(contact.name, color = ThemeColor.font, modifier = Modifier.weight(1f))
                    // Only the row whose id is in flight replaces its type name with the sending
                    // label.
                    Text(if (sendingToUserId.value == contact.id) "发送中…" else contact.typeName, color = ThemeColor.fontt)
                }
            }
        }
    }
}

/**
 * Maps each tab to the type string carried by contacts. The sheet compares it with ==, so the
 * match is exact and case-sensitive.
 */
internal fun contactTypeOf(tab: ContactTab): String = when (tab) {
    ContactTab.Recent -> "recent"
    ContactTab.Groups -> "group"
    ContactTab.Friends -> "friend"
    ContactTab.Following -> "following"
    ContactTab.Followers -> "follower"
}

/** Sends the plan to the contact as a trip card. */
internal suspend fun sendTripMessage(draft: TripPlanShareDraft, contact: MessageContact): Boolean =
    sendChatCard(ChatCardMessageCodec.tripContent(draft), contact)

/**
 * Sends card content as a text message: into the group chat for a group, else into the one-to-one
 * session with the contact. Reports the outcome and returns whether the server took the message.
 */
internal suspend fun sendChatCard(content: String?, contact: MessageContact): Boolean {
    // Null content is reported as an error and returns false without any network call.
    if (content == null) {
        NotificationManager.showError("发送失败", "行程内容无法发送")
        return false
    }
    val apiService = DalrorelApplication.apiService
    // Any exception from the calls below counts as not sent, through getOrDefault(false).
    val sent = runCatching {
        val teamId = contact.teamId
        // A contact with a teamId is treated as a group, and the text goes straight to that team
        // chat.
        if (teamId != null) {
            apiService.sendTeamChatText(teamId = teamId, content = content).isSuccess
        } else {
            // For a single contact a chat session is created first. If the response carries no
            // session id, 0L is sent as the session id.
            val sessionId = apiService.createChatSession(receiverId = contact.id).data?.id ?: 0L
            apiService.sendChatText(receiverId = contact.id, content = content, sessionId = sessionId).isSuccess
        }
    }.getOrDefault(false)
    // The outcome is reported here, on success with the contact's name, so callers get the message
    // without showing their own.
    if (sent) NotificationManager.showSuccess("已发送", contact.name) else NotificationManager.showError("发送失败", "请稍后重试")
    return sent
}

/**
 * Blank or whitespace-only titles become the default name; other titles only lose surrounding
 * spaces, e.g. "  Trip A " gives "Trip A".
 */
internal fun cleanedShareTitle(title: String): String = title.trim().ifBlank { "新行程" }

internal fun shareDaySubtitle(draft: TripPlanShareDraft): String {
    // The day count is the largest of 1, the scheduled count and the highest place day. For
    // example, a schedule of 3 with a place on day 5 gives 5, and no schedule and no places give
    // 1. The place count is taken from the draft passed in.
    val days = maxOf(1, draft.scheduleDayCount ?: 0, draft.places.maxOfOrNull { it.day } ?: 1)
    return "${days}天 · ${draft.places.size}个地点"
}

internal fun shareDayTitle(draft: TripPlanShareDraft, day: Int): String {
    // Dates are shown only in "dates" mode with a start date that LocalDate.parse accepts.
    // Otherwise, or if parsing throws, only the day number is shown.
    val start = if (draft.scheduleMode == "dates") runCatching { java.time.LocalDate.parse(draft.scheduleStartDate) }.getOrNull() else null
    // Day 1 is the start date itself and day 3 is two days later, written as month/day without
    // zero padding.
    return if (start != null) "第${day}天 ${start.plusDays(day - 1L).let { "${it.monthValue}/${it.dayOfMonth}" }}" else "第${day}天"
}

/**
 * Falls back from the name to the original name and then to a placeholder. Each is trimmed first,
 * so a name of only spaces counts as missing.
 */
internal fun sharePlaceDisplayName(place: TripPlanSharePlace): String = place.name.trim().ifBlank { place.originalName.trim().ifBlank { "未命名地点" } }

/**
 * Takes the first non-empty entry after trimming, trying the main image before the list, and makes
 * it absolute. Returns null when every entry is empty.
 */
internal fun placePreviewUrl(place: TripPlanSharePlace): String? =
    (listOf(place.imageUrl) + place.imageUrls).map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let { MediaUrlHelper.toAbsoluteUrl(it) }

internal fun TripPlanSharePlace.placeLatLng(): LatLng? {
    val lat = latitude ?: return null
    val lng = longitude ?: return null
    // A point at exactly 0,0 is treated as unset, just like a missing latitude or longitude.
    return if (lat == 0.0 && lng == 0.0) null else LatLng(lat, lng)
}

/** A numbered round marker: white label on the route colour. */
internal fun createShareMarkerIcon(label: String, sizePx: Float, paddingPx: Float, textSizePx: Float): BitmapDescriptor {
    // The bitmap side is the circle diameter plus padding on both sides, at least 1px. For
    // example, 40px with 4px padding gives 48px.
    val size = (sizePx + paddingPx * 2).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    // A white disc the full size of the bitmap forms the ring left visible around the smaller
    // coloured circle of diameter sizePx.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = 0xFF29B0F0.toInt()
    canvas.drawCircle(size / 2f, size / 2f, sizePx / 2f, paint)
    paint.color = android.graphics.Color.WHITE
    paint.textSize = textSizePx
    paint.textAlign = Paint.Align.CENTER
    // drawText places text on its baseline. Shifting it down by half of -(descent + ascent)
    // (ascent is negative) centres the glyphs vertically in the circle.
    canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}
