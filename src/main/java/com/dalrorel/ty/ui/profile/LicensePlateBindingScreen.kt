/*
 * Implements the plate-binding screen. The user chooses the camera or the gallery, and a camera
 * preview bitmap is first saved as a cached JPEG so that both sources give a Uri.
 * recognizeLicensePlate uploads the image, asks the backend to OCR the front of the vehicle
 * license, and reports back through callbacks that it calls on the Main dispatcher. A non-empty
 * plate then starts bindLicensePlateAndClose, which reloads the user info, checks its carnumber
 * against the plate, shows a notification and finally calls onBack. Screen state lives in
 * remembered Compose variables that only these callbacks and the dialogs change.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.data.api.VehicleLicenseRequest
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * 车牌绑定页面
 * 拍照识别行驶证车牌号，自动绑定
 */
@Composable
fun LicensePlateBindingScreen(onBack: () -> Unit) {
    // The context is passed to the cache-file writer, FileProvider and the upload call, so all of
    // them resolve against the same app package.
    val context = LocalContext.current
    // Coroutines started from this scope are tied to the composition and are cancelled when the
    // screen leaves it, including a pending upload or delay.
    val scope = rememberCoroutineScope()
    // Read from UserSession each time this function runs, and used only to build the current-plate
    // card.
    val userInfo = UserSession.userInfo

    // These two flags show the two status cards. The success callbacks clear isRecognizing before
    // they set isBinding, so the recognizing card does not stay up during binding.
    var isRecognizing by remember { mutableStateOf(false) }
    var isBinding by remember { mutableStateOf(false) }

    // 拍照结果
    var selectedImageUri by remember { mutableStateOf<Uri?>(null) }
    var recognizedPlate by remember { mutableStateOf<String?>(null) }
    var showResultDialog by remember { mutableStateOf(false) }
    // Set only by the recognition error callback and shown as the body of the result dialog.
    var resultMessage by remember { mutableStateOf("") }
    // Opened by the capture card and by the result dialog's confirm button, so a failed
    // recognition can go straight back to choosing a source.
    var showOptionsDialog by remember { mutableStateOf(false) }

    // 相册选择
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let {
        // GetContent returns null when the user cancels the picker, and the let block then skips
        // recognition entirely.
        selectedImageUri = it
        // Recognition runs in its own coroutine. Its three callbacks map onto the state: start
        // sets isRecognizing, success moves to binding, and failure opens the result dialog with
        // the message.
        scope.launch { recognizeLicensePlate(context, it, { isRecognizing = true },
            { plate ->
                isRecognizing = false; recognizedPlate = plate; isBinding = true
                // Binding is launched as a separate coroutine so its delays do not hold up the
                // Main-dispatcher block in which recognizeLicensePlate calls onSuccess. onComplete
                // is onBack, so a finished bind leaves the screen.
                scope.launch { bindLicensePlateAndClose(plate, { isBinding = true }, onBack, { }) }
            },
            { msg -> isRecognizing = false; resultMessage = msg; showResultDialog = true }
        )}
    }}

    // 相机拍照
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap -> bitmap?.let { scope.launch {
        // If the bitmap cannot be saved, the helper returns null and this coroutine ends without
        // changing any state or showing a dialog.
        val uri = saveBitmapToCache(context, it) ?: return@launch
        selectedImageUri = uri
        // From here on, the camera path is the same as the gallery path, only with the cached
        // file's content Uri.
        recognizeLicensePlate(context, uri, { isRecognizing = true },
            { plate ->
                isRecognizing = false; recognizedPlate = plate; isBinding = true
                scope.launch { bindLicensePlateAndClose(plate, { isBinding = true }, onBack, { }) }
            },
            { msg -> isRecognizing = false; resultMessage = msg; showResultDialog = true }
        )
    }}}

    // The cards are stacked top to bottom: the bound plate if any, the status cards while work is
    // running, the capture card, then the instructions.
    SettingsScaffold(title = "车牌绑定", onBack = onBack) {
        // 当前车牌
        val currentPlate = userInfo?.carnumber?.takeIf { it.isNotEmpty() }
        // A null or empty carnumber both count as "no plate", so the card is hidden in either
        // case.
        if (currentPlate != null) {
            CurrentPlateCard(currentPlate)
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 识别中
        if (isRecognizing) {
            // Shown only while isRecognizing is true, which covers the upload, the one-second wait
            // and the OCR call.
            StatusCard(title = "正在识别车牌号...", subtitle = "请稍候，AI正在分析图片")
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 绑定中
        if (isBinding) {
            // isBinding is never cleared on this screen, so this card stays visible until
            // onComplete leaves it.
            StatusCard(title = "正在绑定车牌号...", subtitle = "即将完成")
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 拍照按钮
        CaptureOptionsCard(onClick = { showOptionsDialog = true })

        Spacer(modifier = Modifier.height(16.dp))

        // 使用说明
        InstructionsCard()
    }

    // 拍照选项对话框
    if (showOptionsDialog) {
        // Both source buttons close the dialog before they launch, so it is not left open under
        // the system camera or picker.
        AlertDialog(
            onDismissRequest = { showOptionsDialog = false },
            confirmButton = { },
            dismissButton = {
                TextButton(onClick = { showOptionsDialog = false }) { }
            },
            title = { },
            text = {
                Column {
                    // TakePicturePreview takes no input, so launch is called with null.
                    TextButton(
                        onClick = {
                            showOptionsDialog = false
                            cameraLauncher.launch(null)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { /* 拍照 */ }
                    TextButton(
                        onClick = {
                            showOptionsDialog = false
                            imagePickerLauncher.launch("image/*")
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { /* 从相册选择 */ }
                }
            },
            containerColor = ThemeColor.bgf
        )
    }

    // 结果对话框
    if (showResultDialog) {
        // Confirm closes this dialog and reopens the options dialog to retry. Dismiss only closes
        // it.
        AlertDialog(
            onDismissRequest = { showResultDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showResultDialog = false; showOptionsDialog = true
                }) { }
            },
            dismissButton = { TextButton(onClick = { showResultDialog = false }) { } },
            title = { },
            text = { Text(resultMessage, color = ThemeColor.fontSecondary) },
            containerColor = ThemeColor.bgf
        )
    }
}

/**
 * Shows the currently bound plate in large accent-coloured text inside a bordered, rounded surface
 * card.
 */
@Composable
private fun CurrentPlateCard(plate: String) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(plate, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            color = ThemeColor.accent,
            modifier = Modifier.background(ThemeColor.bgf, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp))
    }
}

/**
 * Builds the loading card shared by the recognizing and binding states: a spinner, a title and a
 * subtitle centred in a column.
 */
@Composable
private fun StatusCard(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TyLoadingIndicator(Modifier.size(48.dp), ThemeColor.accent)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = ThemeColor.font)
        Text(subtitle, fontSize = 14.sp, color = ThemeColor.fontSecondary)
    }
}

