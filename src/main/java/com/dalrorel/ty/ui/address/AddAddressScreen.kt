/*
 * Shows a bottom-sheet form for adding or editing a delivery address. It offers two shortcuts for
 * filling the form: clipboard text recognition and current-location lookup. AddAddressSheet owns
 * every field value and hands values and setters down to FormSection and FormField, so all edits
 * flow back into its state. PasteRecognizeCard reads the clipboard and sends the text through
 * recognizeAddress, which pulls out the phone first, then the name, then the region via
 * Region4LevelManager, and keeps the leftover text as the detail. LocationButton runs the
 * permission flow first and then getCurrentLocation, which reverse-geocodes the device position
 * into a region string. Saving validates the fields in a fixed order and then calls
 * model.saveAddress; every validation or save error appears in one shared AlertDialog.
 */
package com.dalrorel.ty.ui.address

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.dalrorel.ty.data.api.OrderAddress
import com.dalrorel.ty.data.region.Region4LevelManager
import com.dalrorel.ty.ui.components.PermissionPurposeDialogHost
import com.dalrorel.ty.ui.components.PermissionPurposeSpecs
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.rememberPermissionPurposeController
import com.dalrorel.ty.ui.theme.ThemeColor
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * A null address means add mode: the title reads "添加地址", the paste card is shown and aid "0" is
 * sent on save. A non-null address pre-fills the fields and its aid is reused on save.
 */
@Composable
fun AddAddressSheet(
    address: OrderAddress?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    model: AddressViewModel = viewModel()
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The remember calls have no key, so the initial values are read from address only once per
    // composition of the sheet. Passing a different address while the sheet stays composed does
    // not reset the fields.
    var name by remember { mutableStateOf(address?.recver ?: "") }
    var phone by remember { mutableStateOf(address?.rectel ?: "") }
    var region by remember { mutableStateOf(address?.reclabel ?: "") }
    var detail by remember { mutableStateOf(address?.recdtl ?: "") }
    var isDefault by remember { mutableStateOf(address?.isDefault ?: false) }
    var showAlert by remember { mutableStateOf(false) }
    var alertMessage by remember { mutableStateOf("") }
    // Once the card's close button sets this to false, the card stays hidden for the rest of this
    // sheet's life. In edit mode the card never shows, whatever this value is.
    var showPaste by remember { mutableStateOf(true) }
    var pasteText by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg
    ) {
        // Caps the sheet at 90% of the screen height, so an 800dp-tall screen gives at most 720dp.
        // The inner column scrolls when the content is taller than that.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.9f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭")
                }
                Text(
                    text = if (address == null) "添加地址" else "编辑地址",
                    modifier = Modifier.weight(1f),
                    color = ThemeColor.font,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // Fixed-width filler on the right that offsets the close button on the left. This
                // keeps the weighted title near the horizontal centre.
                Spacer(Modifier.width(40.dp))
            }
            HorizontalDivider(color = ThemeColor.fontSecondary.copy(alpha = 0.10f))
            // The column scrolls, and navigationBarsPadding keeps the save button clear of the
            // system navigation bar.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (showPaste && address == null) {
                    PasteRecognizeCard(
                        text = pasteText,
                        onTextChange = { pasteText = it },
                        onPaste = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val items = clipboard.primaryClip
                            if (items != null && items.itemCount > 0) {
                                // Only the first clip item is read, and a clip without text
                                // becomes an empty string. All four form fields are then
                                // overwritten by the recognition result unconditionally, so any
                                // values typed earlier are replaced.
                                pasteText = items.getItemAt(0).text?.toString() ?: ""
                                val result = recognizeAddress(context, pasteText)
                                name = result.name
                                phone = result.phone
                                region = result.region
                                detail = result.detail
                            }
                        },
                        onClear = { pasteText = "" },
                        onDismiss = { showPaste = false }
                    )
                }
                FormSection(
                    name = name, onNameChange = { name = it },
                    phone = phone, onPhoneChange = { phone = it },
                    region = region, onRegionChange = { region = it },
                    onRegionPicked = {},
                    detail = detail, onDetailChange = { detail = it },
                    isDefault = isDefault, onDefaultChange = { isDefault = it }
                )
                // Checks run in order, and the first failure shows its message and stops. The
                // phone check only tests that the length is exactly 11 characters; for example,
                // "138 0000" has length 8 and triggers "请输入正确的手机号码". Region and detail are
                // rejected only when both are blank, so either one alone passes.
                Button(
                    onClick = {
                        if (name.isBlank()) { alertMessage = "请输入收货人姓名"; showAlert = true; return@Button }
                        if (phone.isBlank()) { alertMessage = "请输入手机号码"; showAlert = true; return@Button }
                        if (phone.length != 11) { alertMessage = "请输入正确的手机号码"; showAlert = true; return@Button }
                        if (region.isBlank() && detail.isBlank()) { alertMessage = "请输入地区或详细地址"; showAlert = true; return@Button }
                        model.saveAddress(
                            aid = address?.aid ?: "0",
                            recver = name,
                            rectel = phone,
                            recdtl = detail,
                            reclabel = region,
                            def = if (isDefault) "1" else "0",
                            onSuccess = onSaved,
                            onError = { alertMessage = it; showAlert = true }
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColor.accent,
                        contentColor = ThemeColor.fonts
                    )
                ) {
                    Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // A single dialog serves both the validation messages above and the error text passed back
        // by saveAddress. It is placed inside the sheet content so that it draws over the form.
        if (showAlert) {
            AlertDialog(
                onDismissRequest = { showAlert = false },
                confirmButton = {
                    TextButton(onClick = { showAlert = false }) { Text("确定") }
                },
                title = { Text("提示") },
                text = { Text(alertMessage) }
            )
        }
    }
}

