/*
 * Shows a browsable gallery of wrap designs, filtered by a two-level model hierarchy, with an
 * editor and a detail view layered on top. WrapGalleryScreen fetches the model list once and
 * splits it into primary models and the secondary models of the selected primary. It passes them
 * to WrapCategorySection, whose tag clicks update the two selection ids. Each change of those ids
 * reloads designs through the view model, and the grid asks the view model for more once its last
 * rows compose; like and download taps also go to the view model. Screen-local flags decide which
 * overlay shows, and the back handler closes them top-down before leaving.
 */
package com.dalrorel.ty.ui.wrap

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.data.api.WrapModel
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

/**
 * All screen state lives in remembered values, so the view model, fetched models and selections
 * survive recomposition but are rebuilt if this composable leaves composition and returns. onBack
 * runs from the back arrow, and from system back only when no overlay is open.
 */
@Composable
fun WrapGalleryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val model = remember { WrapGalleryViewModel() }
    val gson = remember { Gson() }
    // Holds the whole flat model list; primaries and secondaries are derived from it on every
    // recomposition rather than stored separately.
    var models by remember { mutableStateOf<List<WrapModel>>(emptyList()) }
    var isLoadingModels by remember { mutableStateOf(false) }
    // A null primary means "all designs". The secondary id only makes sense as a child of the
    // current primary, so every primary selection resets it to null.
    var selectedPrimaryId by remember { mutableStateOf<Int?>(null) }
    var selectedSecondaryId by remember { mutableStateOf<Int?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var showDetail by remember { mutableStateOf(false) }
    // Set and cleared together with showDetail; the detail overlay needs both to be set before it
    // shows.
    var detailDesignId by remember { mutableStateOf<Int?>(null) }

    // Sorting by sortOrder makes the tag order follow the data: primaries with sortOrder 2 and 1
    // show as 1 then 2. Secondaries are only the children whose parentId matches the selected
    // primary, so with no primary selected the sub-row list is empty.
    val primaryModels = models.filter { it.isPrimary() }.sortedBy { it.sortOrder }
    val secondaryModels = selectedPrimaryId?.let { parentId ->
        models.filter { it.parentId == parentId && it.isSecondary() }.sortedBy { it.sortOrder }
    } ?: emptyList()

    // The effect is keyed on Unit, so it starts once when the screen enters composition; the
    // emptiness check skips the request if models are already present.
    LaunchedEffect(Unit) {
        if (models.isNotEmpty()) return@LaunchedEffect
        isLoadingModels = true
        try {
            val response = DalrorelApplication.getWrapApiService().getModels()
            // A model load ends in one of three ways, each with an error notification except a
            // non-empty parse: a failed response uses its message or a fallback, and a thrown
            // exception uses its message. A successful response that parses to nothing also counts
            // as a failure.
            if (response.isSuccess()) {
                val parsed = parseModels(response.data, gson)
                if (parsed.isNotEmpty()) {
                    models = parsed
                } else {
                    NotificationManager.showError("加载车型失败", "未获取到车型数据")
                }
            } else {
                NotificationManager.showError("加载车型失败", response.message ?: "获取失败")
            }
        } catch (e: Exception) {
            NotificationManager.showError("加载车型失败", e.message ?: "网络错误")
        } finally {
            // Cleared in finally so the loading label disappears after success, failure or
            // exception alike.
            isLoadingModels = false
        }
    }

    // Restarts whenever either id changes, cancelling the previous run. The sub-model wins over
    // the parent: primary 3 with no sub-model loads with parentId 3, and then picking sub-model 7
    // loads with modelId 7 only. With neither set, the view model loads its unfiltered list.
    LaunchedEffect(selectedPrimaryId, selectedSecondaryId) {
        when {
            selectedSecondaryId != null -> model.loadDesigns(modelId = selectedSecondaryId)
            selectedPrimaryId != null -> model.loadDesigns(parentId = selectedPrimaryId)
            else -> model.loadDesigns()
        }
    }

    // The order matches the visual stacking: detail is drawn above the editor, so it closes first,
    // then the editor, and only then does the screen leave.
    BackHandler {
        when {
            showDetail -> { showDetail = false; detailDesignId = null }
            showEditor -> showEditor = false
            else -> onBack()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back_arrow),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).clickable { onBack() },
                    tint = ThemeColor.font
                )
                Spacer(Modifier.width(8.dp))
                Text("Tesla Wrap", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Opens the editor overlay; the list stays composed underneath.
                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(22.dp).clickable { showEditor = true }, tint = ThemeColor.accent)
            }

            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
                item {
                    WrapCategorySection(
                        isLoadingModels = isLoadingModels,
                        primaryModels = primaryModels,
                        secondaryModels = secondaryModels,
                        selectedPrimaryId = selectedPrimaryId,
                        selectedSecondaryId = selectedSecondaryId,
                        onPrimarySelected = { selectedPrimaryId = it; selectedSecondaryId = null },
                        onSecondarySelected = { selectedSecondaryId = it }
                    )
                }
                // There are three list states. A load in progress with no designs shows a single
                // skeleton. A finished load with no designs shows the empty text. Everything else
                // renders the grid, which is also what shows (with no rows) before any load has
                // started.
                if (model.isLoading && model.designs.isEmpty()) {
                    item { WrapDesignSkeletonCard() }
                } else if (model.hasLoadedOnce && model.designs.isEmpty()) {
                    item { Text("暂无数据") }
                } else {
                    // Pairs designs into two-column rows: 5 designs give rows of 2, 2 and 1. The
                    // lone last card still gets weight 1f, so it stretches across the full row
                    // width.
                    val rows = model.designs.chunked(2)
                    itemsIndexed(rows) { index, row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            row.forEach { design ->
                                WrapDesignGridCard(
                                    design = design,
                                    onClick = { showDetail = true; detailDesignId = design.id },
                                    onLikeClick = { model.toggleLike(design) },
                                    onDownloadClick = { model.downloadDesign(context, design) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                        // The next page is asked for once one of the last two rows shows, with the same filter as the
                        // selection effect.
                        if (index >= rows.size - 2) {
                            // Keyed on the row index, so each qualifying row launches once when it
                            // enters composition and again only if it leaves and later re-enters.
                            // With rows of size 1 the single row at index 0 qualifies, because 0
                            // >= -1.
                            LaunchedEffect(index) {
                                model.loadMoreDesigns(selectedSecondaryId, if (selectedSecondaryId == null) selectedPrimaryId else null)
                            }
                        }
                    }
                    // The footer text only appears while further designs load beneath existing
                    // ones; the first load uses the skeleton instead.
                    if (model.isLoading && model.designs.isNotEmpty()) {
                        item { Text("加载中...") }
                    }
                }
            }
        }

        // Drawn after the list inside the same Box, so the editor covers the gallery, and the
        // detail block below covers the editor.
        if (showEditor) {
            TeslaWrapEditorScreen(
                { showEditor = false },
                { designId: Int ->
                    showEditor = false
                    detailDesignId = designId
                    showDetail = true
                    model.loadDesigns(selectedSecondaryId, if (selectedSecondaryId == null) selectedPrimaryId else null)
                }
            )
        }

        // Both conditions are needed, and the !! remains because a delegated state property cannot
        // be smart-cast after the null check.
        if (showDetail && detailDesignId != null) {
            WrapDesignDetailScreen(detailDesignId!!, { showDetail = false; detailDesignId = null })
        }
    }
}

