/*
 * Builds the screen for editing the signed-in user's profile. Fields are seeded once from
 * UserSession.userInfo into remembered states, and each row opens a sheet, dialog or full
 * sub-screen that writes one state and then launches a coroutine that saves the profile as a
 * whole. Each save is handed all the states rather than copied values, so it sends the fields as
 * they stand when it runs, and saveProfile skips a save while the shared saving flag reads true.
 * The avatar goes through a local preview, an upload and a save, with a gallery lookup when the
 * camera writes no file. The tyid follows its own path: a delayed availability check, then
 * editTyname through saveTyidEdit, then a reload of the session through refreshUserInfo.
 */
package com.dalrorel.ty.ui.profile

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 保存特友号编辑
 */
internal suspend fun saveTyidEdit(
    apiService: ApiService,
    onSave: (String) -> Unit,
    editingTyid: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    // The caller sets the flag before launching, and the finally block clears it on success,
    // refusal and exception alike, which re-enables the dialog's save button in each case.
    try {
        val response = apiService.editTyname(editingTyid.value)
        
        // Only success runs onSave, which closes the dialog; on refusal or error the dialog stays
        // open, so the user can change the id and try again.
        if (response.isSuccess) {
            // 显示成功通知
            NotificationManager.showSuccess(
                title = "保存成功",
                message = "特友号已更新"
            )
            onSave(editingTyid.value)
        } else {
            // A blank server message falls back to a generic retry text, so the notification never
            // shows an empty body.
            NotificationManager.showError(
                title = "保存失败",
                message = response.message.ifBlank { "请稍后重试" }
            )
        }
    } catch (e: Exception) {
        NotificationManager.showError(
            title = "保存失败",
            message = e.message ?: "请稍后重试"
        )
    } finally {
        isSaving.value = false
    }
}

/**
 * Covers 140 to 220 inclusive, 81 entries from "140cm" to "220cm". Here and in the two lists
 * below, key and label are the same text, so the state receives the shown label whichever half the
 * sheet hands back.
 */
private val heightOptions = (140..220).map { "${it}cm" to "${it}cm" }
private val professionOptions = listOf("学生", "互联网", "金融", "教育", "医疗", "制造业", "自由职业", "其他").map { it to it }
private val tagOptions = listOf("自驾", "露营", "摄影", "改装", "美食", "旅行", "运动").map { it to it }

