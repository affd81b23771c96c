/*
 * Builds the wrap design editor. The user picks a primary category and then a model. A picked or
 * AI-generated image goes under a semi-transparent model template, is moved and scaled with
 * gestures, and is then exported or shared. Design state lives in WrapEditorViewModel: models,
 * bitmap, scale, offset, AI quota and generated images. The screen keeps only sheet visibility,
 * the chosen category, the prompt, the share bitmap and the pending export file. Pickers, the
 * document launcher and buttons launch coroutines in the composition's scope. Those coroutines
 * pass results to the view model or to helper functions, which get the sheet flags they may close.
 */
package com.dalrorel.ty.ui.wrap

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.ui.car.VehicleCard3DWebView
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.ui.wallet.MyWalletScreen
import com.dalrorel.ty.viewmodel.WrapEditorViewModel
import java.io.File
import kotlinx.coroutines.launch

/** 车身贴设计：选车型模板，放入图片或 AI 生成图，导出文件或分享到资源库 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeslaWrapEditorScreen(onBack: () -> Unit, onShared: (designId: Int) -> Unit) {
    val context = LocalContext.current
    val viewModel: WrapEditorViewModel = viewModel()
    val scope = rememberCoroutineScope()
    // These sheet flags stay as plain MutableState rather than delegated vars. The helpers below
    // receive the state object itself and can open or close the sheet after their work.
    val showAiPromptSheet = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    val showWalletSheet = remember { mutableStateOf(false) }
    // Holds the file waiting to be written between starting an export and the document picker
    // returning. It is set to null again if the picker is cancelled.
    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    // Null means the user has not tapped a primary chip yet, so the fallback chain below decides
    // the category.
    var selectedPrimaryId by remember { mutableStateOf<Int?>(null) }
    // Filled just before the share sheet opens, so the sheet previews the composed result rather
    // than the raw picked image.
    var shareBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var aiPrompt by remember { mutableStateOf("") }
    var show3D by remember { mutableStateOf(false) }

    // A null uri means the picker was dismissed, and nothing is applied.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { applyPickedImage(context, it, viewModel) } }
    }
    // Used only when the system photo picker is unavailable. It accepts any image MIME type
    // through the generic content chooser.
    val fallbackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { applyFallbackImage(context, it, viewModel) } }
    }
    // A null uri means the save dialog was cancelled. The pending file is then cleared so a later
    // export does not inherit it.
    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) scope.launch { saveExportedFile(context, uri, pendingExportFile) } else pendingExportFile.value = null
    }

    // Keyed on Unit, so the model list and the AI history load once when the screen enters
    // composition, not on each recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadModels()
        loadAiWrapHistory(viewModel)
    }

    // The first non-null value wins. For example, with no chip tapped and a selected model whose
    // parentId is 3, primaryId is 3. With no selected model it becomes the first category's id.
    // With no categories it is null, and the second chip row is not shown.
    val primaryId = selectedPrimaryId ?: viewModel.selectedModelData?.parentId ?: viewModel.primaryCategories.firstOrNull()?.id
    val model = viewModel.selectedModelData
    // The 3D preview is offered for the models that have one among the bundled vehicle models.
    val modelFile = remember(model) {
        // Recomputed only when the selected model changes. The value is null when there is no
        // model, the model has no 3D support, or no model file resolves, and that null also hides
        // the 3D toggle button.
        model?.takeIf { TeslaWrap3DModelResolver.supports3DPreview(it) }?.let { TeslaWrap3DModelResolver.resolveFirstAvailableModelFile(context, it) }
    }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg).statusBarsPadding().navigationBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = closeIcon)
            Text("车身贴设计", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { scope.launch { exportWrapToFile(viewModel, context, createDocumentLauncher, pendingExportFile) } }) {
                Text("导出", color = ThemeColor.accent, fontSize = 14.sp)
            }
            TextButton(onClick = {
                scope.launch {
                    // The final bitmap is generated before the flag is set, so the share sheet
                    // never opens ahead of its image.
                    shareBitmap = viewModel.generateFinalBitmap(context)
                    showShareSheet.value = true
                }
            }) { Text("分享", color = ThemeColor.accent, fontSize = 14.sp) }
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tapping a category only changes the chosen category. The selected model stays until
            // a chip in the second row is tapped.
            WrapModelChips(viewModel.primaryCategories.sortedWith(WrapModelSortOrderComparator()).map { it.id to it.name }, primaryId) {
                selectedPrimaryId = it
            }
            primaryId?.let { id ->
                WrapModelChips(viewModel.secondaryModels(id).map { it.id to it.name }, model?.id) { modelId ->
                    viewModel.availableModels.firstOrNull { it.id == modelId }?.let { viewModel.updateSelectedModel(it.name) }
                }
            }
            // Both conditions are needed. If show3D is still on but the newly selected model has
            // no 3D file, the flat editor is shown instead.
            if (show3D && modelFile != null) {
                // The current user bitmap is passed to the 3D view as its texture. Loading, error
                // and interaction callbacks are ignored here.
                VehicleCard3DWebView(
                    cacheKey = "wrap_editor",
                    modelFile = modelFile,
                    color = Color.White,
                    bitmap = viewModel.userBitmap,
                    visible = true,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)),
                    onLoadingChanged = {},
                    onErrorChanged = {},
                    onInteractionChanged = {}
                )
            } else Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface)
                    .onSizeChanged { viewModel.updatePreviewCanvasSize(it.width.toFloat()) }
                    .pointerInput(Unit) {
                        // Each gesture event multiplies the scale by its zoom factor and adds its
                        // pan to the offset; rotation is ignored. Pinches of 2x then 1.5x give a
                        // scale of 3. Pans of (10, 0) then (5, 5) give an offset of (15, 5).
                        detectTransformGestures { _, pan, zoom, _ ->
                            viewModel.imageScale *= zoom
                            viewModel.imageOffset += pan
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                val bitmap = viewModel.userBitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "贴图",
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            scaleX = viewModel.imageScale
                            scaleY = viewModel.imageScale
                            translationX = viewModel.imageOffset.x
                            translationY = viewModel.imageOffset.y
                        },
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text("选择图片或用 AI 生成", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                }
                // The template is drawn after the image inside the Box, so it lies on top at 35%
                // opacity as a guide. A blank template string is skipped.
                model?.templateImage?.takeIf { it.isNotBlank() }?.let { template ->
                    val path = viewModel.resolveTemplatePath(template)
                    AsyncImage(
                        model = if (path.startsWith("http")) path else "file:///android_asset/$path",
                        contentDescription = model.name,
                        modifier = Modifier.fillMaxSize().alpha(0.35f),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
                        pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    } else {
                        fallbackLauncher.launch("image/*")
                    }
                }) { Text("选择图片", color = ThemeColor.font, fontSize = 14.sp) }
                TextButton(onClick = { showAiPromptSheet.value = true }) { Text("AI 生成", color = ThemeColor.font, fontSize = 14.sp) }
                TextButton(onClick = { viewModel.resetTransform() }) { Text("复位", color = ThemeColor.font, fontSize = 14.sp) }
                if (modelFile != null) {
                    // The toggle exists only when a 3D model file was resolved, and its label
                    // names the view that a tap switches to.
                    TextButton(onClick = { show3D = !show3D }) { Text(if (show3D) "平面" else "3D 预览", color = ThemeColor.font, fontSize = 14.sp) }
                }
            }
        }
    }

    if (showAiPromptSheet.value) {
        ModalBottomSheet(onDismissRequest = { showAiPromptSheet.value = false }, containerColor = ThemeColor.shopBg) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showAiPromptSheet.value = false }, content = textButtonLabel)
                    Text("AI 生成贴图", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Example: free = 2 shows "剩余免费2次". If free is 0 or null, the text shows the price
                // per image and the balance, with a null balance shown as 0.
                val free = viewModel.remainingFreeCount
                Text(
                    if (free != null && free > 0) "剩余免费${free}次" else "每次消耗${viewModel.wrapPricePerImage}特友币，余额${viewModel.integralBalance ?: 0}",
                    color = ThemeColor.fontSecondary,
                    fontSize = 12.sp
                )
                OutlinedTextField(value = aiPrompt, onValueChange = { aiPrompt = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("描述你想要的贴图") }, colors = themeFieldColors())
                TextButton(
                    enabled = !viewModel.isAiGenerating,
                    onClick = {
                        // With the free count used up and too few coins, the wallet opens instead.
                        if (free != null && free <= 0 && (viewModel.integralBalance ?: 0) < viewModel.wrapPricePerImage) {
                            // With free = 0, balance 5 and price 10, the prompt sheet closes and
                            // the wallet is shown instead. A null free count never takes this
                            // branch.
                            showAiPromptSheet.value = false
                            scope.launch { showWalletSheetAfterDelay(showWalletSheet) }
                        } else {
                            scope.launch { generateAiWrap(viewModel, context, aiPrompt) }
                        }
                    }
                ) { Text(if (viewModel.isAiGenerating) "生成中..." else "生成", color = ThemeColor.accent, fontSize = 14.sp) }
                val urls = viewModel.aiGeneratedImages
                if (urls.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each generated image is drawn by AiImageItem. It gets the URL list, view
                        // model, scope and prompt-sheet flag, so picking an image can close the
                        // sheet.
                        items(urls.size, key = ItemKeyLambda({ it }, urls)) { index ->
                            AiImageItem(index, urls, viewModel, scope, context, showAiPromptSheet)
                        }
                    }
                }
            }
        }
    }
    if (showShareSheet.value) {
        // The sheet receives whatever shareBitmap holds, so it shows the bitmap generated when
        // Share was last tapped.
        WrapSharePreviewSheet(
            bitmap = shareBitmap,
            modelName = viewModel.selectedModelName,
            defaultTitle = viewModel.suggestedShareTitle(viewModel.selectedModelName),
            submitting = viewModel.isUploading,
            onDismiss = { showShareSheet.value = false },
            onSubmit = { title, description ->
                scope.launch { shareWrapDesign(viewModel, context, title, description, onShared, showShareSheet) }
            }
        )
    }
    if (showWalletSheet.value) {
        MyWalletScreen(onBack = { showWalletSheet.value = false })
    }
}

/**
 * Draws one horizontally scrolling row of chips. Only the chip whose id equals selectedId is
 * highlighted, and a null selectedId highlights none.
 */
@Composable
private fun WrapModelChips(models: List<Pair<Int, String>>, selectedId: Int?, onSelect: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        models.forEach { (id, name) ->
            val selected = id == selectedId
            TextButton(
                onClick = { onSelect(id) },
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) ThemeColor.bgt else ThemeColor.bgs)
            ) { Text(name, color = if (selected) ThemeColor.font else ThemeColor.fontt, fontSize = 13.sp) }
        }
    }
}