/**
 * Stateless card: the parent owns the text. onPaste both fills the text and runs the recognition,
 * so this card only displays the result of a paste.
 */
@Composable
private fun PasteRecognizeCard(
    text: String,
    onTextChange: (String) -> Unit,
    onPaste: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ThemeColor.surface),
        border = BorderStroke(1.dp, ThemeColor.font.copy(alpha = 0.08f))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("智能识别地址", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // With no text the card shows a hint; otherwise it shows the pasted text, cut
                    // to three lines.
                    if (text.isEmpty()) {
                        Text("粘贴文本后将自动识别地址信息", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                    } else {
                        // 显示粘贴的文本
                        Text(
                            text = text,
                            color = ThemeColor.font,
                            fontSize = 14.sp,
                            maxLines = 3
                        )
                    }
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭")
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The clear button appears only while text is present. Clearing empties only the
                // pasted text and leaves the form fields already filled from it unchanged.
                if (text.isNotEmpty()) {
                    OutlinedButton(
                        onClick = onClear,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColor.fontSecondary)
                    ) { Text("清空") }
                }
                Button(
                    onClick = onPaste,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColor.primary,
                        contentColor = Color.White
                    )
                ) { Text("一键智能填充") }
            }
        }
    }
}

/**
 * The loading flag is set on tap and blocks repeat taps while a lookup is running. Each branch of
 * the permission result, success or error, resets it to false.
 */
@Composable
private fun LocationButton(onLocated: (String) -> Unit) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    val showAlert = remember { mutableStateOf(false) }
    val alertMessage = remember { mutableStateOf("") }
    val permissionController = rememberPermissionPurposeController()

    // 位置权限请求器
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // 权限通过后，获取位置
            CoroutineScope(Dispatchers.Main).launch {
                // Launched on the main dispatcher so that the callbacks write Compose state on the
                // main thread. The blocking geocoder call is moved to IO inside
                // getCurrentLocation.
                getCurrentLocation(
                    context,
                    onSuccess = { result ->
                        onLocated(result)
                        loading.value = false
                    },
                    onError = { error ->
                        alertMessage.value = error
                        showAlert.value = true
                        loading.value = false
                    }
                )
            }
        } else {
            alertMessage.value = "请在设置中允许访问位置信息"
            showAlert.value = true
            loading.value = false
        }
    }

    Surface(
        onClick = {
            if (!loading.value) {
                loading.value = true
                // The trailing lambda is the step that launches the system permission request. The
                // purpose spec describes the location feature and why it is used, for the
                // controller's own dialog.
                permissionController.request(
                    PermissionPurposeSpecs.location(
                        featureName = "添加地址-当前位置",
                        purposeDescription = "用于获取你的当前位置并自动填充收货地区。",
                    ),
                ) {
                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
        },
        shape = RoundedCornerShape(12.dp),
        color = ThemeColor.surface,
        border = BorderStroke(1.dp, ThemeColor.font.copy(alpha = 0.08f))
    ) {
        Box(
            modifier = Modifier.size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            // A 16dp spinner replaces the icon while loading, so the 44dp button keeps its size.
            if (loading.value) {
                TyLoadingIndicator(
                    modifier = Modifier.size(16.dp),
                    color = ThemeColor.primary,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = "定位",
                    modifier = Modifier.size(16.dp),
                    tint = ThemeColor.primary
                )
            }
        }
    }
    // This dialog is separate from the sheet's dialog and carries only the permission or location
    // error text.
    if (showAlert.value) {
        AlertDialog(
            onDismissRequest = { showAlert.value = false },
            confirmButton = { TextButton(onClick = { showAlert.value = false }) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(alertMessage.value) }
        )
    }
    // Composes the dialog host bound to permissionController, alongside the button, so that
    // dialogs raised through that controller are part of this composition.
    PermissionPurposeDialogHost(permissionController)
}

/**
 * Checks the permission again before reading the location, makes one high-accuracy location
 * request, and reverse-geocodes the first match into "province city district". Every failure,
 * including a thrown exception, ends in onError rather than escaping to the caller.
 */
internal suspend fun getCurrentLocation(
    context: Context,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Without fine-location permission the function reports the error and returns before any
        // location request is made.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            onError("位置权限未授予")
            return
        }

        // 高精度单次定位请求
        val task = fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            CancellationTokenSource().token
        )

        val location = task.await()

        println("📍 [LocationButton] 获取到位置: lat=${location.latitude}, lng=${location.longitude}")

        // Locale.CHINA asks the geocoder for Chinese-language names. getFromLocation blocks, so it
        // runs on Dispatchers.IO, and it asks for at most one result.
        val geocoder = Geocoder(context, Locale.CHINA)
        val addressList = withContext(Dispatchers.IO) {
            geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                1
            )
        }

        if (!addressList.isNullOrEmpty()) {
            val address = addressList[0]

            val province: String = address.adminArea ?: ""
            // City falls back from locality to subAdminArea. Empty parts are dropped before
            // joining; for example, "广东省", "深圳市" and "南山区" give "广东省 深圳市 南山区", while a missing
            // city gives "广东省 南山区".
            val city: String = address.locality ?: address.subAdminArea ?: ""
            val district: String = address.subLocality ?: ""

            val addressString = listOfNotNull(
                province.ifEmpty { null },
                city.ifEmpty { null },
                district.ifEmpty { null }
            ).joinToString(" ")

            println("✅ [LocationButton] 解析地址: $addressString")
            // The error is reported only when all three parts are empty; any single part counts as
            // success.
            if (addressString.isNotEmpty()) {
                onSuccess(addressString)
            } else {
                onError("无法获取详细地址")
            }
        } else {
            onError("无法解析位置信息")
        }
    } catch (e: Exception) {
        // Exceptions from the location task, the await or the geocoder all land here. The
        // exception message is passed on, or "定位失败" when the message is null.
        println("❌ [LocationButton] 定位失败: ${e.message}")
        e.printStackTrace()
        onError(e.message ?: "定位失败")
    }
}

