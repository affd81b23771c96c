/*
 * Lets an admin manage the launch screen: a global switch and a list of launch configurations,
 * loaded once from LaunchManagerViewModel. One bottom-sheet editor serves both create and edit.
 * Its fields are separate remembered states, and three places must set every one of them: the "新增"
 * button resets them, fillEditor copies a LaunchConfig into them, and the save button reads them
 * into saveItem. The "app" action kind exists only in the editor. It is saved as the external
 * app's raw value and recognised again by UnifiedExternalAppTarget.fromRaw when a config is
 * edited. The "router" kind is saved as the target's home-module action value and parsed back into
 * a target selection.
 */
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
import com.dalrorel.ty.data.api.LaunchConfig
import com.dalrorel.ty.ui.components.AdminNavigationTargetPickerSheet
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.AdminNavigationTargetSummaryRow
import com.dalrorel.ty.ui.components.AdminNavigationTargetType
import com.dalrorel.ty.ui.components.UnifiedExternalAppTarget
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.LaunchManagerViewModel

/** The launch action kinds of the editor: "app" stands for the external app of [UnifiedExternalAppTarget]. */
private val launchActionTypes = listOf("none" to "无", "router" to "应用页面", "url" to "浏览器", "webview" to "App内网页", "app" to "外部 App")

/**
 * Used as the router target for a new config, and when an existing config's action cannot be
 * parsed into a target.
 */
private val defaultLaunchTarget = AdminNavigationTargetSelection(
    type = AdminNavigationTargetType.GROUPBUY_HOME,
    title = AdminNavigationTargetType.GROUPBUY_HOME.title,
    subtitle = AdminNavigationTargetType.GROUPBUY_HOME.subtitle
)