/**
 * 编辑资料：每个字段改动后都整份保存资料（昵称、简介延时自动保存），保存成功后从服务器刷新用户信息。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiService = DalrorelApplication.apiService
    // Read once: the states below use remember without keys, so later session updates do not reset
    // fields while this screen stays composed. A null userInfo yields empty strings and sex 0.
    val info = UserSession.userInfo
    val uname = remember { mutableStateOf(info?.username.orEmpty()) }
    val intro = remember { mutableStateOf(info?.intro.orEmpty()) }
    // The stored sex is text, and anything not numeric becomes 0, which the sex row renders as
    // blank.
    val sex = remember { mutableStateOf(info?.sex?.toIntOrNull() ?: 0) }
    val birthday = remember { mutableStateOf(info?.birthday.orEmpty()) }
    val city = remember { mutableStateOf(info?.city.orEmpty()) }
    val height = remember { mutableStateOf(info?.height.orEmpty()) }
    val profession = remember { mutableStateOf(info?.profession.orEmpty()) }
    val tags = remember { mutableStateOf(info?.tags.orEmpty()) }
    val avatarUrl = remember { mutableStateOf(info?.avatar.orEmpty()) }
    val carnumber = remember { mutableStateOf(info?.carnumber.orEmpty()) }
    val xhsUrl = remember { mutableStateOf(info?.xiaohongshuUrl.orEmpty()) }
    val xhsUserId = remember { mutableStateOf(info?.xiaohongshuUserId.orEmpty()) }
    val douyinUrl = remember { mutableStateOf(info?.douyinUrl.orEmpty()) }
    val douyinUserId = remember { mutableStateOf(info?.douyinUserId.orEmpty()) }
    // One flag for every full-profile save launched below, including the avatar ones; the tyid
    // dialog keeps its own isSavingTyid instead.
    val isSaving = remember { mutableStateOf(false) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    // Non-null while a freshly picked or shot image should be shown in place of avatarUrl; the
    // upload functions receive this state.
    val avatarPreviewUri = remember { mutableStateOf<String?>(null) }
    // Held apart from the profile states: no full-profile save below is given the tyid, which
    // changes only through saveTyidEdit.
    var tyid by remember { mutableStateOf(info?.tyid.orEmpty()) }
    // Shared by the nickname and intro fields, so an edit to either cancels a pending save started
    // by the other. Because each save reads all states, the save that survives still carries both
    // edits.
    var autoSaveJob by remember { mutableStateOf<Job?>(null) }
    var showAvatarSheet by remember { mutableStateOf(false) }
    var pickerType by remember { mutableStateOf<MenuPickerType?>(null) }
    var showSexSheet by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // A title plus the state that the generic text dialog writes to; null means no dialog is
    // shown. Used for city and douyinUrl.
    var textDialog by remember { mutableStateOf<Pair<String, MutableState<String>>?>(null) }
    var showTyidDialog by remember { mutableStateOf(false) }
    var showXhsEditor by remember { mutableStateOf(false) }
    var showPlateBinding by remember { mutableStateOf(false) }
    // The camera output file and the camera launch time in epoch milliseconds. cameraStartedAt
    // stays 0 until the first camera launch, which also switches on lifecycle logging.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    var cameraStartedAt by remember { mutableStateOf(0L) }

    // The states are handed over whole, so each save reads every field as it stands when it runs.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The picked image shows at once from its local uri, before the upload finishes.
            avatarPreviewUri.value = uri.toString()
            scope.launch {
                uploadGalleryAvatar(context, uri, apiService, isUploadingAvatar, avatarUrl, avatarPreviewUri, uname, intro, sex, birthday, city, height, profession, tags, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving)
            }
        }
    }
    // A null cameraFile means no capture was set up in this composition, so the result is ignored.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = cameraFile ?: return@rememberLauncherForActivityResult
        scope.launch {
            // A true result alone is not trusted: an empty file is treated like no photo and goes
            // to the gallery fallback.
            if (saved && file.length() > 0) {
                // The authority must match a FileProvider declared for this package whose paths
                // cover cacheDir, or getUriForFile throws. The same string is used when the camera
                // is launched.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                avatarPreviewUri.value = uri.toString()
                runCatching { uploadCameraAvatar(uri, context, apiService, file, isUploadingAvatar, avatarUrl, avatarPreviewUri, uname, intro, sex, birthday, city, height, profession, tags, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
                    .onFailure { NotificationManager.showError("上传失败", it.message ?: "请稍后重试") }
            } else {
                // Some system cameras ignore the output file and store the photo in the gallery instead.
                file.delete()
                // cameraStartedAt limits the gallery search to photos added since the launch. A
                // failure here is reported with the same notification as a failed direct upload.
                runCatching { handleLegacyCameraAvatar(context, cameraStartedAt, apiService, isUploadingAvatar, avatarPreviewUri, avatarUrl, uname, intro, sex, birthday, city, height, profession, tags, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
                    .onFailure { NotificationManager.showError("上传失败", it.message ?: "请稍后重试") }
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The delegated cameraStartedAt is read at each event, not captured at setup, so logging
        // begins once a camera launch has set it above 0.
        val observer = LifecycleEventObserver { _, event -> if (cameraStartedAt > 0) logAvatarCamera("lifecycle", "event=$event") }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last expression serves as its disposal result, built here from the owner,
        // the observer and the user's uid (0 when there is no user info).
        ScreenDisposeEffect(lifecycleOwner, observer, info?.uid ?: 0L)
    }

    // The sub-screens replace the whole screen through an early return. The states above are
    // remembered before it, so they survive the switch and the form comes back as it was.
    if (showXhsEditor) {
        // Both states are written before the save is launched, so the save reads the new url and
        // user id.
        XiaohongshuEditScreen(
            initialUrl = xhsUrl.value,
            initialUserId = xhsUserId.value,
            onBack = { showXhsEditor = false },
            onSave = { url, userId ->
                xhsUrl.value = url
                xhsUserId.value = userId
                showXhsEditor = false
                scope.launch { saveProfileXhsChanged(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
            }
        )
        return
    }
    if (showPlateBinding) {
        // The plate screen hands no value back. When it closes, refreshCarnumber is given the
        // carnumber state, and the row shows whatever that state holds afterwards.
        LicensePlateBindingScreen(onBack = {
            showPlateBinding = false
            scope.launch { refreshCarnumber(apiService, carnumber) }
        })
        return
    }

    Scaffold(
        containerColor = ThemeColor.shopBg,
        topBar = {
            TopAppBar(
                title = ComposableSingletons.ProfileEditScreenKt.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.ProfileEditScreenKt.closeIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.shopBg)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The upload text is centred over the 88 dp avatar while isUploadingAvatar is true.
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                // A pending local preview wins over the stored url, which goes through asAvatarUrl
                // first.
                AsyncImage(
                    model = avatarPreviewUri.value ?: avatarUrl.value.asAvatarUrl(),
                    contentDescription = "头像",
                    modifier = Modifier.size(88.dp).clip(CircleShape).background(ThemeColor.bgf).clickable { showAvatarSheet = true }
                )
                if (isUploadingAvatar.value) Text("上传中...", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            // Each keystroke writes the state, cancels the previous pending save and starts a new
            // one, so a burst of typing leaves one save running. Cancellation only takes effect at
            // the running save's next suspension point.
            OutlinedTextField(
                value = uname.value,
                onValueChange = {
                    uname.value = it
                    autoSaveJob?.cancel()
                    autoSaveJob = scope.launch { autoSaveProfile(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
                },
                label = { Text("昵称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            // Same pattern as the nickname, through ProfileEditAutoIntroSave, whose result is
            // invoked at once inside the coroutine.
            OutlinedTextField(
                value = intro.value,
                onValueChange = {
                    intro.value = it
                    autoSaveJob?.cancel()
                    autoSaveJob = scope.launch { ProfileEditAutoIntroSave(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving)() }
                },
                label = { Text("简介") },
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            // Opens the tyid dialog, which has its own check and save path rather than the
            // full-profile save.
            ProfileEditRow("特友号", tyid) { showTyidDialog = true }
            // Only codes 1 and 2 are named. 0 and any other code give an empty value, which the
            // row shows as not set.
            ProfileEditRow("性别", when (sex.value) { 1 -> "男"; 2 -> "女"; else -> "" }) { showSexSheet = true }
            ProfileEditRow("生日", birthday.value) { showDatePicker = true }
            // City and douyinUrl share the generic text dialog; the pair tells it which title to
            // show and which state to write.
            ProfileEditRow("城市", city.value) { textDialog = "城市" to city }
            ProfileEditRow("身高", height.value) { pickerType = MenuPickerType.Height }
            ProfileEditRow("职业", profession.value) { pickerType = MenuPickerType.Profession }
            ProfileEditRow("标签", tags.value) { pickerType = MenuPickerType.Tags }
            ProfileEditRow("车牌", carnumber.value) { showPlateBinding = true }
            ProfileEditRow("小红书主页", xhsUrl.value) { showXhsEditor = true }
            ProfileEditRow("抖音主页", douyinUrl.value) { textDialog = "抖音主页" to douyinUrl }
        }
    }

    // Each option closes the sheet first, so the sheet is gone when the picker or camera returns.
    if (showAvatarSheet) {
        ModalBottomSheet(onDismissRequest = { showAvatarSheet = false }, containerColor = ThemeColor.surface) {
            SheetOptionRow("从相册选择", false) {
                showAvatarSheet = false
                galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            SheetOptionRow("拍照", false) {
                showAvatarSheet = false
                // The name carries the launch time in milliseconds, so each shot gets its own file
                // in cacheDir.
                val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                cameraFile = file
                // Set before the camera opens, so a photo that the camera stores in the gallery
                // instead has a DATE_ADDED at or after this moment.
                cameraStartedAt = System.currentTimeMillis()
                logAvatarCamera("camera_launch", "path=${file.absolutePath}")
                cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            }
        }
    }
    if (showSexSheet) {
        // The options carry "1" and "2" as keys, with the current code as the selection. The toInt
        // below relies on the returned value being one of these digit strings.
        ProfileOptionSheet(listOf("1" to "男", "2" to "女"), sex.value.toString(), { showSexSheet = false }) {
            sex.value = it.toInt()
            showSexSheet = false
            scope.launch { ProfileEditSexChangedSave(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving)() }
        }
    }
    // pickerType selects both the option list and the state that receives the choice; clearing it
    // to null removes the sheet.
    pickerType?.let { type ->
        val (options, state) = when (type) {
            MenuPickerType.Height -> heightOptions to height
            MenuPickerType.Profession -> professionOptions to profession
            MenuPickerType.Tags -> tagOptions to tags
        }
        ProfileOptionSheet(options, state.value, { pickerType = null }) {
            state.value = it
            pickerType = null
            // The state is written before the save is launched, so the save sends the new choice.
            scope.launch { saveProfilePickerChanged(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
        }
    }
    if (showDatePicker) {
        // Kept in UTC because the Material 3 DatePicker reports and takes midnight UTC millis;
        // formatting them in a zone west of UTC would land on the previous day.
        val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
        // A blank or malformed birthday makes parse throw or return null, and runCatching turns
        // that into no preselected date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = runCatching { format.parse(birthday.value)?.time }.getOrNull())
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    showDatePicker = false
                    pickerState.selectedDateMillis?.let { millis ->
                        birthday.value = format.format(Date(millis))
                        // Runs only when a date is selected; confirming with none just closes the
                        // dialog without saving.
                        scope.launch { saveProfileBirthdayChanged(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
                    }
                }, content = ComposableSingletons.ProfileEditScreenKt.confirmButtonText)
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }, content = ComposableSingletons.ProfileEditScreenKt.cancelButtonText) }
        ) { DatePicker(state = pickerState) }
    }
    // The draft text is keyed on the title, so switching between city and douyinUrl starts from
    // the target state's value. The draft leaves composition when the dialog closes, so dismissing
    // discards the edit.
    textDialog?.let { (title, state) ->
        var text by remember(title) { mutableStateOf(state.value) }
        // Confirm trims the draft before writing it, so a value of only spaces is saved as an
        // empty string.
        AlertDialog(
            onDismissRequest = { textDialog = null },
            title = { Text(title) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, colors = themeFieldColors()) },
            confirmButton = {
                TextButton(onClick = {
                    state.value = text.trim()
                    textDialog = null
                    scope.launch { saveProfileAndRefresh(apiService, uname, intro, sex, birthday, city, height, profession, tags, avatarUrl, carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId, isSaving) }
                }, content = ComposableSingletons.ProfileEditScreenKt.saveButtonText)
            },
            dismissButton = { TextButton(onClick = { textDialog = null }, content = ComposableSingletons.ProfileEditScreenKt.cancelButtonTextSecond) }
        )
    }
    // The dialog's states are remembered inside this branch, so each opening starts from the
    // current tyid with no verdict and no message.
    if (showTyidDialog) {
        val editingTyid = remember { mutableStateOf(tyid) }
        val checkMessage = remember { mutableStateOf<String?>(null) }
        val isValid = remember { mutableStateOf<Boolean?>(null) }
        val isChecking = remember { mutableStateOf(false) }
        val isSavingTyid = remember { mutableStateOf(false) }
        // Each edit restarts the availability check after a short pause.
        LaunchedEffect(editingTyid.value) {
            // Each change clears the previous verdict first, which disables the save button until
            // a new check finishes.
            isValid.value = null
            checkMessage.value = null
            // A blank entry or the current tyid is not checked and leaves isValid null, so it
            // cannot be saved.
            if (editingTyid.value.isBlank() || editingTyid.value == tyid) return@LaunchedEffect
            // A further change restarts this effect and cancels the wait, so only text left alone
            // for 500 ms is sent for checking.
            delay(500)
            isChecking.value = true
            // isChecking is raised only after the wait, when a check is about to go out.
            checkTyidAvailability(apiService, editingTyid, checkMessage, isValid, isChecking)
        }
        AlertDialog(
            onDismissRequest = { showTyidDialog = false },
            title = { Text("修改特友号") },
            text = {
                Column {
                    // Leading and trailing spaces are dropped as they are typed, so the checked
                    // and saved id never has them.
                    OutlinedTextField(value = editingTyid.value, onValueChange = { editingTyid.value = it.trim() }, singleLine = true, placeholder = ComposableSingletons.ProfileEditScreenKt.inputPlaceholder, colors = themeFieldColors())
                    // The message uses the accent colour only when the check reported the id
                    // valid, and logoColor otherwise.
                    checkMessage.value?.let { Text(it, color = if (isValid.value == true) ThemeColor.accent else ThemeColor.logoColor, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = isValid.value == true && !isSavingTyid.value,
                    onClick = {
                        isSavingTyid.value = true
                        scope.launch {
                            // isSavingTyid was set just before launch, and the save button stays
                            // disabled until saveTyidEdit clears it. On success the new id shows
                            // at once and the session is reloaded in a separate coroutine.
                            saveTyidEdit(apiService, { saved ->
                                tyid = saved
                                showTyidDialog = false
                                scope.launch { refreshUserInfo(apiService) }
                            }, editingTyid, isSavingTyid)
                        }
                    },
                    content = ComposableSingletons.ProfileEditScreenKt.saveButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showTyidDialog = false }, content = ComposableSingletons.ProfileEditScreenKt.cancelButtonTextSecondary) }
        )
    }
}

/**
 * Blank values show as 未设置. A faint divider follows every row, and each row is at least 52 dp high
 * however short its text.
 */
