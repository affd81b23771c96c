/*
 * Shows a just-captured photo full screen, runs one analysis on it and lays a poster-style
 * treatment over it: the image shrinks to 85%, black fog darkens the edges, and a title, subtitle
 * and car or plate cards fade in. The main composable owns all state. Results pass through
 * parseOverlay and hasCardContent into PosterContentOverlay, while the bottom buttons turn the
 * same title and subtitle into a bitmap via generatePosterBitmap, drawFogOverlay and
 * drawPosterText. That bitmap goes either to the shared gallery through MediaStore, or into the
 * app cache behind a FileProvider URI that feeds the publish sheet. The poster follows the chosen
 * display mode, but cards and the corner fog are drawn only on screen.
 */
package com.dalrorel.ty.ui.profile

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.LinearGradient as AndroidLinearGradient
import android.graphics.Paint as APaint
import android.graphics.RectF
import android.graphics.Shader.TileMode as AndroidTileMode
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.VisionAnalysisResult
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.profile.components.CarModelCard
import com.dalrorel.ty.ui.profile.components.LicensePlateUnboundCard
import com.dalrorel.ty.ui.profile.components.LicensePlateUserCard
import com.dalrorel.ty.ui.publish.ImageContentEditScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.SimplifiedModeSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import androidx.compose.runtime.MutableState

