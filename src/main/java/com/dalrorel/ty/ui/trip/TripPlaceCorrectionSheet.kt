/*
 * Shows a bottom sheet that corrects one plan place. It searches POIs near the place, lists them
 * ranked, shows the chosen result beside the current place on a map preview, and after a category
 * confirmation applies the chosen POI through onApplyCorrection. A separate picker uploads a
 * replacement picture through onApplyLocalImage. Most state is keyed on place.id, so opening
 * another place resets the query, results, selection, category and image. loadResults does the
 * search and ranking, filling the results, the inferred current POI and the selected id that the
 * sheet reads.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.viewmodel.PublishViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Corrects a place of the plan: searches the right place near the current one, previews both on
 * the map, confirms its category and applies it; the place's picture can be replaced by an upload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripPlaceCorrectionSheet(
    place: TripPlanPlaceItem,
    onBack: () -> Unit,
    onApplyCorrection: suspend (LocationPOI, String?) -> Unit,
    onApplyLocalImage: suspend (String) -> Unit,
    publishViewModel: PublishViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The search starts from the place's own name, and the effect below runs it once for each
    // place.
    val query = remember(place.id) { mutableStateOf(place.name) }
    val results = remember(place.id) { mutableStateOf<List<LocationPOI>>(emptyList()) }
    val inferredCurrentPoi = remember(place.id) { mutableStateOf<LocationPOI?>(null) }
    // Unlike the state around it, the searching and saving flags are not keyed on place.id and
    // carry over when the place changes.
    val isSearching = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val selectedCategory = remember(place.id) { mutableStateOf(normalizedEditableTripCategory(place.category)) }
    // An empty id means no result is selected; selection is matched against results by id.
    val selectedPoiId = remember(place.id) { mutableStateOf("") }
    val currentImageUrl = remember(place.id) { mutableStateOf(place.imageUrl) }
    val isShowingAddressConfirmationSheet = remember { mutableStateOf(false) }
    // A cancelled pick gives null and is ignored; otherwise the upload is built from the state
    // holders and run in the sheet's scope.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { TripPlaceCorrectionImageUpload(isSaving, context, uri, onApplyLocalImage, currentImageUrl)() }
    }
    LaunchedEffect(place.id) {
        searchPlacesFromSheet(query, place, results, inferredCurrentPoi, isSearching, scope, publishViewModel, selectedCategory, selectedPoiId)
    }
    // Recomputed on every composition, so it becomes null when new results no longer contain the
    // selected id.
    val selected = results.value.firstOrNull { it.id.orEmpty() == selectedPoiId.value }

    ModalBottomSheet(onDismissRequest = onBack, containerColor = ThemeColor.shopBg) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Gets both the chosen result and the inferred current POI, either of which may be
            // null.
            TripPlaceCorrectionMapPreview(place, selected, inferredCurrentPoi.value)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColor.bgs)) {
                    if (currentImageUrl.value.isNotBlank()) {
                        AsyncImage(model = currentImageUrl.value, contentDescription = null, modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
                    }
                }
                Button(
                    onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !isSaving.value,
                    content = uploadLabel
                )
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = searchPlaceholderText,
                leadingIcon = searchIcon,
                trailingIcon = {
                    Text(
                        "搜索",
                        modifier = Modifier.clickable {
                            // Runs on demand from the current query text, separate from the
                            // automatic search when the sheet opens.
                            scope.launch { searchPlacesFromList(query, place, results, inferredCurrentPoi, isSearching, scope, publishViewModel, selectedCategory, selectedPoiId) }
                        }.padding(8.dp),
                        color = ThemeColor.accent
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            if (isSearching.value) Text("搜索中…", color = ThemeColor.fontt, fontSize = 12.sp)
            // Tapping a row only changes the selection; nothing is applied until the confirmation
            // sheet.
            results.value.forEach { poi ->
                val id = poi.id.orEmpty()
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ThemeColor.surface)
                        .clickable { selectedPoiId.value = id }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(poi.name, color = ThemeColor.font, fontWeight = FontWeight.SemiBold)
                        Text(composePoiAddress(poi), color = ThemeColor.fontt, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only the part of the type before the first semicolon is shown, so
                            // "a;b" shows as "a".
                            PoiMeta(poi.type.orEmpty().substringBefore(";"))
                            PoiMeta(formatDistanceText(poi.distance))
                        }
                    }
                    if (id == selectedPoiId.value) checkIcon()
                }
            }
            // Enabled only when a result is selected and no save is running.
            Button(
                onClick = { isShowingAddressConfirmationSheet.value = true },
                enabled = selected != null && !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
                content = correctPlaceLabel
            )
        }
    }

    // Needs both the flag and a selection; if a new search drops the selected result, this sheet
    // disappears even though the flag stays true.
    if (isShowingAddressConfirmationSheet.value && selected != null) {
        ModalBottomSheet(onDismissRequest = { isShowingAddressConfirmationSheet.value = false }, containerColor = ThemeColor.shopBg) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(selected.name, color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(composePoiAddress(selected), color = ThemeColor.fontt, fontSize = 13.sp)
                // The chips start from the place's normalised category, and a new search re-ranks
                // using the category chosen here.
                CategoryChips(selectedCategory.value) { selectedCategory.value = it }
                // correctPlace receives the confirmed category holder and the sheet's flag
                // together with onBack.
                Button(
                    onClick = {
                        scope.launch { correctPlace(isSaving, onApplyCorrection, selected, onBack, selectedCategory, isShowingAddressConfirmationSheet) }
                    },
                    enabled = !isSaving.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = confirmTypeLabel
                )
            }
        }
    }
}

/**
 * Searches the query around the place and ranks the results by how well they match its name, city,
 * address and category; the best result is selected, and one with the place's own name is taken as
 * the place's current POI.
 */
internal suspend fun loadResults(
    place: TripPlanPlaceItem,
    results: MutableState<List<LocationPOI>>,
    inferredCurrentPoi: MutableState<LocationPOI?>,
    isSearching: MutableState<Boolean>,
    scope: CoroutineScope,
    publishViewModel: PublishViewModel,
    selectedCategory: MutableState<String>,
    selectedPoiId: MutableState<String>,
    query: String
) {
    // A query that is blank after trimming returns before any state changes, so earlier results
    // stay on screen.
    val keyword = query.trim()
    if (keyword.isBlank()) return
    isSearching.value = true
    val cityHint = inferCityHint(place)
    val preferredAddress = preferredPlaceAddressText(place)
    // Asks for the first page of up to 20 POIs near the place's coordinates, using the inferred
    // city hint.
    val found = publishViewModel.searchAmapPOIs(
        keyword = keyword,
        city = cityHint,
        latitude = place.latitude,
        longitude = place.longitude,
        page = 1,
        size = 20,
        localOnly = false,
        radius = null
    )
    // Higher scores come first, and the currently selected category feeds into the score. Because
    // the sort is stable, results with equal scores keep the search's order.
    val ranked = found.sortedByDescending { item ->
        candidateScore(
            item, keyword, cityHint, selectedCategory.value, preferredAddress, addressTokens(preferredAddress),
            addressTokens(cityHint), place.latitude, place.longitude
        )
    }
    results.value = ranked
    // Only an exact name match counts as the current POI; otherwise it is null.
    inferredCurrentPoi.value = ranked.firstOrNull { it.name == place.name }
    // The top-ranked result becomes the selection; with no results the id is empty and nothing is
    // selected.
    selectedPoiId.value = ranked.firstOrNull()?.id.orEmpty()
    isSearching.value = false
}