@Composable
private fun ProfileEditRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = ThemeColor.font, fontSize = 15.sp)
        Text(value.ifBlank { "未设置" }, color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
    HorizontalDivider(color = ThemeColor.font.copy(alpha = 0.06f))
}

/**
 * Used for sex, height, profession and tags. Dismissing only calls onDismiss, so the state keeps
 * its value and nothing is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileOptionSheet(options: List<Pair<String, String>>, selected: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.surface) {
        LazyColumn {
            // Rows are keyed by each option's first element, and LazyColumn rejects duplicate
            // keys, so every list passed here must have distinct firsts, as all lists in this file
            // do.
            items(
                count = options.size,
                key = ItemsKeyFunction({ it.first }, options),
                contentType = ItemsContentTypeFunction(ItemsDefaultContentType, options)
            ) { index -> OptionItemContent(options, selected, onSelect)(this, index) }
        }
    }
}

/**
 * With selected true the label turns to the accent colour and a check mark appears; the avatar
 * sheet always passes false.
 */
@Composable
internal fun SheetOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = if (selected) ThemeColor.accent else ThemeColor.font, fontSize = 15.sp)
        if (selected) Icon(Icons.Default.Check, contentDescription = "已选中", tint = ThemeColor.accent)
    }
}

/**
 * Saves the whole profile unless a save is already running; success runs [refreshAction], a refused or
 * failed request hands its message to [showError]. [feature] only names the save in the log.
 */