/**
 * Accepts either a bare JSON array or an object that wraps the array under "data". For example,
 * [{...}] and {"data":[{...}]} both parse to models, while null, a primitive, or an object without
 * "data" give an empty list.
 */
private fun parseModels(data: JsonElement?, gson: Gson): List<WrapModel> {
    val arr = when {
        data == null || data.isJsonNull -> return emptyList()
        data.isJsonArray -> data
        // Only this branch can yield a non-array, because the "data" member may hold an object, a
        // primitive or JSON null.
        data.isJsonObject && data.asJsonObject.has("data") -> data.asJsonObject.get("data")
        else -> null
    } ?: return emptyList()
    if (!arr.isJsonArray) return emptyList()
    // The anonymous TypeToken subclass keeps the List<WrapModel> element type that erasure would
    // otherwise drop. The elvis covers a null result from Gson.
    return gson.fromJson<List<WrapModel>>(arr, object : TypeToken<List<WrapModel>>() {}.type) ?: emptyList()
}

/**
 * Renders the primary tag row and, beneath it, the sub-model row. Callers receive selection
 * changes only through the two callbacks and own the resulting state.
 */
@Composable
private fun WrapCategorySection(
    isLoadingModels: Boolean,
    primaryModels: List<WrapModel>,
    secondaryModels: List<WrapModel>,
    selectedPrimaryId: Int?,
    selectedSecondaryId: Int?,
    onPrimarySelected: (Int?) -> Unit,
    onSecondarySelected: (Int?) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        if (isLoadingModels) {
            Text("加载车型中...", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The "all" tag is highlighted only when both ids are null. Tapping it clears both,
            // although onPrimarySelected(null) already resets the sub-model in this screen.
            WrapCategoryTag("全部", selectedPrimaryId == null && selectedSecondaryId == null) {
                onPrimarySelected(null)
                onSecondarySelected(null)
            }
            primaryModels.forEach { m ->
                WrapCategoryTag(m.name, selectedPrimaryId == m.id) { onPrimarySelected(m.id) }
            }
        }
        // The sub-row appears only for a selected primary that has children, so a childless
        // primary shows just the top row.
        if (selectedPrimaryId != null && secondaryModels.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The sub-row's own "all" tag keeps the primary and drops only the sub-model,
                // which widens the design filter back to the parent.
                WrapSubCategoryTag("全部", selectedSecondaryId == null) { onSecondarySelected(null) }
                secondaryModels.forEach { m ->
                    WrapSubCategoryTag(m.name, selectedSecondaryId == m.id) { onSecondarySelected(m.id) }
                }
            }
        }
    }
}

