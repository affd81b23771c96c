/*
 * Reads a code from a camera preview or a picked photo and acts on it, with two modes. In merchant
 * mode the decoded text is sent to the server as a customer's group-buy use code, and the outcome
 * opens a result sheet. Outside that mode the images go to analyzeCapturedBitmap and
 * pickImageForScan, and handleQrContent turns a code's text into a user, a group preview, a group
 * chat or a web link. QRScanScreen owns all state as remembered values and hands them to the
 * helpers, which write results back into them. scanningEnabled gates both launchers, and
 * detectQrFromBitmap and loadBitmap do the decoding and file reading off the main thread.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.GroupBuyOrderDetail
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 扫一扫：拍照或从相册选图识别二维码，打开二维码指向的用户或群；没有二维码的图片交给 AI 识图。
 * In [merchantVerifyMode] (商家扫码核销) the code read is a customer's group-buy use code, verified through the
 * server; the result shows in a sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRScanScreen(
    onBack: () -> Unit,
    onOpenUser: (Long) -> Unit,
    onOpenChat: (UnifiedMessageItem) -> Unit = {},
    merchantVerifyMode: Boolean = false,
) {
    // Every piece of screen state is remembered here and passed to the helpers below, which set it
    // from coroutines started in scope; those coroutines are cancelled when this screen leaves
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val groupPreview = remember { mutableStateOf<GroupPreviewInfo?>(null) }
    val showGroupPreview = remember { mutableStateOf(false) }
    // capturedBitmap and showFullScreenAnalysis together switch the whole screen to
    // ScanAnalysisFullScreenScreen, and the check below needs both the flag and a non-null bitmap.
    val capturedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showFullScreenAnalysis = remember { mutableStateOf(false) }
    val analysisSource = remember { mutableStateOf<String?>(null) }
    // Both launcher callbacks read this before doing any work, and while it is false a returned
    // photo or picked image is dropped. handleMerchantVerify clears it, and it is also handed to
    // the other helpers. This screen sets it back to true only when the analysis view or the
    // verify result sheet closes.
    val scanningEnabled = remember { mutableStateOf(true) }
    val isJoining = remember { mutableStateOf(false) }
    // The initial value is never shown, because the result sheet opens only after onResult has
    // replaced it.
    val verifyResult = remember { mutableStateOf(MerchantVerifyResult(false, "", null)) }
    val showResultSheet = remember { mutableStateOf(false) }
    // True only while the verify request is in flight. It shows the 核销中... line but leaves the
    // buttons enabled, since scanningEnabled already makes the callbacks ignore new images.
    val isVerifying = remember { mutableStateOf(false) }

    // TakePicturePreview returns a small preview bitmap, not a full photo, and null when the user
    // cancels. Merchant mode is checked first, so a use code never reaches the ordinary analysis.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null && scanningEnabled.value && merchantVerifyMode) {
            scope.launch {
                val content = detectQrFromBitmap(bitmap)
                // A null or blank decode counts as no code. Scanning stays enabled, so the
                // merchant can shoot again.
                if (content.isNullOrBlank()) NotificationManager.showError("未识别到核销码", "请重新扫描")
                else handleMerchantVerify(content, { verifyResult.value = it; showResultSheet.value = true }, { isVerifying.value = it }, { scanningEnabled.value = it })
            }
        } else if (bitmap != null && scanningEnabled.value) {
            scope.launch {
                analyzeCapturedBitmap(bitmap, context, scope, onOpenUser, onOpenChat, onBack, groupPreview, showGroupPreview, capturedBitmap, showFullScreenAnalysis, analysisSource, scanningEnabled)
            }
        }
    }
    // The system photo picker returns a content Uri, or null when nothing is chosen.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && scanningEnabled.value && merchantVerifyMode) {
            scope.launch { merchantVerifyPickImage(context, uri, verifyResult, showResultSheet, isVerifying, scanningEnabled) }
        } else if (uri != null && scanningEnabled.value) {
            scope.launch {
                pickImageForScan(context, uri, scope, onOpenUser, onOpenChat, onBack, groupPreview, showGroupPreview, capturedBitmap, showFullScreenAnalysis, analysisSource, scanningEnabled)
            }
        }
    }
    // Registered before the early return below, so it is in place whichever layout this call
    // shows.
    BackHandler(onBack = onBack)

    // Read once into a local so it can be smart-cast to non-null for the call below.
    val bitmap = capturedBitmap.value
    // The analysis view replaces the whole screen, bottom sheets included. Closing it drops the
    // bitmap and turns scanning back on.
    if (showFullScreenAnalysis.value && bitmap != null) {
        ScanAnalysisFullScreenScreen(
            capturedBitmap = bitmap,
            onClose = {
                showFullScreenAnalysis.value = false
                capturedBitmap.value = null
                scanningEnabled.value = true
            },
            onOpenUser = onOpenUser,
            source = analysisSource.value
        )
        return
    }

    Scaffold(
        containerColor = ThemeColor.bg,
        topBar = {
            TopAppBar(
                title = { Text(if (merchantVerifyMode) "扫码核销" else "扫一扫", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.CropFree, contentDescription = null, tint = ThemeColor.accent, modifier = Modifier.size(120.dp))
            Spacer(Modifier.height(16.dp))
            Text(if (merchantVerifyMode) "扫描顾客的团购核销码" else "扫描用户名片或群二维码", color = ThemeColor.fontSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(32.dp))
            if (isVerifying.value) Text("核销中...", color = ThemeColor.fontSecondary, fontSize = 13.sp)
            // TakePicturePreview takes no input, so null is passed.
            Button(onClick = { cameraLauncher.launch(null) }, modifier = Modifier.fillMaxWidth()) { Text("拍照识别") }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { albumLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("从相册选择") }
        }
    }

    // Dismissing the sheet and pressing 继续核销 both re-enable scanning. After a verify attempt
    // nothing else does, so this sheet is the way back to scanning.
    if (showResultSheet.value) {
        val result = verifyResult.value
        ModalBottomSheet(onDismissRequest = { showResultSheet.value = false; scanningEnabled.value = true }, containerColor = ThemeColor.surface) {
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (result.success) "核销成功" else "核销失败", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (result.message.isNotBlank()) Text(result.message, color = ThemeColor.fontSecondary, fontSize = 14.sp)
                // The order is shown whenever the server's data held an order object, which can be
                // the case on failure too.
                result.order?.let { order ->
                    Text(order.gname.orEmpty(), color = ThemeColor.font, fontSize = 15.sp)
                    Text("订单号 ${order.gokey}  ×${order.quantity}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                }
                Button(onClick = { showResultSheet.value = false; scanningEnabled.value = true }, modifier = Modifier.fillMaxWidth()) { Text("继续核销") }
            }
        }
    }

    val preview = groupPreview.value
    // Shown once onGroupPreview has stored the info. Unlike the result sheet, closing this one
    // does not touch scanningEnabled.
    if (showGroupPreview.value && preview != null) {
        ModalBottomSheet(onDismissRequest = { showGroupPreview.value = false }, containerColor = ThemeColor.surface) {
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(preview.title, color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("${preview.memberCount}人", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                if (!preview.description.isNullOrBlank()) Text(preview.description, color = ThemeColor.font, fontSize = 14.sp)
                // isJoining disables the button for the whole join call, so a second tap cannot
                // start a second join. The sheet closes after joinGroupFromQrCode returns.
                Button(
                    enabled = !isJoining.value,
                    onClick = {
                        isJoining.value = true
                        scope.launch {
                            joinGroupFromQrCode(onOpenChat, onBack, groupPreview)
                            isJoining.value = false
                            showGroupPreview.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (preview.requiresApproval) "申请加入" else "加入群聊") }
            }
        }
    }
}

/** The text of the first QR code found in [bitmap], or null when it holds none. */
internal suspend fun detectQrFromBitmap(bitmap: Bitmap): String? = withContext(Dispatchers.Default) {
    // Runs on Dispatchers.Default because copying and binarizing every pixel is CPU work. The
    // array holds one ARGB int per pixel, so a 1080×1920 image takes 2,073,600 ints, about 8 MB.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // RGBLuminanceSource turns the ARGB pixels into grey levels, and HybridBinarizer turns those
    // into the black and white image the reader decodes.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    try {
        // With no format hint, MultiFormatReader tries every format it knows, so text from other
        // barcode kinds comes back too. TRY_HARDER spends more time searching the image.
        MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: NotFoundException) {
        null
    }
}