internal suspend fun saveProfile(
    apiService: ApiService,
    uname: String,
    intro: String,
    sex: Int,
    birthday: String,
    city: String,
    height: String,
    profession: String,
    tags: String,
    avatarUrl: String,
    carnumber: String,
    xhsUrl: String,
    xhsUserId: String,
    douyinUrl: String,
    douyinUserId: String,
    feature: String,
    readIsSaving: () -> Boolean,
    writeIsSaving: (Boolean) -> Unit,
    refreshAction: suspend () -> Unit,
    showError: (String) -> Unit
) {
    // When all callers run on the main thread, nothing suspends between this check and
    // writeIsSaving(true), so two saves cannot both get past it. A skipped save is not retried;
    // newer values go out only with a later call.
    if (readIsSaving()) {
        Log.d("ProfileEdit", "save skipped ($feature): a save is running")
        return
    }
    writeIsSaving(true)
    try {
        // Every field is sent on each call, not only the changed one; sex goes out as its decimal
        // text, so 0 becomes "0".
        val response = apiService.updateUserProfile(
            "all", uname, intro, sex.toString(), birthday, city, height, profession, tags, avatarUrl,
            carnumber, xhsUrl, xhsUserId, douyinUrl, douyinUserId
        )
        Log.d("ProfileEdit", "save $feature: code=${response.code}")
        // refreshAction runs only on success, so a refused save leaves the session as it was. An
        // exception thrown by refreshAction itself is caught below and shown as an error.
        if (response.isSuccess) refreshAction() else showError(response.message.ifBlank { "请稍后重试" })
    } catch (e: Exception) {
        showError(e.message ?: "请稍后重试")
    } finally {
        // Cleared on every path, including refusal, exceptions and cancellation, so a failed save
        // does not block the next one.
        writeIsSaving(false)
    }
}