/**
 * 启动画面管理: the launch-screen switch and the launch configurations (create, edit, disable, delete).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaunchManagerScreen(onBack: () -> Unit) {
    // Each editor field is its own state. Adding a field means adding it here, to the reset at the
    // "新增" button, to fillEditor and to the LaunchItemContent call.
    val viewModel = viewModel<LaunchManagerViewModel>()
    val editingItem = remember { mutableStateOf<LaunchConfig?>(null) }
    val type = remember { mutableStateOf("image") }
    val mediaUrl = remember { mutableStateOf("") }
    val coverUrl = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("100") }
    val enabled = remember { mutableStateOf(true) }
    val isAd = remember { mutableStateOf(false) }
    val skipSeconds = remember { mutableStateOf("3") }
    val autoEnterSeconds = remember { mutableStateOf("5") }
    val actionType = remember { mutableStateOf("none") }
    val actionValue = remember { mutableStateOf("") }
    val actionTarget = remember { mutableStateOf(defaultLaunchTarget) }
    val externalApp = remember { mutableStateOf(UnifiedExternalAppTarget.DOUYIN) }
    val isFixed = remember { mutableStateOf(false) }
    val startTime = remember { mutableStateOf("") }
    val endTime = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val showTargetPicker = remember { mutableStateOf(false) }

    // The Unit key runs the load once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadAll() }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        AdminTopBar("启动画面管理", onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            item {
                // The switch saves through the view model on every toggle; it has no separate save
                // step.
                AdminSwitchRow("启用启动画面", viewModel.launchScreenEnabled) { viewModel.saveLaunchScreenEnabled(it) }
                // These resets repeat the initial values above, with a null editingItem, so the
                // editor opens for a new config.
                TextButton(onClick = {
                    editingItem.value = null; type.value = "image"; mediaUrl.value = ""; coverUrl.value = ""
                    priority.value = "100"; enabled.value = true; isAd.value = false; skipSeconds.value = "3"
                    autoEnterSeconds.value = "5"; actionType.value = "none"; actionValue.value = ""
                    actionTarget.value = defaultLaunchTarget; externalApp.value = UnifiedExternalAppTarget.DOUYIN
                    isFixed.value = false; startTime.value = ""; endTime.value = ""; showEditor.value = true
                }) { Text("新增启动画面") }
                Text("共 ${viewModel.total} 个配置", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            val items = viewModel.items
            // A config with a null id is keyed by its position in the list.
            items(items.size, key = { items[it].id ?: it }) { index ->
                LaunchItemContent(
                    items, viewModel, editingItem, type, mediaUrl, coverUrl, priority, enabled, isAd, skipSeconds,
                    autoEnterSeconds, actionType, actionValue, actionTarget, externalApp, isFixed, startTime, endTime, showEditor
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
                Text(if (editingItem.value == null) "新增启动画面" else "编辑启动画面", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Only "image" and "video" are offered; any value other than "image" is labelled
                // "视频".
                AdminChoiceChips(listOf("image", "video"), type.value, { if (it == "image") "图片" else "视频" }) { type.value = it }
                AdminTextField("媒体 URL", mediaUrl.value) { mediaUrl.value = it }
                AdminTextField("封面 URL", coverUrl.value) { coverUrl.value = it }
                // Numeric fields keep only digits. Save parses them with fallbacks: an empty
                // priority becomes 100, and an empty skip or auto-enter time becomes 0.
                AdminTextField("优先级", priority.value) { priority.value = it.filter(Char::isDigit) }
                AdminTextField("跳过秒数", skipSeconds.value) { skipSeconds.value = it.filter(Char::isDigit) }
                AdminTextField("自动进入秒数", autoEnterSeconds.value) { autoEnterSeconds.value = it.filter(Char::isDigit) }
                AdminSwitchRow("启用", enabled.value) { enabled.value = it }
                AdminSwitchRow("广告", isAd.value) { isAd.value = it }
                AdminSwitchRow("固定展示", isFixed.value) { isFixed.value = it }
                // Start and end times are passed to saveItem as typed, without parsing here.
                AdminTextField("开始时间 (Unix 秒)", startTime.value) { startTime.value = it }
                AdminTextField("结束时间 (Unix 秒)", endTime.value) { endTime.value = it }
                Text("点击动作", color = ThemeColor.fontt, fontSize = 13.sp)
                // Chips show the keys of launchActionTypes, and each label is looked up from its
                // key.
                AdminChoiceChips(launchActionTypes.map { it.first }, actionType.value, { key -> launchActionTypes.first { it.first == key }.second }) { actionType.value = it }
                // "none" has no extra field. "router" opens the target picker, "app" picks an
                // external app plus a value, and "url" and "webview" take a plain link.
                when (actionType.value) {
                    "router" -> AdminNavigationTargetSummaryRow(actionTarget.value, "点击选择跳转目标", onClick = { showTargetPicker.value = true })
                    "app" -> {
                        AdminChoiceChips(UnifiedExternalAppTarget.entries, externalApp.value, { it.title }) { externalApp.value = it }
                        AdminTextField(externalApp.value.placeholder, actionValue.value) { actionValue.value = it }
                    }
                    "url", "webview" -> AdminTextField("链接", actionValue.value) { actionValue.value = it }
                }
                // The save closes the editor only through onDone, so the sheet stays open until
                // the view model calls it.
                TextButton(
                    onClick = {
                        val kind = actionType.value
                        viewModel.saveItem(
                            editingId = editingItem.value?.id,
                            type = type.value,
                            mediaUrl = mediaUrl.value,
                            coverUrl = coverUrl.value,
                            priority = priority.value.toIntOrNull() ?: 100,
                            enabled = enabled.value,
                            isAd = isAd.value,
                            skipSeconds = skipSeconds.value.toIntOrNull() ?: 0,
                            autoEnterSeconds = autoEnterSeconds.value.toIntOrNull() ?: 0,
                            actionType = if (kind == "app") externalApp.value.rawValue else kind,
                            actionValue = if (kind == "router") actionTarget.value.homeModuleActionValue else if (kind == "none") "" else actionValue.value,
                            isFixed = isFixed.value,
                            startTime = startTime.value,
                            endTime = endTime.value,
                            onDone = { showEditor.value = false }
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("保存") }
            }
        }
    }

    // The chosen target replaces actionTarget, which the router row shows and the save turns into
    // the action value.
    if (showTargetPicker.value) {
        AdminNavigationTargetPickerSheet(
            allowedTypes = AdminNavigationTargetType.homeModuleSupportedTypes,
            onDismiss = { showTargetPicker.value = false },
            onSelect = { actionTarget.value = it; showTargetPicker.value = false }
        )
    }
}

/**
 * Missing values are shown with defaults: priority 0, "none" as the action, and an unset enabled
 * flag as "已禁用".
 */