/**
 * Verifies a customer's group-buy use code for the signed-in merchant. A code that is being verified, was sent a
 * moment ago or was just verified is not sent again ([MerchantVerifyRequestGuard]); scanning pauses until the
 * result is closed.
 */
internal suspend fun handleMerchantVerify(
    code: String,
    onResult: (MerchantVerifyResult) -> Unit,
    setVerifying: (Boolean) -> Unit,
    setScanning: (Boolean) -> Unit,
) {
    // Trimmed first, so the same code with stray spaces or a newline is one code for the guard and
    // for the server.
    val text = code.trim()
    // When the guard refuses, nothing is sent and no sheet opens. A recently verified code gets a
    // warning, while any other refused code is dropped silently.
    if (!MerchantVerifyRequestGuard.tryStart(text)) {
        if (MerchantVerifyRequestGuard.wasRecentlySuccessful(text)) NotificationManager.showWarning("该核销码已核销")
        return
    }
    // Scanning is turned off before the request and is not turned on again here; the result sheet
    // does that when it closes.
    setScanning(false)
    setVerifying(true)
    val result = try {
        val response = DalrorelApplication.apiService.verifyGroupBuyUseCode(text)
        // Success means the top-level status equals 200, and a missing or different status is a
        // failure. For example, status 200 with data.order gives (true, "", order), and status 400
        // with message M gives (false, M, the order or null).
        val ok = response.get("status")?.asInt == 200
        val data = response.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        // The order is parsed whatever the status, but only when both data and data.order are JSON
        // objects; anything else leaves it null.
        val order = data?.get("order")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, GroupBuyOrderDetail::class.java) }
        // Every path after tryStart ends in markSuccess or finish, the exception path included.
        if (ok) MerchantVerifyRequestGuard.markSuccess(text) else MerchantVerifyRequestGuard.finish()
        MerchantVerifyResult(ok, if (ok) "" else response.get("message")?.asString.orEmpty(), order)
    } catch (e: Exception) {
        MerchantVerifyRequestGuard.finish()
        // A thrown error becomes a failed result carrying its message, or 请稍后重试 when it has none,
        // so the sheet still opens.
        MerchantVerifyResult(false, e.message ?: "请稍后重试", null)
    }
    // The busy line is cleared before onResult opens the sheet.
    setVerifying(false)
    onResult(result)
}