/**
 * 扫描分析全屏展示页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanAnalysisFullScreenScreen(
    capturedBitmap: Bitmap,
    onClose: () -> Unit,
    onOpenUser: (Long) -> Unit,
    source: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    // 状态管理
    var showLoading by remember { mutableStateOf(true) }
    // Null until analysis succeeds; together with showLoading and analysisError it decides which
    // overlays are composed below.
    var analysisResult by remember { mutableStateOf<VisionAnalysisResult?>(null) }
    // Holds the exception message from the analysis; a non-null value replaces the result overlay
    // and bottom buttons with ErrorOverlay.
    var analysisError by remember { mutableStateOf<String?>(null) }
    // Single switch behind all five animated values below; the shown code only ever sets it to
    // true, so each animation runs once.
    var animationStarted by remember { mutableStateOf(false) }

    // 动画参数
    val imageScale by animateFloatAsState(
        targetValue = if (animationStarted) 0.85f else 1.0f,
        animationSpec = tween(800),
        label = "imageScale",
    )
    // The fog fades in over the same 800 ms in which the image shrinks from 1.0 to 0.85, so the
    // darkened edges appear as the picture pulls away from them.
    val fogOpacity by animateFloatAsState(
        targetValue = if (animationStarted) 1.0f else 0.0f,
        animationSpec = tween(800),
        label = "fogOpacity",
    )
    // Starts 100 ms after the zoom. PosterContentOverlay is composed only after loading ends, so
    // if analysis takes longer than about 700 ms this value is already 1 and the text appears at
    // once.
    val contentOpacity by animateFloatAsState(
        targetValue = if (animationStarted) 1.0f else 0.0f,
        animationSpec = tween(600, delayMillis = 100),
        label = "contentOpacity",
    )
    // Offsets are pixels applied as translationY: the title rises from 50 px below its resting
    // place to 0, and the subtitle rises from 30 px.
    val titleOffset by animateFloatAsState(
        targetValue = if (animationStarted) 0.0f else 50.0f,
        animationSpec = tween(600, delayMillis = 100),
        label = "titleOffset",
    )
    val subtitleOffset by animateFloatAsState(
        targetValue = if (animationStarted) 0.0f else 30.0f,
        animationSpec = tween(600, delayMillis = 100),
        label = "subtitleOffset",
    )

    // Starts at FULL_CONTENT even when there are no cards; the toggle below handles that case by
    // moving to IMAGE_ONLY.
    var displayMode by remember { mutableStateOf(DisplayMode.FULL_CONTENT) }
    // Used as the busy flag for saving: it swaps the save icon for a spinner, and no dialog is
    // composed from it.
    var showSaveDialog by remember { mutableStateOf(false) }
    // Busy flag while the publish poster is built and cached; onPublish also checks it so that a
    // tap during that work is ignored.
    var showEditSheet by remember { mutableStateOf(false) }
    // Controls the bottom sheet that hosts ImageContentEditScreen; it is set only after a cached
    // poster URI exists.
    var showMediaSheet by remember { mutableStateOf(false) }
    // Passed to ImageContentEditScreen; holds the single cached poster once onPublish succeeds.
    var mediaList by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // 简洁模式下隐藏发布按钮
    val enabled = SimplifiedModeSettings.isEnabled()

    // 页面加载时开始动画和分析
    LaunchedEffect(Unit) {
        // The work runs in the remembered scope rather than in the effect's own coroutine; both
        // belong to this composition, so leaving the screen cancels the analysis either way.
        // Setting animationStarted first lets the zoom and fog play while analysis is still
        // running.
        scope.launch {
            animationStarted = true
            try {
                // analyzeBitmap is suspending; its result or its failure decides every overlay
                // below.
                val result = analyzeBitmap(capturedBitmap, source, context)
                analysisResult = result
            } catch (e: Exception) {
                analysisError = e.message
            } finally {
                // Cleared on success and failure alike, so the loading text goes away whether the
                // analysis returned or threw.
                showLoading = false
            }
        }
    }

    // 解析标题和副标题
    val (overlayTitle, overlaySubtitle) = remember(analysisResult) { parseOverlay(analysisResult) }
    // The poster text uses the same car-info fallbacks as the on-screen overlay.
    val posterTitle = overlayTitle ?: analysisResult?.carInfo?.let {
        "${it.brand ?: ""} ${it.model ?: ""}"
    }
    // The fixed description is used only when no subtitle was parsed and carInfo exists. For the
    // title, brand "A" with a null model gives "A ", and two null fields give " ", which both the
    // overlay and drawPosterText skip as blank.
    val posterSubtitle = overlaySubtitle ?: if (analysisResult?.carInfo != null) {
        "流线型设计，前脸简洁大气，科技感十足的未来座驾"
    } else null

    // 是否有卡片内容
    val hasCards = remember(analysisResult) { hasCardContent(analysisResult) }

    // The clickable with no indication and an empty handler absorbs taps, so they do not reach
    // whatever lies beneath this full-screen Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {},
    ) {
        // 原图（带缩放动画）
        Image(
            bitmap = capturedBitmap.asImageBitmap(),
            contentDescription = "拍摄的图片",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling in the graphics layer shrinks the drawn image around its centre
                    // without changing layout, so the other layers keep their full-screen size.
                    scaleX = imageScale
                    scaleY = imageScale
                },
            contentScale = ContentScale.Fit,
        )

        // 迷雾效果
        FogOverlay(fogOpacity)

        // 分析中指示器
        AnimatedVisibility(
            visible = showLoading,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The AnimatedVisibility has no alignment, so this label sits at the Box's top-start
            // corner while the top bar shows the same text centred.
            Text(
                text = "AI分析中",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // 海报标题和副标题覆盖层
        if (!showLoading && analysisResult != null && analysisError == null) {
            // Needs both a result and no error; the !! relies on the analysisResult != null test
            // in the same condition, since a delegated var cannot be smart-cast.
            PosterContentOverlay(
                result = analysisResult!!,
                title = overlayTitle,
                subtitle = overlaySubtitle,
                mode = displayMode,
                contentOpacity = contentOpacity,
                titleOffset = titleOffset,
                subtitleOffset = subtitleOffset,
                onOpenUser = onOpenUser,
            )
        }

        // 顶部栏
        CenterAlignedTopAppBar(
            title = {
                if (showLoading) {
                    // The title slot is empty once loading ends, leaving only the close button on
                    // the bar.
                    Text(
                        text = "AI分析中",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            },
            modifier = Modifier.align(Alignment.TopCenter),
            navigationIcon = {
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )

        // 底部按钮区域
        if (!showLoading && analysisError == null) {
            // Shown after loading whenever there is no error message, so save and toggle stay
            // available even for a result without title or cards. enabled holds the
            // simplified-mode setting, so it is inverted here: the publish button appears only
            // when simplified mode is off.
            BottomActionButtons(
                modifier = Modifier.align(Alignment.BottomCenter),
                isSaving = showSaveDialog,
                isPublishing = showEditSheet,
                mode = displayMode,
                hasCards = hasCards,
                enabled = !enabled,
                onSave = {
                    scope.launch {
                        // Raised before the poster is built so the spinner covers both the bitmap
                        // work and the gallery write.
                        showSaveDialog = true
                        try {
                            // Uses posterTitle, posterSubtitle and the current displayMode, so the
                            // saved image follows the mode on screen at the moment of the tap.
                            // generatePosterBitmap runs in this coroutine without a dispatcher
                            // switch; only the gallery write moves to IO.
                            val poster = generatePosterBitmap(capturedBitmap, posterTitle, posterSubtitle, displayMode)
                            saveBitmapToGallery(context, poster)
                        } catch (e: Exception) {
                            // Failures, including a null URI from the MediaStore insert, are only
                            // logged; this path shows the user no message.
                            Log.e("ScanAnalysis", "${e.message}", e)
                        } finally {
                            showSaveDialog = false
                        }
                    }
                },
                onPublish = {
                    // 发布进行中时忽略重复点击
                    if (!showEditSheet) {
                        scope.launch {
                            // Stays true through poster building and the cache write, so the
                            // publish button shows a spinner meanwhile.
                            showEditSheet = true
                            try {
                                val poster = generatePosterBitmap(capturedBitmap, posterTitle, posterSubtitle, displayMode)
                                // Returns null on any write or FileProvider failure; in that case
                                // the sheet simply does not open.
                                val uri = saveBitmapToCache(context, poster)
                                if (uri != null) {
                                    // The FileProvider content URI is passed as a string in
                                    // MediaItem.url.
                                    mediaList = listOf(MediaItem(url = uri.toString()))
                                    showMediaSheet = true
                                }
                            } finally {
                                // Reset whether or not a URI was produced, so the button returns
                                // to its icon.
                                showEditSheet = false
                            }
                        }
                    }
                },
                onToggleMode = {
                    val nextIndex = if (hasCards) {
                         // 循环: 完整内容 -> 仅图片 -> 仅标题 -> 完整内容
                         val modes = DisplayMode.values()
                         // Steps to the next DisplayMode constant in declaration order and wraps
                         // around; for example, with three constants and idx 2, (2 + 1) % 3 = 0
                         // selects the first. In the no-cards branch only IMAGE_ONLY maps to
                         // TITLE_ONLY, so FULL_CONTENT and TITLE_ONLY both go to IMAGE_ONLY.
                         val idx = modes.indexOf(displayMode)
                         modes[(idx + 1) % modes.size]
                    } else {
                         // 简化循环：仅图片 -> 仅标题 -> 仅图片
                         if (displayMode == DisplayMode.IMAGE_ONLY) DisplayMode.TITLE_ONLY else DisplayMode.IMAGE_ONLY
                    }
                    displayMode = nextIndex
                    NotificationManager.showSuccess("已切换到${nextIndex.description()}模式")
                }
            )
        }

        // 错误覆盖层
        if (analysisError != null) {
            // The retry action is onClose, so the "重新扫描" button leaves this screen rather than
            // running the analysis again here.
            ErrorOverlay(analysisError!!, onClose)
        }
        
        // 编辑发布弹窗
        if (showMediaSheet) {
             // Composed only while showMediaSheet is true; dismissing the sheet by drag or by
             // tapping outside it clears the flag.
             ModalBottomSheet(
                onDismissRequest = { showMediaSheet = false },
                sheetState = sheetState,
                containerColor = ThemeColor.bg,
            ) {
                // The first callback only closes the sheet; the second closes it and then calls
                // onClose, leaving the whole scan screen.
                ImageContentEditScreen(
                    mediaList,
                    { showMediaSheet = false },
                    {
                        showMediaSheet = false
                        onClose()
                    },
                )
            }
        }
    }
}

/**
 * 迷雾覆盖层
 */