@Composable
internal fun LaunchConfigCard(item: LaunchConfig, onEdit: () -> Unit, onDisable: () -> Unit, onDelete: () -> Unit) {
    AdminRecordCard(
        title = "${if (item.type == "video") "视频" else "图片"} · ${item.mediaUrl.orEmpty()}",
        lines = listOf(
            "优先级 ${item.priority ?: 0} · ${if ((item.enabled ?: 0) > 0) "已启用" else "已禁用"}${if ((item.isAd ?: 0) > 0) " · 广告" else ""}",
            "动作 ${item.actionType ?: "none"} ${item.actionValue.orEmpty()}"
        ),
        actions = listOf("编辑" to onEdit, "禁用" to onDisable, "删除" to onDelete)
    )
}

/** Copies [item] into the editor's states and opens the editor. */
internal fun fillEditor(
    editingItem: MutableState<LaunchConfig?>,
    type: MutableState<String>,
    mediaUrl: MutableState<String>,
    coverUrl: MutableState<String>,
    priority: MutableState<String>,
    enabled: MutableState<Boolean>,
    isAd: MutableState<Boolean>,
    skipSeconds: MutableState<String>,
    autoEnterSeconds: MutableState<String>,
    actionType: MutableState<String>,
    actionValue: MutableState<String>,
    actionTarget: MutableState<AdminNavigationTargetSelection>,
    externalApp: MutableState<UnifiedExternalAppTarget>,
    isFixed: MutableState<Boolean>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    showEditor: MutableState<Boolean>,
    item: LaunchConfig
) {
    // Setting editingItem makes the editor title read "编辑" and makes the save pass this config's
    // id.
    editingItem.value = item
    type.value = item.type ?: "image"
    mediaUrl.value = item.mediaUrl.orEmpty()
    coverUrl.value = item.coverUrl.orEmpty()
    priority.value = (item.priority ?: 100).toString()
    enabled.value = (item.enabled ?: 0) > 0
    isAd.value = (item.isAd ?: 0) > 0
    skipSeconds.value = (item.skipSeconds ?: 0).toString()
    autoEnterSeconds.value = (item.autoEnterSeconds ?: 0).toString()
    // A stored action type that is an external app's raw value maps back to the "app" kind. For
    // example, DOUYIN.rawValue gives kind "app" and app DOUYIN; any other value is kept as the
    // kind, and null becomes "none".
    val app = UnifiedExternalAppTarget.fromRaw(item.actionType)
    actionType.value = if (app != null) "app" else item.actionType ?: "none"
    externalApp.value = app ?: UnifiedExternalAppTarget.DOUYIN
    actionValue.value = item.actionValue.orEmpty()
    // The router target is rebuilt from the stored action. When it cannot be parsed, the default
    // target is used, so the router row always has a selection.
    actionTarget.value = AdminNavigationTargetSelection.fromHomeModuleAction(item.actionType, item.actionValue, null) ?: defaultLaunchTarget
    isFixed.value = (item.isFixed ?: 0) > 0
    // Null times become empty fields; other times show as their number's string.
    startTime.value = item.startTime?.toString().orEmpty()
    endTime.value = item.endTime?.toString().orEmpty()
    // The editor opens only after every field is set, so it never shows values from an earlier
    // config.
    showEditor.value = true
}
