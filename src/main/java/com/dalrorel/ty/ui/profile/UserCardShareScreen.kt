package com.dalrorel.ty.ui.profile

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.rememberPermissionPurposeController
import com.dalrorel.ty.ui.components.PermissionPurposeDialogHost
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "UserCardShare"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserCardShareScreen(
    userInfo: UserInfo,
    onBack: () -> Unit,
    onOpenScan: () -> Unit
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val view = LocalView.current
    // Remembered so the same Main-dispatcher scope survives recomposition. Click handlers launch
    // on the main thread, and the heavy steps switch dispatchers inside `loadAvatarBitmap` and
    // `generateUserCardBitmap`.
    val coroutineScope = remember { CoroutineScope(Dispatchers.Main) }
    val purposeController = rememberPermissionPurposeController()

    // Null until the `LaunchedEffect` below finishes. The UI shows a spinner in its place, and
    // saving regenerates a QR code if it is still null.
    var qrCodeBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Guards the save button against repeated taps. Every save path must set this back to false:
    // the album lambda, the denied-permission branch, and the render-failure branch.
    var isSaving by remember { mutableStateOf(false) }
    var isCopying by remember { mutableStateOf(false) }
    // Holds the rendered card while the permission dialog is open. The launcher callback reads it,
    // clears it, and then either saves or recycles it.
    var pendingBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Each preset has two colours, drawn top to bottom by `Brush.verticalGradient` on screen and
    // by a `LinearGradient` in the saved image.
    val gradientOptions = remember {
        listOf(
            listOf(
                Color(0xFFA40001),
                Color(0xFFC7262E)
            ),
            listOf(
                Color(0xFFFA3D70),
                Color(0xFFFA6680)
            ),
            listOf(
                Color(0xFF8C3BD1),
                Color(0xFFC759D9)
            ),
            listOf(
                Color(0xFF3378F5),
                Color(0xFF66A6FA)
            ),
            listOf(
                Color(0xFF00CCD1),
                Color(0xFF33E6D9)
            ),
            listOf(
                Color(0xFFFA8033),
                Color(0xFFFAA659)
            ),
            listOf(
                Color(0xFF2EBF7A),
                Color(0xFF59D999)
            ),
            listOf(
                Color(0xFF2640A6),
                Color(0xFF4D73CC)
            )
        )
    }
    // Always kept within `0 until gradientOptions.size` by the modulo in the background click
    // handler.
    var currentGradientIndex by remember { mutableIntStateOf(0) }
    val currentGradient = gradientOptions[currentGradientIndex]
    val backgroundGradient = Brush.verticalGradient(colors = currentGradient)
    val startColor = currentGradient.first()

    // WRITE_EXTERNAL_STORAGE is only requested below API 29 (Q). On newer versions the save goes
    // straight to `saveBitmapToGallery`.
    val needLegacyStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    val needPermission = needLegacyStoragePermission
    // The same link is encoded into the QR code and is also built inline by the copy-link button.
    val shareLink = "dalrorel://user/${userInfo.uid}"

    // Keyed on `uid`, so the 400×400 QR bitmap is rebuilt only when the user changes.
    // `generateQrCode` is not a suspend function, so it runs on the effect's coroutine context.
    LaunchedEffect(userInfo.uid) {
        qrCodeBitmap = generateQrCode(shareLink, 400)
    }

    // Remembered per `context`. An exception from `saveBitmapToGallery` is caught by
    // `runCatching`, logged, and treated the same as a null URI. On every path the lambda recycles
    // the bitmap and clears `isSaving`, so the caller hands over ownership of the bitmap.
    val saveBitmapToAlbum: suspend (Bitmap) -> Unit = remember(context) {
        { bitmap: Bitmap ->
            Log.d(TAG, "performSave: 开始保存到相册, bitmap=${bitmap.width}x${bitmap.height}")
            val result = runCatching {
                saveBitmapToGallery(context, bitmap, "dalrorel_usercard_${System.currentTimeMillis()}")
            }
            result.exceptionOrNull()?.let { Log.e(TAG, "saveBitmapToGallery 失败: ${it.message}", it) }
            val uri = result.getOrNull()
            Log.d(TAG, "保存结果 URI: $uri")
            if (uri != null) {
                NotificationManager.showSuccess("保存成功", "名片已保存到相册")
            } else {
                NotificationManager.showError("保存失败", "无法保存名片")
            }
            // The card bitmap was created only for this save, so its memory is released here once
            // the gallery write has finished or failed.
            if (bitmap.isRecycled.not()) bitmap.recycle()
            isSaving = false
        }
    }

    // The result callback takes `pendingBitmap` and clears it before branching. A second result
    // therefore finds null and only reports an error. A save is started only when the permission
    // is granted and a bitmap is still pending.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            val bitmap = pendingBitmap
            pendingBitmap = null
            if (isGranted && bitmap != null) {
                coroutineScope.launch { saveBitmapToAlbum(bitmap) }
            } else {
                bitmap?.recycle()
                isSaving = false
                NotificationManager.showError("保存失败", "需要存储权限才能保存名片")
            }
        }
    )

    // The top bar and scaffold are transparent, so the gradient Box fills the whole content area
    // behind them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {}
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping the background cycles through the gradient presets
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGradient)
                .padding(paddingValues)
                .clickable(interactionSource = interactionSource, indication = null) {
                    // Advances to the next preset and wraps around. For example, with 8 presets,
                    // index 7 becomes (7 + 1) % 8 = 0.
                    currentGradientIndex = (currentGradientIndex + 1) % gradientOptions.size
                }
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This weighted spacer and the one after the card get equal weight, so the card is
                // centred vertically in the space above the action row.
                Spacer(modifier = Modifier.weight(1f))

                // The copy callback copies `tyid`, or the uid as text when `tyid` is null. This
                // matches the id label the card displays.
                UserCardContent(
                    userInfo = userInfo,
                    qrCodeBitmap = qrCodeBitmap,
                    onCopyClick = {
                        clipboardManager.setText(AnnotatedString(userInfo.tyid ?: userInfo.uid.toString()))
                        NotificationManager.showSuccess("复制成功", "特友号已复制")
                    }
                )

                Spacer(modifier = Modifier.weight(1f))

                Row(
                    modifier = Modifier.padding(bottom = 50.dp),
                    horizontalArrangement = Arrangement.spacedBy(30.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ActionCircleButton(
                        iconRes = R.drawable.ic_scan18,
                        text = "扫一扫",
                        onClick = onOpenScan
                    )

                    // `isCopying` is set before the coroutine is launched and cleared after the
                    // clipboard write. Taps made while the write is pending are ignored, and the
                    // label switches while it runs.
                    ActionCircleButton(
                        iconRes = R.drawable.ic_link,
                        text = if (isCopying) "复制中" else "复制链接",
                        onClick = {
                            if (!isCopying) {
                                isCopying = true
                                coroutineScope.launch {
                                    clipboardManager.setText(AnnotatedString("dalrorel://user/${userInfo.uid}"))
                                    isCopying = false
                                }
                            }
                        }
                    )

                    ActionCircleButton(
                        iconRes = R.drawable.ic_download,
                        text = if (isSaving) "保存中" else "保存图片",
                        onClick = {
                            if (!isSaving) {
                                // Set before launching, so a second tap during avatar loading or
                                // rendering is ignored.
                                isSaving = true
                                Log.d(TAG, "开始保存名片...")
                                coroutineScope.launch {
                                    // Returns null for a blank URL or any load failure. The card
                                    // then draws a grey circle instead of the avatar.
                                    val avatarBitmap = loadAvatarBitmap(context, userInfo.avatar)
                                    // Renders at the current view size so the image matches the
                                    // screen proportions. If rendering throws, `getOrNull` yields
                                    // null and the live view is snapshotted instead. A QR code is
                                    // generated on the spot if the effect has not produced one
                                    // yet.
                                    val cardBitmap = runCatching {
                                        generateUserCardBitmap(
                                            context,
                                            view.width,
                                            view.height,
                                            userInfo,
                                            avatarBitmap,
                                            qrCodeBitmap ?: generateQrCode(shareLink, 400),
                                            currentGradient
                                        )
                                    }.getOrNull() ?: captureViewBitmap(view)
                                    // Both the off-screen render and the view capture failed, so
                                    // the busy flag is reset and nothing is saved.
                                    if (cardBitmap == null) {
                                        isSaving = false
                                        NotificationManager.showError("保存失败", "无法保存名片")
                                        return@launch
                                    }
                                    // On legacy storage the bitmap is parked in state and the
                                    // permission launcher's callback finishes the save. Otherwise
                                    // it is saved directly in this coroutine.
                                    if (needPermission) {
                                        pendingBitmap = cardBitmap
                                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    } else {
                                        saveBitmapToAlbum(cardBitmap)
                                    }
                                }
                            }
                        }
                    )
                }

                Text(
                    text = "在特友App内扫一扫，访问我的主页",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(bottom = 30.dp)
                        .fillMaxWidth()
                )
            }
        }
    }

    // Hosts the permission-purpose dialog driven by `purposeController`.
    PermissionPurposeDialogHost(purposeController)
}

