package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.AdminVersionUpdate
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.AppVersionUpdateManagerViewModel

private val versionPlatforms = listOf("all" to "全部", "android" to "Android", "ios" to "iOS")

/**
 * 版本更新管理: the app versions offered to the update check (filter by platform, create, edit, enable, delete).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppVersionUpdateManagerScreen(onBack: () -> Unit) {
    val viewModel = viewModel<AppVersionUpdateManagerViewModel>()
    val editingItem = remember { mutableStateOf<AdminVersionUpdate?>(null) }
    val version = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val platform = remember { mutableStateOf("all") }
    val updateItemsText = remember { mutableStateOf("") }
    val appStoreUrl = remember { mutableStateOf("") }
    val isForce = remember { mutableStateOf(false) }
    val isEnabled = remember { mutableStateOf(true) }
    val packageName = remember { mutableStateOf("") }
    val androidApkUrl = remember { mutableStateOf("") }
    val androidApkSha256 = remember { mutableStateOf("") }
    val androidApkSize = remember { mutableStateOf("") }
    val androidPatchUrl = remember { mutableStateOf("") }
    val androidPatchSha256 = remember { mutableStateOf("") }
    val androidPatchSize = remember { mutableStateOf("") }
    val androidPatchType = remember { mutableStateOf("") }
    val androidPatchBaseCode = remember { mutableStateOf("") }
    val androidSilent = remember { mutableStateOf(true) }
    val rolloutPercent = remember { mutableStateOf("100") }
    val grayUids = remember { mutableStateOf("") }
    val minVersionCode = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val pendingDeleteItem = remember { mutableStateOf<AdminVersionUpdate?>(null) }

    LaunchedEffect(Unit) { viewModel.loadAll() }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        AdminTopBar("版本更新管理", onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            item {
                AdminChoiceChips(versionPlatforms.map { it.first }, viewModel.selectedPlatform, { key -> versionPlatforms.first { it.first == key }.second }) {
                    viewModel.updatePlatform(it)
                }
                TextButton(onClick = {
                    // A new record starts from AdminVersionUpdate's defaults.
                    fillEditor(
                        AdminVersionUpdate(), editingItem, version, title, platform, updateItemsText, appStoreUrl, isForce, isEnabled,
                        packageName, androidApkUrl, androidApkSha256, androidApkSize, androidPatchUrl, androidPatchSha256,
                        androidPatchSize, androidPatchType, androidPatchBaseCode, androidSilent, rolloutPercent, grayUids,
                        minVersionCode, showEditor
                    )
                    editingItem.value = null
                }) { Text("新增版本") }
                Text("共 ${viewModel.total} 条", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            val items = viewModel.items
            items(items.size, key = { items[it].id ?: it }) { index ->
                AppVersionUpdateItemsContent(
                    items, viewModel, editingItem, version, title, platform, updateItemsText, appStoreUrl, isForce, isEnabled,
                    packageName, androidApkUrl, androidApkSha256, androidApkSize, androidPatchUrl, androidPatchSha256,
                    androidPatchSize, androidPatchType, androidPatchBaseCode, androidSilent, rolloutPercent, grayUids,
                    minVersionCode, showEditor, pendingDeleteItem
                ).invoke(this, index)
            }
        }
    }

    if (showEditor.value) {
        ModalBottomSheet(
            onDismissRequest = { showEditor.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThemeColor.bg
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(if (editingItem.value == null) "新增版本" else "编辑版本", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                AdminTextField("版本号", version.value) { version.value = it }
                AdminTextField("标题", title.value) { title.value = it }
                AdminChoiceChips(versionPlatforms.map { it.first }, platform.value, { key -> versionPlatforms.first { it.first == key }.second }) { platform.value = it }
                AdminTextField("更新内容（每行一条）", updateItemsText.value) { updateItemsText.value = it }
                AdminSwitchRow("强制更新", isForce.value) { isForce.value = it }
                AdminSwitchRow("启用", isEnabled.value) { isEnabled.value = it }
                AdminTextField("App Store 链接", appStoreUrl.value) { appStoreUrl.value = it }
                AdminTextField("包名", packageName.value) { packageName.value = it }
                AdminTextField("APK 链接", androidApkUrl.value) { androidApkUrl.value = it }
                AdminTextField("APK SHA256", androidApkSha256.value) { androidApkSha256.value = it }
                AdminTextField("APK 大小", androidApkSize.value) { androidApkSize.value = it.filter(Char::isDigit) }
                AdminTextField("补丁链接", androidPatchUrl.value) { androidPatchUrl.value = it }
                AdminTextField("补丁 SHA256", androidPatchSha256.value) { androidPatchSha256.value = it }
                AdminTextField("补丁大小", androidPatchSize.value) { androidPatchSize.value = it.filter(Char::isDigit) }
                AdminTextField("补丁类型", androidPatchType.value) { androidPatchType.value = it }
                AdminTextField("补丁基线版本号", androidPatchBaseCode.value) { androidPatchBaseCode.value = it.filter(Char::isDigit) }
                AdminSwitchRow("静默下载", androidSilent.value) { androidSilent.value = it }
                AdminTextField("灰度比例 (0-100)", rolloutPercent.value) { rolloutPercent.value = it.filter(Char::isDigit) }
                AdminTextField("灰度用户 UID", grayUids.value) { grayUids.value = it }
                AdminTextField("最低版本号", minVersionCode.value) { minVersionCode.value = it.filter(Char::isDigit) }
                TextButton(
                    onClick = {
                        val base = editingItem.value ?: AdminVersionUpdate()
                        viewModel.saveItem(
                            base.copy(
                                version = version.value.trim(),
                                title = title.value.trim(),
                                platform = platform.value,
                                updateItems = updateItemsText.value.lines().map { it.trim() }.filter { it.isNotEmpty() },
                                appStoreUrl = appStoreUrl.value.trim(),
                                isForce = if (isForce.value) 1 else 0,
                                isEnabled = if (isEnabled.value) 1 else 0,
                                packageName = packageName.value.trim(),
                                androidApkUrl = androidApkUrl.value.trim(),
                                androidApkSha256 = androidApkSha256.value.trim(),
                                androidApkSize = androidApkSize.value.toLongOrNull() ?: 0,
                                androidPatchUrl = androidPatchUrl.value.trim(),
                                androidPatchSha256 = androidPatchSha256.value.trim(),
                                androidPatchSize = androidPatchSize.value.toLongOrNull() ?: 0,
                                androidPatchType = androidPatchType.value.trim(),
                                androidPatchBaseCode = androidPatchBaseCode.value.toIntOrNull() ?: 0,
                                androidSilent = if (androidSilent.value) 1 else 0,
                                rolloutPercent = rolloutPercent.value.toIntOrNull() ?: 100,
                                grayUids = grayUids.value.trim(),
                                minVersionCode = minVersionCode.value.toIntOrNull() ?: 0
                            )
                        ) { showEditor.value = false }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("保存") }
            }
        }
    }

    pendingDeleteItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDeleteItem.value = null },
            confirmButton = { TextButton(onClick = { pendingDeleteItem.value = null; viewModel.deleteItem(item) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDeleteItem.value = null }) { Text("取消") } },
            title = { Text("删除版本 ${item.version}？") }
        )
    }
}

@Composable
internal fun VersionUpdateCard(item: AdminVersionUpdate, onEdit: () -> Unit, onDelete: () -> Unit, onToggleEnabled: () -> Unit) {
    AdminRecordCard(
        title = "${item.version} · ${item.title}",
        lines = listOf(
            "${item.platform} · ${if (item.isEnabled == 1) "已启用" else "已停用"}${if (item.isForce == 1) " · 强制" else ""} · 灰度 ${item.rolloutPercent}%",
            item.updateItems.joinToString("；")
        ),
        actions = listOf("编辑" to onEdit, (if (item.isEnabled == 1) "停用" else "启用") to onToggleEnabled, "删除" to onDelete)
    )
}

/** Copies [item] into the editor's states and opens the editor. */
internal fun fillEditor(
    item: AdminVersionUpdate,
    editingItem: MutableState<AdminVersionUpdate?>,
    version: MutableState<String>,
    title: MutableState<String>,
    platform: MutableState<String>,
    updateItemsText: MutableState<String>,
    appStoreUrl: MutableState<String>,
    isForce: MutableState<Boolean>,
    isEnabled: MutableState<Boolean>,
    packageName: MutableState<String>,
    androidApkUrl: MutableState<String>,
    androidApkSha256: MutableState<String>,
    androidApkSize: MutableState<String>,
    androidPatchUrl: MutableState<String>,
    androidPatchSha256: MutableState<String>,
    androidPatchSize: MutableState<String>,
    androidPatchType: MutableState<String>,
    androidPatchBaseCode: MutableState<String>,
    androidSilent: MutableState<Boolean>,
    rolloutPercent: MutableState<String>,
    grayUids: MutableState<String>,
    minVersionCode: MutableState<String>,
    showEditor: MutableState<Boolean>
) {
    editingItem.value = item
    version.value = item.version
    title.value = item.title
    platform.value = item.platform
    updateItemsText.value = item.updateItems.joinToString("\n")
    appStoreUrl.value = item.appStoreUrl.orEmpty()
    isForce.value = item.isForce == 1
    isEnabled.value = item.isEnabled == 1
    packageName.value = item.packageName.orEmpty()
    androidApkUrl.value = item.androidApkUrl.orEmpty()
    androidApkSha256.value = item.androidApkSha256.orEmpty()
    androidApkSize.value = item.androidApkSize.takeIf { it > 0 }?.toString().orEmpty()
    androidPatchUrl.value = item.androidPatchUrl.orEmpty()
    androidPatchSha256.value = item.androidPatchSha256.orEmpty()
    androidPatchSize.value = item.androidPatchSize.takeIf { it > 0 }?.toString().orEmpty()
    androidPatchType.value = item.androidPatchType.orEmpty()
    androidPatchBaseCode.value = item.androidPatchBaseCode.takeIf { it > 0 }?.toString().orEmpty()
    androidSilent.value = item.androidSilent == 1
    rolloutPercent.value = item.rolloutPercent.toString()
    grayUids.value = item.grayUids.orEmpty()
    minVersionCode.value = item.minVersionCode.takeIf { it > 0 }?.toString().orEmpty()
    showEditor.value = true
}