/**
 * Holds no field state of its own apart from whether the region picker is open. Every value comes
 * from the caller and every edit goes back out through the change callbacks.
 */
@Composable
private fun FormSection(
    name: String, onNameChange: (String) -> Unit,
    phone: String, onPhoneChange: (String) -> Unit,
    region: String, onRegionChange: (String) -> Unit,
    onRegionPicked: () -> Unit,
    detail: String, onDetailChange: (String) -> Unit,
    isDefault: Boolean, onDefaultChange: (Boolean) -> Unit
) {
    var showRegionPicker by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 收货人
        FormField(
            label = "收货人",
            value = name,
            onValueChange = onNameChange,
            placeholder = "请输入收货人姓名",
            required = true
        )

        // 手机号码
        FormField(
            label = "手机号码",
            value = phone,
            onValueChange = onPhoneChange,
            placeholder = "请输入手机号码",
            required = true,
            keyboardType = KeyboardType.Phone
        )

        // 省市区
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text("省市区", color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is disabled so it never takes focus or opens the keyboard, and the
                // clickable modifier opens the picker instead. The disabled colours are overridden
                // so the field still looks like an active input. Region can only change through
                // the picker or the location button.
                OutlinedTextField(
                    value = region,
                    onValueChange = { },
                    modifier = Modifier.weight(1f).clickable { showRegionPicker = true },
                    enabled = false,
                    readOnly = true,
                    placeholder = { Text("请选择省市区", color = ThemeColor.fontSecondary, fontSize = 14.sp) },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        disabledTextColor = ThemeColor.font,
                        disabledContainerColor = ThemeColor.surface,
                        disabledBorderColor = ThemeColor.font.copy(alpha = 0.08f),
                        disabledPlaceholderColor = ThemeColor.fontSecondary
                    )
                )
                // A located region replaces whatever the picker set before, and the reverse is
                // true as well.
                LocationButton(onLocated = onRegionChange)
            }
        }

        // 详细地址
        FormField(
            label = "详细地址",
            value = detail,
            onValueChange = onDetailChange,
            placeholder = "请输入详细地址",
            required = true,
            maxLines = 3
        )

        // 默认地址开关
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("设为默认地址", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Switch(
                checked = isDefault,
                onCheckedChange = onDefaultChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = ThemeColor.primary
                )
            )
        }

        // The picker opens seeded with the current region text. Confirming writes the picked text
        // into region and closes the picker; dismissing leaves region unchanged.
        if (showRegionPicker) {
            Region4LevelPickerSheet(
                initialText = region,
                onDismiss = { showRegionPicker = false },
                onConfirm = { result ->
                    onRegionChange(result)
                    showRegionPicker = false
                }
            )
        }
    }
}