@Composable
private fun FogOverlay(opacity: Float) {
    // Draws four black edge bands, each 40% deep, and four corner circles. Every alpha is scaled
    // by opacity, so at 0 nothing shows and at 1 the outermost pixels are fully black.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Only its colour matters below, because each copy replaces the alpha outright: at opacity
        // 0.5 the top band runs 0.5, 0.45, 0.35, 0.15, then transparent.
        val baseAlpha = Color.Black.copy(alpha = opacity)

        // 顶部渐变
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    baseAlpha.copy(alpha = opacity * 1.0f),
                    baseAlpha.copy(alpha = opacity * 0.9f),
                    baseAlpha.copy(alpha = opacity * 0.7f),
                    baseAlpha.copy(alpha = opacity * 0.3f),
                    Color.Transparent,
                ),
                startY = 0f,
                endY = h * 0.4f,
            ),
            size = Size(w, h * 0.4f),
        )

        // 底部渐变
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    baseAlpha.copy(alpha = opacity * 0.3f),
                    baseAlpha.copy(alpha = opacity * 0.7f),
                    baseAlpha.copy(alpha = opacity * 0.9f),
                    baseAlpha.copy(alpha = opacity),
                ),
                startY = h * 0.6f,
                endY = h,
            ),
            topLeft = Offset(0f, h * 0.6f),
            size = Size(w, h * 0.4f),
        )

        // 左侧渐变
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    baseAlpha.copy(alpha = opacity * 1.0f),
                    baseAlpha.copy(alpha = opacity * 0.9f),
                    baseAlpha.copy(alpha = opacity * 0.7f),
                    baseAlpha.copy(alpha = opacity * 0.3f),
                    Color.Transparent,
                ),
                startX = 0f,
                endX = w * 0.4f,
            ),
            size = Size(w * 0.4f, h),
        )

        // 右侧渐变
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    baseAlpha.copy(alpha = opacity * 0.3f),
                    baseAlpha.copy(alpha = opacity * 0.7f),
                    baseAlpha.copy(alpha = opacity * 0.9f),
                    baseAlpha.copy(alpha = opacity),
                ),
                startX = w * 0.6f,
                endX = w,
            ),
            topLeft = Offset(w * 0.6f, 0f),
            size = Size(w * 0.4f, h),
        )

        // 四角径向渐变
        val cornerRadius = w * 0.35f
        // Each circle is centred on a corner, where two bands already overlap, so the alpha stacks
        // there. At opacity 1 a circle starts opaque at the corner and fades to clear at a radius
        // of 35% of the width.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(baseAlpha, baseAlpha.copy(alpha = opacity * 0.8f), Color.Transparent),
                center = Offset(0f, 0f),
                radius = cornerRadius,
            ),
            radius = cornerRadius,
            center = Offset(0f, 0f),
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(baseAlpha, baseAlpha.copy(alpha = opacity * 0.8f), Color.Transparent),
                center = Offset(w, 0f),
                radius = cornerRadius,
            ),
            radius = cornerRadius,
            center = Offset(w, 0f),
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(baseAlpha, baseAlpha.copy(alpha = opacity * 0.8f), Color.Transparent),
                center = Offset(0f, h),
                radius = cornerRadius,
            ),
            radius = cornerRadius,
            center = Offset(0f, h),
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(baseAlpha, baseAlpha.copy(alpha = opacity * 0.8f), Color.Transparent),
                center = Offset(w, h),
                radius = cornerRadius,
            ),
            radius = cornerRadius,
            center = Offset(w, h),
        )
    }
}