/**
 * Builds the card that offers capture. Its button only forwards onClick, which opens the
 * source-choice dialog.
 */
@Composable
private fun CaptureOptionsCard(onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CameraAlt, null, modifier = Modifier.size(36.dp), tint = ThemeColor.accent)
            Column {
                Text("拍摄行驶证识别车牌", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = ThemeColor.font)
                Text("确保车牌号清晰可见", fontSize = 13.sp, color = ThemeColor.fontSecondary)
            }
        }
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent)
        ) { }
    }
}

/**
 * Lists fixed capture tips, one per TipRow, under an info heading.
 */
@Composable
private fun InstructionsCard() {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Info, null, modifier = Modifier.size(20.dp), tint = ThemeColor.accent)
            Text("使用说明", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ThemeColor.font)
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            TipRow(Icons.Default.CheckCircle, "请确保行驶证平整，避免反光")
            TipRow(Icons.Default.CropFree, "车牌号区域要完整显示")
            TipRow(Icons.Default.WbSunny, "光线充足时拍摄效果更佳")
            TipRow(Icons.Default.VerifiedUser, "每个车牌只能绑定一个账号")
        }
    }
}

/**
 * Aligns the icon to the top of the row so it stays on the first line when the tip text wraps.
 */
@Composable
private fun TipRow(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = ThemeColor.accent)
        // weight(1f) gives the text all the width left after the icon, so long tips wrap instead
        // of pushing the row wider.
        Text(text, fontSize = 14.sp, color = ThemeColor.fontSecondary, modifier = Modifier.weight(1f))
    }
}