/**
 * Shared labelled text input. required only adds the red asterisk; nothing here validates the
 * value. maxLines limits how many lines the field shows, with a default of 1.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    required: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLines: Int = 1
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(label, color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            if (required) {
                Text("*", color = Color(0xFFFF3B30), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = ThemeColor.fontSecondary, fontSize = 14.sp) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ThemeColor.font,
                unfocusedTextColor = ThemeColor.font,
                focusedContainerColor = ThemeColor.surface,
                unfocusedContainerColor = ThemeColor.surface,
                focusedBorderColor = ThemeColor.font.copy(alpha = 0.08f),
                unfocusedBorderColor = ThemeColor.font.copy(alpha = 0.08f),
                focusedPlaceholderColor = ThemeColor.fontSecondary,
                unfocusedPlaceholderColor = ThemeColor.fontSecondary
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            maxLines = maxLines
        )
    }
}

/**
 * Each step removes what it recognised from the working text, so later steps only see what is
 * left. Blank input returns the default result without any parsing.
 */
private fun recognizeAddress(context: Context, text: String): AddressRecognizeResult {
    if (text.isBlank()) return AddressRecognizeResult()

    var name = ""
    var phone = ""
    var region = ""
    var detail = ""
    var remaining = text

    // 1. 识别手机号
    val phonePattern = Regex("1[3-9]\\d{9}")
    phonePattern.find(remaining)?.let { match ->
        phone = match.value
        remaining = remaining.replace(match.value, "")
    }

    // 2. 识别姓名
    val namePatterns = listOf(
        Regex("收货人[:：]?\\s*([\\u4e00-\\u9fa5]{2,5})"),
        Regex("收件人[:：]?\\s*([\\u4e00-\\u9fa5]{2,5})"),
        Regex("姓名[:：]?\\s*([\\u4e00-\\u9fa5]{2,5})"),
        Regex("联系人[:：]?\\s*([\\u4e00-\\u9fa5]{2,5})"),
        Regex("^([\\u4e00-\\u9fa5]{2,5})"),
    )
    // The first pattern that matches wins, and the break stops the loop once name is set. The
    // whole match, label included, is removed from the text, so "收货人：张三" disappears entirely.
    // Every occurrence of that matched string elsewhere in the text is removed as well.
    for (p in namePatterns) {
        p.find(remaining)?.let { match ->
            name = match.groupValues.getOrNull(1) ?: match.value
            remaining = remaining.replace(match.value, "")
            return@let
        }
        if (name.isNotEmpty()) break
    }

    // 3. 使用 4 级地区解析
    val manager = Region4LevelManager.getInstance(context)
    // Parses the text left after removing phone and name. Each returned level may be null and,
    // when present, carries both a name and a displayName.
    val addressInfo = manager.parseAddress(remaining)

    // 构建 region 字符串
    val regionBuilder = StringBuilder()
    addressInfo.province?.let { regionBuilder.append(it.displayName) }
    addressInfo.city?.let { regionBuilder.append(" ${it.displayName}") }
    addressInfo.district?.let { regionBuilder.append(" ${it.displayName}") }
    addressInfo.street?.let { regionBuilder.append(" ${it.displayName}") }
    // Joins the present levels' displayNames with spaces. trim drops the leading space that
    // appears when the province is missing but a lower level is present.
    region = regionBuilder.toString().trim()

    // 从剩余文本中移除已识别的地区部分，剩余的作为详细地址
    var tempRemaining = remaining
    // Both the name and the displayName of each level are stripped, so whichever spelling appeared
    // in the text is removed from the detail.
    addressInfo.province?.let {
        tempRemaining = tempRemaining.replace(it.name, "").replace(it.displayName, "")
    }
    addressInfo.city?.let {
        tempRemaining = tempRemaining.replace(it.name, "").replace(it.displayName, "")
    }
    addressInfo.district?.let {
        tempRemaining = tempRemaining.replace(it.name, "").replace(it.displayName, "")
    }
    addressInfo.street?.let {
        tempRemaining = tempRemaining.replace(it.name, "").replace(it.displayName, "")
    }

    // 清除常见标签
    val labelPattern = Regex("(收货人|收件人|姓名|联系人|省|市|区|县|街道|乡镇)[:：]")
    // Removes leftover "label:" markers, for both full-width and ASCII colons, then collapses runs
    // of whitespace to a single space. For example, "  科技园 1号 " becomes "科技园 1号".
    detail = tempRemaining.replace(labelPattern, "").replace(Regex("\\s+"), " ").trim()

    return AddressRecognizeResult(name, phone, region, detail)
}