/** Reloads my user info into the session; a failure keeps the session as it is. */
internal suspend fun refreshUserInfo(apiService: ApiService) {
    try {
        val response = apiService.getMyUserInfo()
        val data = response.data
        // Only a successful response that carries data replaces the session info. A refusal is
        // silently ignored, and an exception is logged as a warning.
        if (response.isSuccess && data != null) UserSession.updateUserInfo(data)
    } catch (e: Exception) {
        Log.w("ProfileEdit", "refresh user info failed: ${e.message}")
    }
}

/** Uploads an avatar image and gives its key, or null when the upload failed (already reported). */
internal suspend fun uploadAvatar(context: Context, uri: Uri, onUploadingChanged: (Boolean) -> Unit): String? {
    // The flag is raised before the upload and lowered in finally, so the progress text clears
    // after success and failure alike.
    onUploadingChanged(true)
    return try {
        // The returned key goes to the caller. A thrown error is shown here, so callers that get
        // null need not report it again.
        QiniuUploadManager.uploadUri(context, uri, "avatar")
    } catch (e: Exception) {
        NotificationManager.showError("上传失败", e.message ?: "请稍后重试")
        null
    } finally {
        onUploadingChanged(false)
    }
}

/**
 * Strips any fragment, then adds a t= timestamp with & or ? depending on whether a query exists:
 * "a.jpg?s=1#top" becomes "a.jpg?s=1&t=<now>", and "a.jpg" becomes "a.jpg?t=<now>". A new value on
 * each call makes the url differ from the one already loaded.
 */