/**
 * Selection changes background alpha, colour pair and weight. Selected tags use ThemeColor.bgt at
 * 0.9 alpha with font and SemiBold; others use ThemeColor.bgs at 0.6 with fontt and Medium.
 */
@Composable
private fun WrapCategoryTag(text: String, isSelected: Boolean, onClick: () -> Unit) {
    val bgColor = if (isSelected) ThemeColor.bgt.copy(alpha = 0.9f) else ThemeColor.bgs.copy(alpha = 0.6f)
    val textColor = if (isSelected) ThemeColor.font else ThemeColor.fontt
    val fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bgColor)
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable { onClick() },
        color = textColor,
        fontSize = 13.sp,
        fontWeight = fontWeight
    )
}

/**
 * Same scheme as WrapCategoryTag but one step lighter and smaller, so the sub-row reads as
 * secondary: 0.85/0.5 alpha, Medium/Normal weight, 12 sp text and tighter padding.
 */
@Composable
private fun WrapSubCategoryTag(text: String, isSelected: Boolean, onClick: () -> Unit) {
    val bgColor = if (isSelected) ThemeColor.bgt.copy(alpha = 0.85f) else ThemeColor.bgs.copy(alpha = 0.5f)
    val textColor = if (isSelected) ThemeColor.font else ThemeColor.fontt
    val fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bgColor)
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable { onClick() },
        color = textColor,
        fontSize = 12.sp,
        fontWeight = fontWeight
    )
}

/**
 * Mirrors the grid card's layout with flat blocks: a square image area, a full-width title bar, an
 * 80 dp subtitle bar, and an avatar circle beside a line.
 */
@Composable
private fun WrapDesignSkeletonCard(modifier: Modifier = Modifier) {
    val skeletonColor = ThemeColor.bgs
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(skeletonColor))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(modifier = Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(4.dp)).background(skeletonColor))
            Box(modifier = Modifier.width(80.dp).height(12.dp).clip(RoundedCornerShape(4.dp)).background(skeletonColor))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(skeletonColor))
            Box(modifier = Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(4.dp)).background(skeletonColor))
        }
    }
}

/**
 * The whole card opens the detail view. The like and download rows have their own click targets,
 * so taps on them go to those handlers instead of the card's.
 */
@Composable
private fun WrapDesignGridCard(
    design: WrapDesign,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    onDownloadClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The thumbnail falls back to the full image only when thumbnailUrl is null, not when it is
    // blank.
    val thumbUrl = MediaUrlHelper.toAbsoluteUrl(design.thumbnailUrl ?: design.imageUrl, baseUrl = "https://img.wrapgallery.example")
    // A missing avatar is passed as an empty string so the helper always receives a value.
    val avatarUrl = MediaUrlHelper.toAbsoluteUrl(design.avatar ?: "", baseUrl = "https://img.wrapgallery.example").asAvatarUrl()
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .background(ThemeColor.surface, RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(8.dp)
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = thumbUrl,
                contentDescription = design.title ?: "wrap",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title line is omitted when the title is null or blank, while the name line below
            // always shows.
            design.title?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = ThemeColor.font, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(design.name, color = ThemeColor.fontt, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = design.userName,
                    modifier = Modifier.size(20.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(6.dp))
                Text(design.userName, modifier = Modifier.weight(1f), color = ThemeColor.fontt, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The like and download counters show at every count, zero included, so that a
                // design nobody has liked or downloaded yet can be liked and downloaded here.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = Modifier.clickable(onClick = onLikeClick),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only isLiked == 1 counts as liked; any other value shows the outline
                        // heart and the secondary tint.
                        Icon(
                            painterResource(if (design.isLiked == 1) R.drawable.ic_heart else R.drawable.ic_heart_off),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (design.isLiked == 1) Color.Red else ThemeColor.fontSecondary
                        )
                        Text(design.likeCount.toString(), color = ThemeColor.fontSecondary, fontSize = 10.sp)
                    }
                    Row(
                        modifier = Modifier.clickable(onClick = onDownloadClick),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(painterResource(R.drawable.ic_download), null, modifier = Modifier.size(13.dp), tint = ThemeColor.fontSecondary)
                        Text(design.downloadCount.toString(), color = ThemeColor.fontSecondary, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