// ==================== 工具函数 ====================

private suspend fun saveBitmapToCache(context: Context, bitmap: Bitmap): Uri? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, and any failure here (file, compression or FileProvider) is
    // logged and turned into a null return.
    try {
        // The millisecond timestamp gives each capture its own file name in the app cache
        // directory.
        val outputFile = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        // The bitmap is written as JPEG at quality 85, and use closes the stream even if compress
        // throws.
        FileOutputStream(outputFile).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out) }
        // FileProvider needs a provider declared with exactly this "<package>.fileprovider"
        // authority. Otherwise getUriForFile throws, and the catch returns null.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outputFile)
    } catch (e: Exception) { android.util.Log.e("LicensePlate", "保存图片失败: ${e.message}"); null }
}

/**
 * Uploads the image and runs the OCR request, then reports exactly one outcome through the
 * callbacks. onRecognizing runs on the caller's dispatcher before the switch to IO, and onSuccess
 * and onError are called from the Main dispatcher.
 */
private suspend fun recognizeLicensePlate(
    context: Context, imageUri: Uri,
    onRecognizing: () -> Unit,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    onRecognizing()
    withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("LicensePlate", "========== 开始识别车牌号 ==========")
            android.util.Log.d("LicensePlate", "图片URI: $imageUri")
            android.util.Log.d("LicensePlate", "步骤1: 开始上传图片到七牛云...")

            // The upload returns a file key under the "vehicle-license" prefix. The key is later
            // sent with the request and also turned into the full URL.
            val imageKey = QiniuUploadManager.uploadUri(context, imageUri, "vehicle-license")
            android.util.Log.d("LicensePlate", "步骤1完成: 七牛云上传成功，fileKey: $imageKey")

            // 等待七牛云CDN同步
            android.util.Log.d("LicensePlate", "等待CDN同步...")
            // Waits one second after the upload before the URL is built and sent to the backend.
            delay(1000)

            val imageUrl = QiniuUploadManager.getFullFileURL(imageKey)
            android.util.Log.d("LicensePlate", "步骤2: 完整URL: $imageUrl")

            android.util.Log.d("LicensePlate", "步骤3: 调用后端OCR API...")
            // The request always asks for the "front" side of the license, sending both the full
            // URL and the raw key.
            val request = VehicleLicenseRequest(imageUrl, imageKey, "front")
            android.util.Log.d("LicensePlate", "请求参数: imageUrl=$imageUrl, imageKey=$imageKey, side=front")
            val response = DalrorelApplication.apiService.recognizeVehicleLicense(request)

            android.util.Log.d("LicensePlate", "========== OCR响应详情 ==========")
            android.util.Log.d("LicensePlate", "code: ${response.code}")
            android.util.Log.d("LicensePlate", "message: ${response.message}")
            android.util.Log.d("LicensePlate", "isSuccess: ${response.isSuccess}")
            android.util.Log.d("LicensePlate", "data: ${response.data}")
            // This block only logs the parsed fields, including the nested data object, and has no
            // effect on the result.
            if (response.data != null) {
                val data = response.data!!
                android.util.Log.d("LicensePlate", "data.plateNumber: ${data.plateNumber}")
                android.util.Log.d("LicensePlate", "data.ownerName: ${data.ownerName}")
                android.util.Log.d("LicensePlate", "data.vehicleType: ${data.vehicleType}")
                android.util.Log.d("LicensePlate", "data.useCharacter: ${data.useCharacter}")
                android.util.Log.d("LicensePlate", "data.model: ${data.model}")
                android.util.Log.d("LicensePlate", "data.vin: ${data.vin}")
                android.util.Log.d("LicensePlate", "data.engineNumber: ${data.engineNumber}")
                android.util.Log.d("LicensePlate", "data.registerDate: ${data.registerDate}")
                android.util.Log.d("LicensePlate", "data.issueDate: ${data.issueDate}")
                android.util.Log.d("LicensePlate", "data.data (嵌套): ${data.data}")
                if (data.data != null) {
                    android.util.Log.d("LicensePlate", "data.data.plateNumber: ${data.data!!.plateNumber}")
                }
            }
            android.util.Log.d("LicensePlate", "==================================")

            // Success needs both the isSuccess flag and a non-null data object. Anything else goes
            // to the error branch with the server's message.
            if (response.isSuccess && response.data != null) {
                val data = response.data!!
                // 优先使用 plateNumber，如果为空则尝试 data.plateNumber（嵌套结构）
                val plateNumber = data.plateNumber ?: data.data?.plateNumber
                android.util.Log.d("LicensePlate", "最终解析的车牌号: $plateNumber")
                // isNullOrEmpty covers both a missing plate and an empty one, so onSuccess never
                // gets an empty string.
                if (!plateNumber.isNullOrEmpty()) {
                    android.util.Log.d("LicensePlate", "✓ 识别成功: $plateNumber")
                    withContext(Dispatchers.Main) { onSuccess(plateNumber) }
                } else {
                    android.util.Log.e("LicensePlate", "✗ 未识别到车牌号，response.data中没有plateNumber字段")
                    withContext(Dispatchers.Main) { onError("") }
                }
            } else {
                android.util.Log.e("LicensePlate", "✗ OCR请求失败: code=${response.code}, message=${response.message}")
                // A null server message becomes an empty string before it reaches the dialog.
                withContext(Dispatchers.Main) { onError(response.message ?: "") }
            }
        } catch (e: Exception) {
            android.util.Log.e("LicensePlate", "✗ 识别异常: ${e.message}", e)
            e.printStackTrace()
            withContext(Dispatchers.Main) { onError("") }
        }
    }
}