/**
 * Draws a 60dp translucent white circle with a 24dp white icon and a label below it. The whole
 * column is clickable with no ripple, and the label doubles as the icon's content description.
 */
@Composable
private fun ActionCircleButton(
    iconRes: Int,
    text: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.clickable(interactionSource, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .background(Color.White.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = text,
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp
        )
    }
}

/**
 * Lays out the avatar overlapping the top of a white rounded card, which holds the name, the id
 * row with a copy icon, the QR code or a spinner, and the logo.
 */
@Composable
private fun UserCardContent(
    userInfo: UserInfo,
    qrCodeBitmap: Bitmap?,
    onCopyClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 80dp avatar is pushed down 40dp, half its height, and raised with `zIndex` so it
        // draws over the card below. The card's 50dp top padding on the username leaves room for
        // the overlapping lower half.
        Box(
            modifier = Modifier
                .offset(y = 40.dp)
                .zIndex(1f)
                .shadow(
                    elevation = 8.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.2f),
                    spotColor = Color.Black.copy(alpha = 0.2f)
                )
                .size(80.dp)
                .border(
                    width = 3.dp,
                    color = Color.White,
                    shape = CircleShape
                )
                .clip(CircleShape)
                .background(Color.Gray)
        ) {
            // Loads the URL produced by `asAvatarUrl`, cropped to fill the circle. The grey box
            // background shows until the image arrives or if loading fails.
            AsyncImage(
                model = userInfo.avatar.asAvatarUrl(),
                contentDescription = userInfo.username,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = Color.Black.copy(alpha = 0.1f),
                        spotColor = Color.Black.copy(alpha = 0.1f)
                    )
                    .background(Color.White, RoundedCornerShape(16.dp)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = userInfo.username,
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 50.dp)
                )

                Spacer(modifier = Modifier.height(16.dp))

                val interactionSource = remember { MutableInteractionSource() }
                // The whole row is the tap target for copying the id, with no ripple.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onCopyClick
                    )
                ) {
                    Text(
                        text = "特友号：${userInfo.tyid ?: userInfo.uid}",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.ic_copy),
                        contentDescription = "复制特友号",
                        modifier = Modifier.size(10.dp),
                        tint = Color.Gray
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The placeholder Box has the same 200dp size as the QR image, so the layout does
                // not shift when the QR bitmap arrives.
                qrCodeBitmap?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "二维码",
                        modifier = Modifier.size(200.dp)
                    )
                } ?: Box(
                    modifier = Modifier.size(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    TyLoadingIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color.Gray,
                        strokeWidth = 2.dp
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Image(
                    painter = painterResource(id = R.drawable.ic_teyoulogo),
                    contentDescription = "logo",
                    modifier = Modifier.height(8.dp),
                    contentScale = ContentScale.FillHeight,
                    colorFilter = ColorFilter.tint(Color(0xFF333333))
                )

                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Loads the avatar through Coil's shared image loader on the IO dispatcher. Results that are not a
 * `SuccessResult` carrying a `BitmapDrawable`, and any thrown exception, all become null.
 */
private suspend fun loadAvatarBitmap(context: Context, avatarUrl: String?): Bitmap? {
    val optimized = avatarUrl.asAvatarUrl()
    // A blank converted URL skips the network request entirely.
    if (optimized.isBlank()) return null
    return withContext(Dispatchers.IO) {
        runCatching {
            // `allowHardware(false)` asks for a software bitmap. Hardware bitmaps cannot be read
            // by `createScaledBitmap` or drawn into the software `Canvas` used for the card.
            val request = ImageRequest.Builder(context)
                .data(optimized)
                .allowHardware(false)
                .build()
            val loader = Coil.imageLoader(context)
            val result = loader.execute(request)
            val drawable = (result as? SuccessResult)?.drawable
            (drawable as? BitmapDrawable)?.bitmap
        }.getOrNull()
    }
}

/**
 * Converts dp to pixels using the display density. For example, 40dp at density 2.75 gives 110px.
 */
private fun dpToPx(density: Float, value: Float): Float = value * density

/**
 * Redraws the on-screen card layout onto a `w`×`h` ARGB bitmap using the same dp sizes, on the
 * Default dispatcher. Drawing order matters: background, card shadow, card, avatar shadow, border
 * ring, avatar, texts, QR code, logo, footer. The caller owns the returned bitmap.
 * `gradientColors` must hold at least one colour.
 */
private suspend fun generateUserCardBitmap(
    context: Context,
    width: Int,
    height: Int,
    userInfo: UserInfo,
    avatarBitmap: Bitmap?,
    qrBitmap: Bitmap?,
    gradientColors: List<Color>
): Bitmap = withContext(Dispatchers.Default) {
    // `Bitmap.createBitmap` throws for zero sizes, so an unmeasured view (width or height 0) still
    // yields a 1×1 bitmap.
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val density = context.resources.displayMetrics.density
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    
    val backgroundPaint = Paint().apply {
        // A vertical gradient over the full height. A one-colour list uses that colour for both
        // ends.
        shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            gradientColors[0].toArgb(),
            gradientColors.getOrNull(1)?.toArgb() ?: gradientColors[0].toArgb(),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), backgroundPaint)
    
    val cardPadding = dpToPx(density, 40f)
    val cardWidth = w - cardPadding * 2
    val cardCornerRadius = dpToPx(density, 16f)
    val avatarSize = dpToPx(density, 80f)
    val avatarBorderWidth = dpToPx(density, 3f)
    val avatarOffset = dpToPx(density, 40f)
    val usernameTopOffset = dpToPx(density, 70f)
    val usernameHeight = dpToPx(density, 20f)
    val tyidHeight = dpToPx(density, 14f)
    val qrCodeSize = dpToPx(density, 200f)
    val logoHeight = dpToPx(density, 8f)
    val spacing = dpToPx(density, 16f)
    
    // Stacks the card's content heights. At density 2 this is 20+16+14+16+200+16+8+20 = 310dp, or
    // 620px, so the card is 70+310 = 380dp, or 760px, tall.
    val cardContentHeight = usernameHeight + spacing + tyidHeight + spacing + qrCodeSize + spacing + logoHeight + dpToPx(density, 20f)
    val cardHeight = usernameTopOffset + cardContentHeight
    // Centres the card plus the avatar's 40dp overhang vertically. For example, with h = 2000px at
    // density 2: (2000 − 760 − 80) / 2 + 80 = 660px, so the group spans 580px to 1420px.
    val cardTop = (h - cardHeight - avatarOffset) / 2f + avatarOffset
    
    // A faint black (alpha 25 of 255) rect, blurred by 20dp and shifted 10dp down. The white card
    // drawn next covers it, leaving only the soft edge visible below.
    val shadowPaint = Paint().apply {
        color = android.graphics.Color.argb(25, 0, 0, 0)
        maskFilter = BlurMaskFilter(dpToPx(density, 20f), BlurMaskFilter.Blur.NORMAL)
    }
    canvas.drawRoundRect(
        cardPadding,
        cardTop + dpToPx(density, 10f),
        cardPadding + cardWidth,
        cardTop + cardHeight + dpToPx(density, 10f),
        cardCornerRadius,
        cardCornerRadius,
        shadowPaint
    )
    
    val cardPaint = Paint().apply {
        color = android.graphics.Color.WHITE
        isAntiAlias = true
    }
    canvas.drawRoundRect(
        cardPadding,
        cardTop,
        cardPadding + cardWidth,
        cardTop + cardHeight,
        cardCornerRadius,
        cardCornerRadius,
        cardPaint
    )
    
    val avatarCenterX = w / 2f
    // This works out to `cardTop`, because the offset and half the avatar size are both 40dp. The
    // avatar circle is therefore centred on the card's top edge, matching the on-screen overlap.
    val avatarCenterY = cardTop - avatarOffset + avatarSize / 2
    
    val avatarShadowPaint = Paint().apply {
        color = android.graphics.Color.argb(50, 0, 0, 0)
        maskFilter = BlurMaskFilter(dpToPx(density, 8f), BlurMaskFilter.Blur.NORMAL)
    }
    canvas.drawCircle(
        avatarCenterX,
        avatarCenterY + dpToPx(density, 4f),
        avatarSize / 2,
        avatarShadowPaint
    )
    
    val avatarBorderPaint = Paint().apply {
        color = android.graphics.Color.WHITE
        isAntiAlias = true
    }
    // A white circle 3dp wider than the avatar, drawn first so the avatar leaves a white ring
    // around it.
    canvas.drawCircle(
        avatarCenterX,
        avatarCenterY,
        avatarSize / 2 + avatarBorderWidth,
        avatarBorderPaint
    )
    
    if (avatarBitmap != null) {
        val avatarRect = RectF(
            avatarCenterX - avatarSize / 2,
            avatarCenterY - avatarSize / 2,
            avatarCenterX + avatarSize / 2,
            avatarCenterY + avatarSize / 2
        )
        // Scales to a square at `avatarSize` pixels. A non-square source is stretched to fit
        // rather than cropped.
        val scaledAvatar = Bitmap.createScaledBitmap(
            avatarBitmap,
            avatarSize.toInt(),
            avatarSize.toInt(),
            true
        )
        val roundedAvatar = Bitmap.createBitmap(
            avatarSize.toInt(),
            avatarSize.toInt(),
            Bitmap.Config.ARGB_8888
        )
        val roundedCanvas = Canvas(roundedAvatar)
        val circlePaint = Paint().apply {
            isAntiAlias = true
        }
        // First fills an opaque circle. `SRC_IN` then keeps avatar pixels only where that circle
        // has alpha, which produces the round crop.
        roundedCanvas.drawCircle(
            avatarSize / 2,
            avatarSize / 2,
            avatarSize / 2,
            circlePaint
        )
        circlePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        roundedCanvas.drawBitmap(scaledAvatar, 0f, 0f, circlePaint)
        canvas.drawBitmap(roundedAvatar, avatarRect.left, avatarRect.top, null)
        // Only the two intermediate bitmaps are recycled. `avatarBitmap` came from the image
        // loader and is left untouched.
        scaledAvatar.recycle()
        roundedAvatar.recycle()
    } else {
        val defaultAvatarPaint = Paint().apply {
            color = android.graphics.Color.GRAY
            isAntiAlias = true
        }
        canvas.drawCircle(
            avatarCenterX,
            avatarCenterY,
            avatarSize / 2,
            defaultAvatarPaint
        )
    }
    
    // `drawText` uses y as the baseline. The username baseline sits 70dp below the card top, and
    // the text size equals 20dp in pixels.
    val usernameY = cardTop + usernameTopOffset
    val usernamePaint = Paint().apply {
        color = android.graphics.Color.BLACK
        textSize = usernameHeight
        typeface = Typeface.DEFAULT_BOLD
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText(userInfo.username, avatarCenterX, usernameY, usernamePaint)
    
    // The id baseline sits one 16dp spacing plus the 14dp text size below the username baseline.
    // It shows the same `tyid`-or-uid text as the screen.
    val tyidY = usernameY + spacing + tyidHeight
    val tyidPaint = Paint().apply {
        color = android.graphics.Color.GRAY
        textSize = tyidHeight
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText("特友号：${userInfo.tyid ?: userInfo.uid}", avatarCenterX, tyidY, tyidPaint)
    
    // The QR code's top edge is 16dp below the id baseline, and the code is centred horizontally
    // in the full width.
    val qrCodeY = tyidY + spacing
    if (qrBitmap != null) {
        // Filtering is off, so the QR modules stay hard-edged and do not blur when the 400px
        // source is scaled to 200dp.
        val scaledQr = Bitmap.createScaledBitmap(
            qrBitmap,
            qrCodeSize.toInt(),
            qrCodeSize.toInt(),
            false
        )
        canvas.drawBitmap(
            scaledQr,
            (w - qrCodeSize) / 2,
            qrCodeY,
            null
        )
        scaledQr.recycle()
    }
    
    // The logo keeps its intrinsic aspect ratio at 8dp height. For example, an intrinsic 100×20
    // gives ratio 5, so at density 2 it is 16px tall and 80px wide, and it is centred using
    // integer math. Any exception here is only logged, and the image is returned without a logo.
    val logoY = qrCodeY + qrCodeSize + spacing
    try {
        val logoDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_teyoulogo
        )
        if (logoDrawable != null) {
            val logoAspectRatio = logoDrawable.intrinsicWidth.toFloat() / logoDrawable.intrinsicHeight
            val logoHeightPx = logoHeight.toInt()
            val logoWidth = (logoHeightPx * logoAspectRatio).toInt()
            val logoX = (w - logoWidth) / 2
            logoDrawable.setTint(android.graphics.Color.parseColor("#333333"))
            val logoTop = logoY.toInt()
            logoDrawable.setBounds(
                logoX,
                logoTop,
                logoX + logoWidth,
                logoTop + logoHeightPx
            )
            logoDrawable.draw(canvas)
        }
    } catch (e: Exception) {
        Log.e(TAG, "绘制 logo 失败: ${e.message}")
    }
    
    // The footer baseline sits 50dp above the bottom. Alpha 178 of 255 is about 0.7, matching the
    // on-screen footer text.
    val footerY = h - dpToPx(density, 50f)
    val footerPaint = Paint().apply {
        color = android.graphics.Color.argb(178, 255, 255, 255)
        textSize = dpToPx(density, 12f)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText("在特友App内扫一扫，访问我的主页", w / 2f, footerY, footerPaint)
    
    bitmap
}

/**
 * Snapshots the live view hierarchy into a software bitmap. Returns null if the view has no size
 * yet or if drawing throws.
 */
private fun captureViewBitmap(view: View): Bitmap? {
    val width = view.width
    val height = view.height
    if (width <= 0 || height <= 0) return null

    return runCatching {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        bitmap
    }.getOrNull()
}

/**
 * Encodes `text` into a `size`×`size` bit matrix and copies it pixel by pixel: black for set
 * modules, white otherwise. Any encoding or allocation exception returns null. Callers show a
 * spinner or generate again when that happens.
 */
private fun generateQrCode(text: String, size: Int): Bitmap? {
    return try {
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size)

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(size * size)

        for (x in 0 until size) {
            for (y in 0 until size) {
                // `setPixels` expects row-major order, so (x, y) maps to index `y * size + x`. For
                // example, with size 400, pixel (3, 2) lands at index 803 of 160,000.
                pixels[y * size + x] = if (bitMatrix[x, y]) {
                    android.graphics.Color.BLACK
                } else {
                    android.graphics.Color.WHITE
                }
            }
        }

        bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
        bitmap
    } catch (e: Exception) {
        null
    }
}