/**
 * 海报内容覆盖层
 */
@Composable
private fun PosterContentOverlay(
    result: VisionAnalysisResult,
    title: String?,
    subtitle: String?,
    mode: DisplayMode,
    contentOpacity: Float,
    titleOffset: Float,
    subtitleOffset: Float,
    onOpenUser: (Long) -> Unit,
) {
    // One graphics-layer alpha fades all text and cards together; the mode decides which of the
    // two sections is composed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = contentOpacity },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题和副标题
        if (mode != DisplayMode.IMAGE_ONLY) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, end = 32.dp, top = 120.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Same fallback as posterTitle in the caller, so the on-screen text and the poster
                // text agree. A title built from two null fields is a single space and fails the
                // blank check below.
                val displayTitle = title ?: result.carInfo?.let {
                    "${it.brand ?: ""} ${it.model ?: ""}"
                }
                if (!displayTitle.isNullOrBlank()) {
                    Text(
                        text = displayTitle,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.graphicsLayer { translationY = titleOffset },
                    )
                }
                // Same fixed line as posterSubtitle: it is used only when no subtitle was parsed
                // and carInfo is present.
                val displaySubtitle = subtitle ?: if (result.carInfo != null) {
                    "流线型设计，前脸简洁大气，科技感十足的未来座驾"
                } else null
                if (!displaySubtitle.isNullOrBlank()) {
                    // Limited to three lines on screen, whereas drawPosterText draws the subtitle
                    // as one unwrapped line.
                    Text(
                        text = displaySubtitle,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.White.copy(alpha = 0.9f),
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        modifier = Modifier.graphicsLayer { translationY = subtitleOffset },
                    )
                }
            }
        }

        // Pushes the card row to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))

        // 底部卡片行
        if (mode == DisplayMode.FULL_CONTENT) {
            // The 160 dp bottom padding keeps the cards above the action row, which needs at most
            // 40 dp of padding plus a 70 dp button. Each present card has weight 1, so one card
            // spans the row and two cards split it around the 12 dp gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 160.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 车型卡片
                result.carInfo?.let { carInfo ->
                    CarModelCard(
                        carInfo = carInfo,
                        modifier = Modifier.weight(1f),
                    )
                }

                // 车牌卡片
                result.licensePlate?.let { plate ->
                    if (plate.isNotBlank()) {
                        val licensePlateUser = result.licensePlateUser
                        // A user card needs both a matched user and its uid; otherwise the plate
                        // is shown as unbound. The click reads uid again and does nothing if it is
                        // null.
                        if (licensePlateUser != null && licensePlateUser.uid != null) {
                            LicensePlateUserCard(
                                licensePlate = plate,
                                userInfo = licensePlateUser,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    licensePlateUser.uid?.let(onOpenUser)
                                },
                            )
                        } else {
                            LicensePlateUnboundCard(
                                licensePlate = plate,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 底部操作按钮区域
 */
@Composable
private fun BottomActionButtons(
    modifier: Modifier = Modifier,
    isSaving: Boolean,
    isPublishing: Boolean,
    mode: DisplayMode,
    hasCards: Boolean,
    enabled: Boolean,
    onSave: () -> Unit,
    onPublish: () -> Unit,
    onToggleMode: () -> Unit,
) {
    // Save sits at the left and toggle at the right. With publish visible, two equal weighted
    // spacers centre it between them; otherwise a single spacer fills the middle.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 30.dp, end = 30.dp, bottom = 40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 保存按钮
        GlassCircleButton(
            size = 50.dp,
            onClick = onSave,
        ) {
             // Shows a spinner in place of the download icon while the save coroutine runs.
             if (isSaving) {
                TyLoadingIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    painter = painterResource(com.dalrorel.ty.R.drawable.ic_download),
                    contentDescription = "保存",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }

        if (enabled) {
            Spacer(modifier = Modifier.weight(1f))

            // 发布按钮
            GlassCircleButton(
                size = 70.dp,
                onClick = onPublish,
            ) {
                // Shows a spinner while the poster is built and cached for publishing.
                if (isPublishing) {
                    TyLoadingIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        painter = painterResource(com.dalrorel.ty.R.drawable.ic_send),
                        contentDescription = "发布",
                        modifier = Modifier.size(28.dp),
                        tint = Color.White,
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))
        } else {
             Spacer(modifier = Modifier.weight(1f))
        }

        // 展示模式切换按钮
        GlassCircleButton(
            size = 50.dp,
            onClick = onToggleMode,
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
    }
}



/**
 * Dims the whole screen to 80% black and shows the message in a rounded panel, whose own 80% black
 * background stacks on top of the dim.
 */
@Composable
private fun ErrorOverlay(message: String, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .padding(32.dp)
                .background(Color.Black.copy(alpha = 0.8f), shape = RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "分析失败",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // Tapping anywhere in this pill, padding included, calls onRetry, because clickable
            // comes before the inner padding.
            Box(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .clickable { onRetry() }
                    .padding(horizontal = 24.dp, vertical = 10.dp),
            ) {
                Text(
                    text = "重新扫描",
                    color = Color.Black,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * 毛玻璃圆形按钮
 */
@Composable
private fun GlassCircleButton(
    size: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clip comes before the background, so the gradient fill is circular, and the border uses the
    // same CircleShape. With indication set to null, a press shows no ripple.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.6f),
                        Color.Black.copy(alpha = 0.3f),
                    ),
                ),
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.3f),
                        Color.White.copy(alpha = 0.1f),
                    ),
                ),
                shape = CircleShape,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * 解析海报标题和副标题
 */
private fun parseOverlay(result: VisionAnalysisResult?): Pair<String?, String?> {
    // fullAnalysis wins whenever it is non-null, even if it is blank; rawContent is read only when
    // fullAnalysis is null, and a null result gives an empty string.
    val text = result?.fullAnalysis ?: result?.rawContent.orEmpty()
    // Logs the whole analysis text at debug level.
    Log.d("ScanAnalysis", "parseOverlay: text=$text")
    if (text.isBlank()) {
        Log.d("ScanAnalysis", "parseOverlay: text is blank")
        return null to null
    }
    return try {
        // The text must be a JSON object. Anything else throws, and both values fall back to null,
        // which lets the car-info fallbacks take over.
        val json = JSONObject(text)
        // optString gives an empty string for a missing key, and takeIf turns that into null; for
        // example, {"title":"X"} yields ("X", null).
        val title = json.optString("title").takeIf { it.isNotBlank() }
        val subtitle = json.optString("subtitle").takeIf { it.isNotBlank() }
        Log.d("ScanAnalysis", "parseOverlay: title=$title, subtitle=$subtitle")
        title to subtitle
    } catch (e: Exception) {
        Log.e("ScanAnalysis", "parseOverlay: JSON解析失败", e)
        null to null
    }
}

/**
 * 检查是否有卡片内容
 */
private fun hasCardContent(result: VisionAnalysisResult?): Boolean {
    // Decides whether the mode toggle includes FULL_CONTENT. Returns true when car info, a
    // non-blank plate or a bound user's uid is present, checked in that order.
    if (result == null) return false
    if (result.carInfo != null) return true
    if (!result.licensePlate.isNullOrBlank()) return true
    if (result.licensePlateUser?.uid != null) return true
    return false
}

/**
 * 生成海报 Bitmap
 */
private fun generatePosterBitmap(
    originalBitmap: Bitmap,
    title: String?,
    subtitle: String?,
    displayMode: DisplayMode,
): Bitmap {
    // The poster has the source bitmap's pixel size, not the screen's, so text and fog are placed
    // relative to the photo.
    val width = originalBitmap.width
    val height = originalBitmap.height
    // A new ARGB_8888 bitmap is the drawing target; the caller's bitmap is only read.
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(result)

    // 黑色背景
    canvas.drawColor(android.graphics.Color.BLACK)

    // 绘制原图（缩放到0.85）
    val scale = 0.85f
    val scaledWidth = width * scale
    val scaledHeight = height * scale
    // Centres the image at 85% to match the final on-screen zoom: for a 1000×2000 photo the
    // destination runs from (75, 150) to (925, 1850), leaving a black border.
    val dstRect = RectF(
        (width - scaledWidth) / 2f,
        (height - scaledHeight) / 2f,
        (width + scaledWidth) / 2f,
        (height + scaledHeight) / 2f,
    )
    // The source rect covers the whole bitmap, which is scaled into dstRect.
    canvas.drawBitmap(originalBitmap, android.graphics.Rect(0, 0, originalBitmap.width, originalBitmap.height), dstRect, null)

    // 绘制迷雾效果
    drawFogOverlay(canvas, width, height)

    // 绘制文字
    if (displayMode != DisplayMode.IMAGE_ONLY) {
        // Text is skipped only for IMAGE_ONLY, so TITLE_ONLY and FULL_CONTENT produce the same
        // poster, because cards are not drawn here.
        drawPosterText(canvas, width, height, title, subtitle)
    }

    return result
}

/**
 * Bitmap counterpart of FogOverlay at full opacity: the four 40% bands use alphas 255, 230, 180,
 * 80, 0, close to the on-screen 1.0, 0.9, 0.7, 0.3, 0, with no corner circles. One Paint is
 * reused, and its shader is replaced before each band.
 */
private fun drawFogOverlay(canvas: AndroidCanvas, width: Int, height: Int) {
    val paint = APaint()
    val w = width.toFloat()
    val h = height.toFloat()

    // 顶部渐变
    paint.shader = AndroidLinearGradient(
        0f, 0f, 0f, h * 0.4f,
        intArrayOf(
            android.graphics.Color.BLACK,
            AndroidColor.argb(230, 0, 0, 0),
            AndroidColor.argb(180, 0, 0, 0),
            AndroidColor.argb(80, 0, 0, 0),
            android.graphics.Color.TRANSPARENT,
        ),
        floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        AndroidTileMode.CLAMP,
    )
    // Each band's rect matches its gradient's span, so CLAMP never has to extend colour beyond the
    // rect.
    canvas.drawRect(0f, 0f, w, h * 0.4f, paint)

    // 底部渐变
    paint.shader = AndroidLinearGradient(
        0f, h * 0.6f, 0f, h,
        intArrayOf(
            android.graphics.Color.TRANSPARENT,
            AndroidColor.argb(80, 0, 0, 0),
            AndroidColor.argb(180, 0, 0, 0),
            AndroidColor.argb(230, 0, 0, 0),
            android.graphics.Color.BLACK,
        ),
        floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        AndroidTileMode.CLAMP,
    )
    canvas.drawRect(0f, h * 0.6f, w, h, paint)

    // 左侧渐变
    paint.shader = AndroidLinearGradient(
        0f, 0f, w * 0.4f, 0f,
        intArrayOf(
            android.graphics.Color.BLACK,
            AndroidColor.argb(230, 0, 0, 0),
            AndroidColor.argb(180, 0, 0, 0),
            AndroidColor.argb(80, 0, 0, 0),
            android.graphics.Color.TRANSPARENT,
        ),
        floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        AndroidTileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, w * 0.4f, h, paint)

    // 右侧渐变
    paint.shader = AndroidLinearGradient(
        w * 0.6f, 0f, w, 0f,
        intArrayOf(
            android.graphics.Color.TRANSPARENT,
            AndroidColor.argb(80, 0, 0, 0),
            AndroidColor.argb(180, 0, 0, 0),
            AndroidColor.argb(230, 0, 0, 0),
            android.graphics.Color.BLACK,
        ),
        floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        AndroidTileMode.CLAMP,
    )
    canvas.drawRect(w * 0.6f, 0f, w, h, paint)
}

private fun drawPosterText(
    canvas: AndroidCanvas,
    width: Int,
    height: Int,
    title: String?,
    subtitle: String?,
) {
    // CENTER alignment makes drawText's x the middle of the line, so centerX centres each string
    // on the poster.
    val paint = APaint().apply {
        isAntiAlias = true
        color = android.graphics.Color.WHITE
        textAlign = APaint.Align.CENTER
    }

    val centerX = width / 2f

    // 标题
    if (!title.isNullOrBlank()) {
        // Sizes scale with the poster width: on a 1080 px wide photo the title is 86.4 px and the
        // subtitle 43.2 px. The y arguments are baselines, at 18% and 24% of the height.
        paint.textSize = width * 0.08f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The shadow stays set on the shared paint, so the subtitle is drawn with it too.
        paint.setShadowLayer(8f, 0f, 2f, AndroidColor.argb(128, 0, 0, 0))
        canvas.drawText(title, centerX, height * 0.18f, paint)
    }

    // 副标题
    if (!subtitle.isNullOrBlank()) {
        paint.textSize = width * 0.04f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        // Set after the colour, so only the subtitle drops to 230 of 255; the title, drawn
        // earlier, is fully opaque.
        paint.alpha = 230
        canvas.drawText(subtitle, centerX, height * 0.24f, paint)
    }
}

/**
 * 保存 Bitmap 到相册
 */
private suspend fun saveBitmapToGallery(context: Context, bitmap: Bitmap) {
    withContext(Dispatchers.IO) {
        // Millisecond timestamp names keep successive saves from sharing a display name.
        val filename = "Poster_${System.currentTimeMillis()}.jpg"
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // On Q and later the file goes under Pictures/Dalrorel and stays pending, hidden from
            // other apps, until written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Dalrorel")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val resolver = context.contentResolver
        // A null URI becomes an exception, which the save handler catches and logs.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: throw Exception("无法创建图片文件")

        // If the resolver returns no stream, nothing is written, and the method still goes on to
        // clear the pending flag.
        resolver.openOutputStream(uri)?.use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing first makes the update send only IS_PENDING = 0 instead of resending the
            // name, type and path.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        }

        Log.d("ScanAnalysis", "海报已保存: $uri")
    }
}

/**
 * 保存 Bitmap 到缓存
 */
private suspend fun saveBitmapToCache(context: Context, bitmap: Bitmap): Uri? {
    return withContext(Dispatchers.IO) {
        try {
            // Written to cacheDir under a timestamped name; JPEG quality here is 90, against 95
            // for the gallery copy.
            val file = File(context.cacheDir, "poster_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            // The authority must match a FileProvider declared for this package, with cacheDir
            // among its paths; otherwise getUriForFile throws and null is returned.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Log.e("ScanAnalysis", "保存海报缓存失败: ${e.message}", e)
            null
        }
    }
}

private suspend fun publishPoster(
    capturedBitmap: Bitmap,
    title: String,
    subtitle: String,
    context: Context,
    isPublishing: MutableState<Boolean>,
    displayMode: MutableState<DisplayMode>,
    publishMediaItems: MutableState<List<MediaItem>>,
    showPublishSheet: MutableState<Boolean>
) {
    // Works on caller-owned MutableState holders rather than composable state. isPublishing is set
    // first and reset in finally on every path.
    isPublishing.value = true
    try {
        val mode = displayMode.value
        val posterBitmap = generatePosterBitmap(
            originalBitmap = capturedBitmap,
            title = title,
            subtitle = subtitle,
            displayMode = mode
        )
        
        val cacheUri = saveBitmapToCache(context, posterBitmap)
        if (cacheUri != null) {
            // Builds the MediaItem from the Uri itself together with the poster's pixel size.
            val mediaItem = MediaItem(
                uri = cacheUri,
                width = posterBitmap.width,
                height = posterBitmap.height
            )
            publishMediaItems.value = listOf(mediaItem)
            showPublishSheet.value = true
        } else {
            // A null URI is reported to the user instead of silently leaving the sheet closed.
            NotificationManager.showError("发布失败", "无法生成海报图")
        }
    } catch (e: Exception) {
        Log.e("ScanAnalysis", "发布失败: ${e.message}", e)
        // Any other failure is logged and its message shown through NotificationManager.
        NotificationManager.showError("发布失败: ${e.message}")
    } finally {
        isPublishing.value = false
    }
}