/**
 * Confirms the binding by reloading the user's info and comparing its carnumber with the
 * recognized plate. It then shows a success or warning notification and calls onComplete in both
 * cases.
 */
private suspend fun bindLicensePlateAndClose(
    plateNumber: String,
    onBinding: () -> Unit,
    onComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // onBinding runs first and is followed by a 500 ms wait before the user info request is sent.
    onBinding()
    delay(500)
    // 刷新用户信息
    try {
        // A failed or throwing refresh only logs, so the comparison below then uses whatever user
        // info UserSession already held.
        val response = DalrorelApplication.apiService.getMyUserInfo()
        if (response.isSuccess && response.data != null) {
            // The session is updated only when the response reports success and carries data.
            UserSession.updateUserInfo(response.data)
        }
    } catch (e: Exception) { android.util.Log.e("LicensePlate", "刷新用户信息失败: ${e.message}") }

    val carnumber = UserSession.userInfo?.carnumber
    // A null carnumber never equals the non-null plate, so a missing plate always leads to the
    // warning branch.
    if (carnumber == plateNumber) {
        android.util.Log.d("LicensePlate", "车牌号验证成功: $carnumber")
        NotificationManager.showSuccess("识别并绑定成功", "车牌号 $plateNumber 已自动识别并成功绑定")
    } else {
        android.util.Log.w("LicensePlate", "车牌号验证失败，当前: ${carnumber ?: "空"}")
        NotificationManager.showWarning("识别成功", "车牌号 $plateNumber 已识别，请手动刷新查看")
    }
    // A second 500 ms wait comes after the notification is shown and before onComplete, which on
    // this screen is onBack.
    delay(500)
    onComplete()
}
