/*
 * Two bottom sheets each build one TripPlanPlaceItem and hand it to onAdd; neither saves anything
 * or closes itself, so the caller does both. The quick-add sheet either searches places through
 * searchTripPlaces and uses the chosen result, or takes a typed name, address and category. The
 * segment sheet fills a stay draft or a transport draft and flattens it into one place of category
 * "住宿" or "交通". Both sheets rebuild their candidate place from state on every recomposition and
 * enable the add button only while it is non-null. searchTripPlaces wraps the server's map search
 * and turns every failure into an empty list.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import kotlinx.coroutines.launch

private val addSheetSingletons = ComposableSingletonsTripPlanEditorAddSheetsKt

/**
 * Adds one place to a day: found by searching places, or typed in with its category.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripPlanQuickAddSheet(onDismiss: () -> Unit, onAdd: (TripPlanPlaceItem) -> Unit) {
    val scope = rememberCoroutineScope()
    // The mode decides which inputs are shown and which branch below builds the place. Input from
    // both modes is kept when the user switches between them.
    var mode by remember { mutableStateOf(TripQuickAddInputMode.Search) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<LocationPOI>>(emptyList()) }
    // The chosen search result. Each search resets it to the first result, or to null when the
    // search returned nothing.
    var selected by remember { mutableStateOf<LocationPOI?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // Starts at the first editable category; first() throws if getEditableTripCategories returns
    // an empty list.
    var category by remember { mutableStateOf(getEditableTripCategories().first()) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.shopBg) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = mode == TripQuickAddInputMode.Search, onClick = { mode = TripQuickAddInputMode.Search }, label = { Text("搜索地点") })
                FilterChip(selected = mode == TripQuickAddInputMode.Custom, onClick = { mode = TripQuickAddInputMode.Custom }, label = { Text("自定义") })
            }
            if (mode == TripQuickAddInputMode.Search) {
                OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("地点名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = themeFieldColors())
                TextButton(
                    onClick = {
                        isSearching = true
                        scope.launch {
                            // A blank query or a failed request yields an empty list, which clears
                            // the shown results and, on the next line, the selection.
                            results = searchTripPlaces(query)
                            selected = results.firstOrNull()
                            isSearching = false
                        }
                    },
                    enabled = query.isNotBlank() && !isSearching
                ) { Text(if (isSearching) "搜索中…" else "搜索") }
                // Tapping a result selects it. The selected result is shown in the accent colour,
                // found by equality with selected.
                results.forEach { poi ->
                    Column(modifier = Modifier.fillMaxWidth().clickable { selected = poi }.padding(vertical = 6.dp)) {
                        Text(poi.name, color = if (poi == selected) ThemeColor.accent else ThemeColor.font, fontWeight = FontWeight.SemiBold)
                        Text(composePoiAddress(poi), color = ThemeColor.fontt, fontSize = 12.sp)
                    }
                }
            } else {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("地点名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = themeFieldColors())
                OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("地址") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = themeFieldColors())
                CategoryChips(category) { category = it }
            }
            // Copied into a local val so the null check in the when below smart-casts it.
            val poi = selected
            // Rebuilt on every recomposition. Search mode needs a selected result and custom mode
            // needs a non-blank name; otherwise the place is null and the add button is disabled.
            // A result chosen earlier stays selected even if the query text is edited afterwards
            // without searching again.
            val place = when {
                mode == TripQuickAddInputMode.Search && poi != null -> TripPlanPlaceItem(
                    name = poi.name,
                    originalName = poi.name,
                    address = composePoiAddress(poi),
                    detailAddress = composePoiAddress(poi),
                    amapPoiId = poi.id.orEmpty(),
                    category = normalizedEditableTripCategory(poi.type.orEmpty().substringBefore(";").let { if (it.contains("餐饮")) "吃喝" else if (it.contains("住宿")) "住宿" else "景点" }),
                    latitude = poi.latitude.takeIf { it != 0.0 },
                    longitude = poi.longitude.takeIf { it != 0.0 }
                )
                // A custom place has no POI id and no coordinates, so it is listed in the day but
                // never drawn on the map.
                mode == TripQuickAddInputMode.Custom && name.isNotBlank() -> TripPlanPlaceItem(
                    name = name.trim(),
                    originalName = name.trim(),
                    address = address.trim(),
                    category = normalizedEditableTripCategory(category)
                )
                else -> null
            }
            // The button only hands the place to onAdd; the caller is expected to close the sheet.
            Button(onClick = { place?.let(onAdd) }, enabled = place != null, modifier = Modifier.fillMaxWidth(), content = addSheetSingletons.`lambda$-1804146`)
        }
    }
}

/**
 * Adds a stay (hotel with check-in and check-out) or a transport leg (flight, train ...) to a day,
 * as one place of category 住宿 or 交通.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripPlanSegmentAddSheet(onDismiss: () -> Unit, onAdd: (TripPlanPlaceItem) -> Unit) {
    // Picks which draft is shown and which one is converted. Both drafts are kept when the user
    // switches between stay and transport.
    var isStay by remember { mutableStateOf(true) }
    var stay by remember { mutableStateOf(TripStaySegmentDraft()) }
    var transport by remember { mutableStateOf(TripTransportSegmentDraft()) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.shopBg) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = isStay, onClick = { isStay = true }, label = { Text("住宿") })
                FilterChip(selected = !isStay, onClick = { isStay = false }, label = { Text("交通") })
            }
            if (isStay) {
                // Every field replaces the whole draft through copy, which is what makes the new
                // draft state trigger recomposition.
                DraftField("酒店名称", stay.name) { stay = stay.copy(name = it) }
                DraftField("地址", stay.address) { stay = stay.copy(address = it) }
                DraftField("入住日期", stay.checkInDate) { stay = stay.copy(checkInDate = it) }
                DraftField("离店日期", stay.checkOutDate) { stay = stay.copy(checkOutDate = it) }
                DraftField("备注", stay.note) { stay = stay.copy(note = it) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TripTransportMode.entries.forEach { mode ->
                        FilterChip(selected = transport.mode == mode, onClick = { transport = transport.copy(mode = mode) }, label = { Text(mode.title) })
                    }
                }
                // The label of the number field follows the chosen transport mode.
                DraftField(transport.mode.numberTitle, transport.number) { transport = transport.copy(number = it) }
                DraftField("出发地", transport.fromName) { transport = transport.copy(fromName = it) }
                DraftField("目的地", transport.toName) { transport = transport.copy(toName = it) }
                DraftField("日期", transport.travelDate) { transport = transport.copy(travelDate = it) }
                DraftField("出发时间", transport.departTime) { transport = transport.copy(departTime = it) }
                DraftField("到达时间", transport.arriveTime) { transport = transport.copy(arriveTime = it) }
                DraftField("备注", transport.note) { transport = transport.copy(note = it) }
            }
            // A stay needs a hotel name. The "入住 … 离店 …" line is never dropped, even with blank
            // dates, because its fixed words keep it non-blank. The user's own note follows on a
            // new line only when it is non-blank.
            val place = if (isStay) {
                stay.takeIf { it.name.isNotBlank() }?.let {
                    TripPlanPlaceItem(
                        name = it.name.trim(),
                        address = it.address.trim(),
                        category = "住宿",
                        note = listOf("入住 ${it.checkInDate} 离店 ${it.checkOutDate}", it.note.trim()).filter(String::isNotBlank).joinToString("\n"),
                        latitude = it.latitude,
                        longitude = it.longitude
                    )
                }
            } else {
                // A transport leg needs at least one of origin, destination or number; a draft
                // with only dates or times produces no place.
                transport.takeIf { it.fromName.isNotBlank() || it.toName.isNotBlank() || it.number.isNotBlank() }?.let {
                    TripPlanPlaceItem(
                        name = "${it.mode.title} ${it.number.trim()}".trim(),
                        address = "${it.fromName.trim()} → ${it.toName.trim()}",
                        category = "交通",
                        noteTime = "${it.departTime}-${it.arriveTime}",
                        note = listOf(it.travelDate, it.note.trim()).filter(String::isNotBlank).joinToString(" "),
                        latitude = it.toLatitude,
                        longitude = it.toLongitude
                    )
                }
            }
            Button(onClick = { place?.let(onAdd) }, enabled = place != null, modifier = Modifier.fillMaxWidth(), content = addSheetSingletons.`lambda$959739620`)
        }
    }
}

/**
 * A single-line, themed text field with a label; the segment sheet uses one for each draft
 * property.
 */
@Composable
private fun DraftField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = themeFieldColors())
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CategoryChips(selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        getEditableTripCategories().take(7).forEach { category ->
            FilterChip(selected = selected == category, onClick = { onSelect(category) }, label = { Text(category, fontSize = 11.sp) })
        }
    }
}

/**
 * Places matching the keyword from the server's map search; failures give no results.
 */
internal suspend fun searchTripPlaces(keyword: String, city: String? = null, latitude: Double? = null, longitude: Double? = null): List<LocationPOI> {
    // A blank keyword returns at once without any network call.
    if (keyword.isBlank()) return emptyList()
    val response = runCatching {
        // The keyword is trimmed before it is sent. A thrown request becomes null through
        // runCatching, and null then returns an empty list.
        DalrorelApplication.apiService.searchAmapPOIs(keyword.trim(), city, latitude, longitude, 1, 20, 0, null)
    }.getOrNull() ?: return emptyList()
    val body = response.data
    // Both the outer response and the inner body must report success; a null list inside a
    // successful body also gives an empty list.
    return if (response.isSuccess && body != null && body.isSuccess) body.data.orEmpty() else emptyList()
}