/** The image at [uri], or null when it cannot be read. */
internal suspend fun loadBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    // Returns null when the resolver gives no stream, when BitmapFactory cannot decode it, or when
    // opening throws. The image is decoded at full size on Dispatchers.IO.
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
}

/**
 * Opens what a scanned code names: a user card (`dalrorel://user/<uid>`) opens the user; a group code
 * (`dalrorel://group?team_id=<id>`) shows the group's preview for joining; a chat link
 * (`dalrorel://chat?team_id=<id>`) opens that group chat and closes the scanner; a web link opens in the app.
 */
internal suspend fun handleQrContent(
    content: String,
    context: Context,
    scope: CoroutineScope,
    onOpenUser: (Long) -> Unit,
    onOpenChat: (UnifiedMessageItem) -> Unit,
    onBack: () -> Unit,
    onGroupPreview: (GroupPreviewInfo) -> Unit,
) {
    // A null parse makes scheme null, so the text falls through to the warning branch.
    val text = content.trim()
    val uri = runCatching { Uri.parse(text) }.getOrNull()
    val scheme = uri?.scheme?.lowercase()
    val teamId = uri?.let { (it.getQueryParameter("team_id") ?: it.getQueryParameter("teamId") ?: it.pathSegments.firstOrNull())?.toLongOrNull() }
    when {
        scheme == "dalrorel" && uri.host == "user" -> {
            val uid = (uri.pathSegments.firstOrNull() ?: uri.getQueryParameter("uid"))?.toLongOrNull()
            if (uid != null) onOpenUser(uid) else NotificationManager.showError("无效的名片二维码")
        }
        // A group or chat code without a numeric team id skips this branch and ends in the
        // warning. The fetch runs in its own coroutine, so this function returns before the
        // preview arrives.
        scheme == "dalrorel" && (uri.host == "group" || uri.host == "chat") && teamId != null -> scope.launch {
            try {
                val response = DalrorelApplication.apiService.getGroupChatPreview(teamId)
                val info = response.data
                when {
                    // An unsuccessful response, or one without data, shows the server's message. A
                    // chat code opens the chat and then closes the scanner, while a group code
                    // only hands the info to onGroupPreview.
                    !response.isSuccess || info == null -> NotificationManager.showError("群聊不可用", response.message)
                    uri.host == "chat" -> {
                        onOpenChat(buildGroupChatItem(info))
                        onBack()
                    }
                    else -> onGroupPreview(info)
                }
            } catch (e: Exception) {
                NotificationManager.showError("群聊不可用", e.message ?: "请稍后重试")
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
        // If the start fails, the error shows the link text.
        scheme == "http" || scheme == "https" -> runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { NotificationManager.showError("无法打开链接", text) }
        else -> NotificationManager.showWarning("无法识别的二维码", text)
    }
}