internal fun appendAvatarCacheBuster(url: String): String =
    url.substringBefore("#").let { "$it${if (it.contains("?")) "&" else "?"}t=${System.currentTimeMillis()}" }

/**
 * All camera-flow logs share the ProfileEditAvatar tag and are written as the event followed by
 * the detail.
 */
internal fun logAvatarCamera(event: String, detail: String) {
    Log.d("ProfileEditAvatar", "$event $detail")
}

/**
 * A short form for logs that keeps the scheme, the authority and only the last path segment, so a
 * uri whose path is a/b/c appears with just c. Missing parts print as null.
 */
internal fun describeAvatarUri(uri: Uri): String = "${uri.scheme}://${uri.authority}/${uri.lastPathSegment}"

/** The newest gallery photo taken at or after [startedAt], looked for a few times while the gallery indexes it. */
internal suspend fun Context.awaitRecentGalleryImage(startedAt: Long): Uri? {
    // Five attempts with 400 ms between them give the gallery up to 1.6 s to index the shot; the
    // first hit returns at once.
    repeat(5) { attempt ->
        if (attempt > 0) delay(400)
        // DATE_ADDED is in seconds, so startedAt is divided by 1000: 12_345_678 ms becomes 12345,
        // and the integer division lets a photo added in the launch second still match. Newest
        // first, so moveToFirst gives the latest photo.
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DATE_ADDED} >= ?",
            arrayOf((startedAt / 1000).toString()),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
        }
    }
    // Null when every query was empty or returned no cursor.
    return null
}

