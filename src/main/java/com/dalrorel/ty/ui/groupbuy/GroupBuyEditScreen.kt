/*
 * Renders the form for editing one group-buy product, with all state held in a
 * GroupBuyEditViewModel keyed by product id. Every field reads its value from the view model and
 * writes edits back through its properties or update methods. The screen itself keeps only the
 * image-pick target and each item's price text. Image picking goes through the system photo
 * picker: the chosen target is stored first, then the result callback uploads the image for that
 * target. Saving starts from the bottom bar. The screen is left through the back button, the
 * system back gesture, or when the view model sets shouldDismiss.
 */
package com.dalrorel.ty.ui.groupbuy

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.viewmodel.CategorySelection
import com.dalrorel.ty.viewmodel.GroupBuyEditViewModel
import com.dalrorel.ty.viewmodel.ImageTarget
import com.dalrorel.ty.viewmodel.NoticeType

/**
 * 编辑团购商品：从网页 HTML 采集，主图与图集，名称与价格，商家与分类，包含项目，使用须知，适用车型；保存后返回。
 */
@Composable
fun GroupBuyEditScreen(productId: String, onBack: () -> Unit) {
    // The key includes productId, so opening a different product yields its own view model instead
    // of reusing one that holds another product's data.
    val viewModel: GroupBuyEditViewModel = viewModel(key = "groupbuy_edit_$productId", factory = GroupBuyEditViewModelFactory(productId))
    val context = LocalContext.current
    // Remembered across the picker round trip: pick sets it before launching, and the result
    // callback reads it to decide whether the upload is the main image or a gallery image.
    val pickTarget = remember { mutableStateOf(ImageTarget.MAIN) }
    // A null uri means the picker was closed without a choice, so nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.uploadImage(context, uri, pickTarget.value)
    }
    val pick: (ImageTarget) -> Unit = {
        pickTarget.value = it
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    // Keyed on shouldDismiss, the effect restarts each time the flag changes and leaves the screen
    // only when it becomes true.
    LaunchedEffect(viewModel.shouldDismiss) { if (viewModel.shouldDismiss) onBack() }
    // The system back gesture goes straight to onBack, the same as the top-left button, without
    // saving.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsGroupBuyEditScreen.`lambda$903168383`)
            ComposableSingletonsGroupBuyEditScreen.`lambda$348240190`()
        }
        // weight(1f) lets the list fill the space between the header row and the fixed bottom
        // button row.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (viewModel.isLoading) item { Text("加载中...", color = ThemeColor.fontSecondary) }
            item {
                EditSection("网页采集") {
                    OutlinedTextField(viewModel.htmlInput, { viewModel.htmlInput = it }, Modifier.fillMaxWidth(), label = { Text("商品网页 HTML") }, maxLines = 3, colors = themeFieldColors())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Pastes the first clipboard item as text; with no clip the chain yields
                        // null and htmlInput is left unchanged.
                        OutlinedButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.let { viewModel.htmlInput = it.toString() }
                        }, content = ComposableSingletonsGroupBuyEditScreen.`lambda$1078164820`)
                        // Disabled while analyzing, so a second analysis cannot start while one is
                        // running.
                        Button(onClick = { viewModel.analyzeHtml(context) }, enabled = !viewModel.isAnalyzing) { Text("采集", fontSize = 12.sp) }
                        // The progress text stays visible after analysis ends as long as the view
                        // model leaves it non-empty, so a final status can remain on screen.
                        if (viewModel.isAnalyzing || viewModel.analyzeProgressText.isNotEmpty()) Text(viewModel.analyzeProgressText, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                    }
                }
            }
            item {
                EditSection("商品图片") {
                    // A blank mainImage becomes a null model, so only the background box shows.
                    // Tapping the box picks a new main image either way.
                    AsyncImage(
                        model = viewModel.mainImage.ifBlank { null }, contentDescription = "商品主图",
                        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.bgf).clickable { pick(ImageTarget.MAIN) }
                    )
                    // One indicator covers both targets: it shows whenever any upload is in
                    // progress, whether for the main image or the gallery.
                    if (viewModel.uploadingTarget != null) Text("上传中...", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(viewModel.galleryImages) { url ->
                            AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.bgf))
                        }
                    }
                    OutlinedButton(onClick = { pick(ImageTarget.GALLERY) }, content = ComposableSingletonsGroupBuyEditScreen.`lambda$-75339787`)
                }
            }
            item {
                EditSection("基本信息") {
                    OutlinedTextField(viewModel.productName, { viewModel.productName = it }, Modifier.fillMaxWidth(), label = { Text("商品名称") }, singleLine = true, colors = themeFieldColors())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(viewModel.originalPriceText, viewModel::updateOriginalPriceText, Modifier.weight(1f), label = { Text("原价") }, singleLine = true, colors = themeFieldColors())
                        OutlinedTextField(viewModel.groupPriceText, viewModel::updateGroupPriceText, Modifier.weight(1f), label = { Text("团购价") }, singleLine = true, colors = themeFieldColors())
                    }
                    ChoiceRow(viewModel.allMerchants.map { it.id to it.name }, viewModel.selectedMerchantId, viewModel::updateMerchantId)
                    // The selection is the stored category id if there is one; otherwise it is the
                    // category whose name matches the category text. For example, category text
                    // "洗车" with a category of that name and id 7 selects "7". Tapping maps the id
                    // string back to a category and passes its id and name together.
                    ChoiceRow(viewModel.categories.map { it.id.toString() to it.name }, viewModel.selectedCategoryId?.toString() ?: viewModel.categories.firstOrNull { it.name == viewModel.category }?.id?.toString()) { id ->
                        viewModel.categories.firstOrNull { it.id.toString() == id }?.let { viewModel.updateCategory(CategorySelection(it.id, it.name)) }
                    }
                }
            }
            item {
                EditSection("包含项目") {
                    viewModel.productItems.forEach { item ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            OutlinedTextField(item.itemName, { v -> viewModel.updateItem(item) { it.copy(itemName = v) } }, Modifier.fillMaxWidth(), label = ComposableSingletonsGroupBuyEditScreen.`lambda$1408807398`, singleLine = true, colors = themeFieldColors())
                            OutlinedTextField(item.itemType, { v -> viewModel.updateItem(item) { it.copy(itemType = v) } }, Modifier.fillMaxWidth(), label = ComposableSingletonsGroupBuyEditScreen.`lambda$-35635235`, singleLine = true, colors = themeFieldColors())
                            OutlinedTextField(item.itemContent, { v -> viewModel.updateItem(item) { it.copy(itemContent = v) } }, Modifier.fillMaxWidth(), label = ComposableSingletonsGroupBuyEditScreen.`lambda$-2138088738`, colors = themeFieldColors())
                            // Price text lives in the screen, keyed by item id, so partial input
                            // like "12." is kept as typed instead of being rebuilt from the
                            // number. A price of 0.0 starts as an empty field.
                            val priceText = remember(item.id) { mutableStateOf(if (item.itemPrice == 0.0) "" else formatPrice(item.itemPrice)) }
                            OutlinedTextField(priceText.value, { v ->
                                priceText.value = v
                                // Unparseable text stores 0.0 while the field still shows what was
                                // typed. For example, "abc" keeps its text but sets itemPrice to
                                // 0.0.
                                viewModel.updateItem(item) { it.copy(itemPrice = v.toDoubleOrNull() ?: 0.0) }
                            }, Modifier.fillMaxWidth(), label = ComposableSingletonsGroupBuyEditScreen.`lambda$54425055`, singleLine = true, colors = themeFieldColors())
                            TextButton(onClick = { viewModel.removeItem(item) }) { Text("删除项目", color = ThemeColor.fontSecondary, fontSize = 12.sp) }
                        }
                    }
                    OutlinedButton(onClick = viewModel::addItem, content = ComposableSingletonsGroupBuyEditScreen.`lambda$-2098153951`)
                }
            }
            item {
                EditSection("使用须知") {
                    viewModel.productNotices.forEach { notice ->
                        OutlinedTextField(notice.value, { viewModel.updateNotice(notice, it) }, Modifier.fillMaxWidth(), label = { Text(notice.type.displayName) }, colors = themeFieldColors())
                        // Only the OTHER_RULES notice carries sub-items, each with its own field,
                        // plus a button to add more.
                        if (notice.type == NoticeType.OTHER_RULES) {
                            notice.items.forEach { item ->
                                OutlinedTextField(item.text, { viewModel.updateNoticeItem(notice, item, it) }, Modifier.fillMaxWidth(), singleLine = true, colors = themeFieldColors())
                            }
                            OutlinedButton(onClick = { viewModel.addNoticeItem(notice) }, content = ComposableSingletonsGroupBuyEditScreen.`lambda$-1661999994`)
                        }
                    }
                }
            }
            item {
                EditSection("适用车型") {
                    // Ids are compared as strings. Each chip checks whether its model's id is in
                    // this list to show it as selected, and tapping the chip toggles that model.
                    val selected = viewModel.selectedCarModels.map { it.id.toString() }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(viewModel.allCarModels) { model ->
                            Chip(model.name, model.id.toString() in selected) { viewModel.toggleCarModel(model) }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), content = ComposableSingletonsGroupBuyEditScreen.`lambda$-749090000`)
            // Disabled while saving to prevent duplicate saves; meanwhile the label switches to
            // 保存中....
            Button(onClick = { viewModel.saveProduct {} }, enabled = !viewModel.isSaving, modifier = Modifier.weight(1f)) { Text(if (viewModel.isSaving) "保存中..." else "保存") }
        }
    }
}

/**
 * Groups a section's fields under a semibold title, with 8dp between the title and the content.
 */
@Composable
private fun EditSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** One chip per (id, name); the chip of [selectedId] is marked. */
@Composable
private fun ChoiceRow(options: List<Pair<String, String>>, selectedId: String?, onSelect: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(options) { (id, name) -> Chip(name, id == selectedId) { onSelect(id) } }
    }
}

/**
 * A selected chip switches to the primary background with bg-colored text. clip comes before
 * background so the fill is rounded, and clickable comes before padding so the whole padded chip
 * responds to taps.
 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) ThemeColor.bg else ThemeColor.font,
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) ThemeColor.primary else ThemeColor.bgf)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