/**
 * Only builds the lambda; refreshLegacyCameraAvatar runs with the given states each time the
 * returned function is invoked.
 */
internal fun legacyCameraSaveFailureHandler(apiService: ApiService, avatarUrl: MutableState<String>): suspend () -> Unit =
    { refreshLegacyCameraAvatar(apiService, avatarUrl) }

/**
 * Each helper from here on reads or writes exactly one state's value and has no other effect, so
 * pairs such as readUname and unameValue behave the same.
 */
internal fun unameValue(state: MutableState<String>) = state.value
internal fun introValue(state: MutableState<String>) = state.value
internal fun sexValue(state: MutableState<Int>) = state.value
internal fun birthdayValue(state: MutableState<String>) = state.value
internal fun cityValue(state: MutableState<String>) = state.value
internal fun heightValue(state: MutableState<String>) = state.value
internal fun professionValue(state: MutableState<String>) = state.value
internal fun tagsValue(state: MutableState<String>) = state.value
internal fun avatarUrlValue(state: MutableState<String>) = state.value
internal fun carnumberValue(state: MutableState<String>) = state.value
internal fun xhsUrlValue(state: MutableState<String>) = state.value
internal fun xhsUserIdValue(state: MutableState<String>) = state.value
internal fun douyinUrlValue(state: MutableState<String>) = state.value
internal fun douyinUserIdValue(state: MutableState<String>) = state.value
internal fun isSavingValue(state: MutableState<Boolean>) = state.value
internal fun setIsSavingValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readUname(state: MutableState<String>) = state.value
internal fun readIntro(state: MutableState<String>) = state.value
internal fun readSex(state: MutableState<Int>) = state.value
internal fun readBirthday(state: MutableState<String>) = state.value
internal fun readCity(state: MutableState<String>) = state.value
internal fun readHeight(state: MutableState<String>) = state.value
internal fun readProfession(state: MutableState<String>) = state.value
internal fun readTags(state: MutableState<String>) = state.value
internal fun readCarnumber(state: MutableState<String>) = state.value
internal fun readXhsUrl(state: MutableState<String>) = state.value
internal fun readXhsUserId(state: MutableState<String>) = state.value
internal fun readDouyinUrl(state: MutableState<String>) = state.value
internal fun readDouyinUserId(state: MutableState<String>) = state.value
internal fun readSaving(state: MutableState<Boolean>) = state.value
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readUploadingAvatar(state: MutableState<Boolean>) = state.value
internal fun setUploadingAvatar(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAvatarPreviewUri(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAvatarUrl(state: MutableState<String>, value: String) { state.value = value }
internal fun setAvatarUrlValue(state: MutableState<String>, value: String) { state.value = value }
/**
 * The tyid dialog's states: setMessage and setValid write the check verdict that drives the
 * message colour and the save button.
 */
internal fun readEditingTyid(state: MutableState<String>) = state.value
internal fun setMessage(state: MutableState<String?>, value: String) { state.value = value }
internal fun setValid(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun setChecking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
