/*
 * Renders an admin screen for the home page: switches that show or hide three home modules, a list
 * of vehicle tools with edit, delete and add actions, and a banner management section, all backed
 * by HomeModuleManagementViewModel. The add/edit form keeps its state in remembered local
 * variables. Opening the sheet either copies a tool's fields into those variables or resets them
 * to their defaults. The target picker writes the three action fields into the same state. Saving
 * passes that state to addTool or updateTool, depending on whether editTool is null.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.VehicleToolRecommendation
import com.dalrorel.ty.ui.components.AdminNavigationTargetPickerSheet
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.AdminNavigationTargetSummaryRow
import com.dalrorel.ty.ui.components.AdminNavigationTargetType
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.HomeModuleManagementViewModel

/**
 * 首页模块管理界面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeModuleManagementScreen(onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model survives recomposition. The screen reads its state fields, such as showNearbyUsers and
    // tools, directly.
    val viewModel = viewModel<HomeModuleManagementViewModel>()

    var showAddEditSheet by remember { mutableStateOf(false) }
    // Null means the sheet is in add mode. The sheet title, the confirm label and whether addTool
    // or updateTool is called all depend on this value.
    var editTool by remember { mutableStateOf<VehicleToolRecommendation?>(null) }
    var toolName by remember { mutableStateOf("") }
    var toolIconIOS by remember { mutableStateOf("") }
    var toolIconAndroid by remember { mutableStateOf("") }
    var toolDescription by remember { mutableStateOf("") }
    // The default action type is "router". The add button restores this same default when it
    // resets the form.
    var actionType by remember { mutableStateOf<String>("router") }
    var actionValue by remember { mutableStateOf("") }
    var actionValueAndroid by remember { mutableStateOf("") }
    // Holds the picked navigation target. When it is null but actionValue is set, the sheet shows
    // the raw route text instead of a summary.
    var selectedToolTarget by remember { mutableStateOf<AdminNavigationTargetSelection?>(null) }
    // Priority is kept as text so the field can be edited freely. It is converted to an Int only
    // on save, and falls back to 100 if it cannot be parsed.
    var priorityText by remember { mutableStateOf("100") }
    var badgeText by remember { mutableStateOf("") }
    // This flag is kept separate from showAddEditSheet, so the picker can open on top of the
    // still-open edit sheet and return its choice into it.
    var showToolTargetPicker by remember { mutableStateOf(false) }

    // The Unit key makes the effect run once each time the screen enters composition, not on every
    // recomposition. Returning to the screen loads the data again.
    LaunchedEffect(Unit) {
        viewModel.loadAll()
    }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        // 顶部导航栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back_arrow), "返回",
                modifier = Modifier.size(24.dp).clickable { onBack() },
                tint = ThemeColor.font
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("首页模块管理", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Each switch sends only the one flag it flips. The new value is the negation of the
            // view model's current value.
            SettingsSection("模块显示开关") {
                ToggleSettingsRow(Icons.Default.Build, "显示附近用户模块",
                    viewModel.showNearbyUsers, {
                        viewModel.updateDisplayConfig(nearbyUsers = !viewModel.showNearbyUsers)
                    })
                ToggleSettingsRow(Icons.Default.Build, "显示群聊推荐模块",
                    viewModel.showGroupRecommend, {
                        viewModel.updateDisplayConfig(groupRecommend = !viewModel.showGroupRecommend)
                    })
                ToggleSettingsRow(Icons.Default.Build, "显示车辆工具模块",
                    viewModel.showVehicleTools, {
                        viewModel.updateDisplayConfig(vehicleTools = !viewModel.showVehicleTools)
                    })
            }

            Spacer(modifier = Modifier.height(16.dp))

            SettingsSection("车辆工具管理") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // For each tool, onEdit copies every field into the form state. Null fields
                    // become empty strings, so the text fields never receive null.
                    viewModel.tools.forEach { tool ->
                        VehicleToolAdminRow(
                            tool = tool,
                            onEdit = {
                                editTool = tool
                                toolName = tool.toolName
                                toolIconIOS = tool.toolIcon ?: ""
                                toolIconAndroid = tool.toolIconAndroid ?: ""
                                toolDescription = tool.toolDescription ?: ""
                                actionType = tool.actionType
                                actionValue = tool.actionValue ?: ""
                                actionValueAndroid = tool.actionValueAndroid ?: ""
                                selectedToolTarget = AdminNavigationTargetSelection.fromVehicleTool(tool)
                                priorityText = tool.priority.toString()
                                badgeText = tool.badgeText ?: ""
                                showAddEditSheet = true
                            },
                            onDelete = { viewModel.deleteTool(tool.id) }
                        )
                    }
                    // Resets every form field to the same defaults used by the initial remember
                    // calls. Without this, values left over from a previous edit would appear in a
                    // new tool.
                    TextButton(onClick = {
                        editTool = null; toolName = ""; toolIconIOS = ""; toolIconAndroid = ""; toolDescription = ""
                        actionType = "router"; actionValue = ""; actionValueAndroid = ""
                        selectedToolTarget = null
                        priorityText = "100"; badgeText = ""; showAddEditSheet = true
                    }, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                        Text("添加车辆工具", color = ThemeColor.font, fontSize = 13.sp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The banner section gets the same view model instance, so it shares the state loaded
            // by loadAll.
            VehicleControlBannerManagementSection(viewModel = viewModel)
        }
    }

    // 添加/编辑工具弹窗
    if (showAddEditSheet) {
        // skipPartiallyExpanded makes the sheet open fully. Dismissing it only hides it, and the
        // form values stay in state until the next open overwrites them.
        ModalBottomSheet(
            onDismissRequest = { showAddEditSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThemeColor.bg
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (editTool == null) "添加车辆工具" else "编辑车辆工具", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                HomeModuleTextField("工具名称", toolName) { toolName = it }
                HomeModuleTextField("iOS 图标 (SF Symbol)", toolIconIOS) { toolIconIOS = it }
                HomeModuleTextField("Android 图标 (Drawable 名称)", toolIconAndroid) { toolIconAndroid = it }
                HomeModuleTextField("工具描述", toolDescription) { toolDescription = it }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "跳转目标",
                        color = ThemeColor.fontt,
                        fontSize = 13.sp
                    )
                    AdminNavigationTargetSummaryRow(
                        selection = selectedToolTarget,
                        placeholder = "点击选择车辆工具跳转目标",
                        onClick = { showToolTargetPicker = true }
                    )
                    // Covers a tool that has a route but no picker selection. The raw route is
                    // shown, preferring the Android value; for example, actionValue "a" with an
                    // empty actionValueAndroid shows "当前路由: a".
                    if (selectedToolTarget == null && actionValue.isNotBlank()) {
                        Text(
                            text = "当前路由: ${actionValueAndroid.ifBlank { actionValue }}",
                            color = ThemeColor.fontt,
                            fontSize = 12.sp
                        )
                    }
                }

                // Only digits are kept, so "-5a" becomes "5". A very long digit string overflows
                // Int, toIntOrNull returns null, and the save uses 100.
                HomeModuleTextField("优先级", priorityText) { priorityText = it.filter(Char::isDigit) }
                HomeModuleTextField("徽章文字", badgeText) { badgeText = it }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { showAddEditSheet = false }, modifier = Modifier.weight(1f)) {
                        Text("取消", color = ThemeColor.fontSecondary)
                    }
                    // The button is enabled only when the name and actionValue are both non-blank.
                    // actionValue is set either from the tool being edited or from the picker.
                    TextButton(onClick = {
                        val priority = priorityText.toIntOrNull() ?: 100
                        if (editTool == null) {
                            viewModel.addTool(toolName, toolIconIOS, toolIconAndroid, toolDescription, actionType, actionValue, actionValueAndroid, priority, badgeText)
                        } else {
                            // The edit branch uses the id of the tool captured when the sheet was
                            // opened; the other fields come from the current form state.
                            viewModel.updateTool(editTool!!.id, toolName, toolIconIOS, toolIconAndroid, toolDescription, actionType, actionValue, actionValueAndroid, priority, badgeText)
                        }
                        showAddEditSheet = false
                    }, modifier = Modifier.weight(1f),
                        enabled = toolName.isNotBlank() && actionValue.isNotBlank()) {
                        Text(if (editTool == null) "添加" else "保存", color = ThemeColor.font)
                    }
                }
            }
        }
    }

    // A selection replaces actionType, actionValue and actionValueAndroid with the selection's
    // home-module values, overwriting whatever the tool had before. Only the picker closes; the
    // edit sheet stays open.
    if (showToolTargetPicker) {
        AdminNavigationTargetPickerSheet(
            allowedTypes = AdminNavigationTargetType.homeModuleSupportedTypes,
            onDismiss = { showToolTargetPicker = false },
            onSelect = { selection ->
                selectedToolTarget = selection
                actionType = selection.homeModuleActionType
                actionValue = selection.homeModuleActionValue
                actionValueAndroid = selection.homeModuleActionValueAndroid
                showToolTargetPicker = false
            }
        )
    }
}

/**
 * A full-width OutlinedTextField with a label. The caller fully controls its value, so input is
 * filtered or stored only through onValueChange.
 */
@Composable
private fun HomeModuleTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }
    )
}

// 车辆工具管理行
@Composable
private fun VehicleToolAdminRow(
    tool: VehicleToolRecommendation,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // This one value sets the card's outer vertical margin, its corner radius, its inner padding
    // and the gap between the edit icon and the delete text.
    val tp = 12
    // Because padding comes before background and border, the outer 16 dp by 12 dp margin lies
    // outside the card. The final padding insets the content inside the card.
    Column(modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = tp.dp)
        .background(ThemeColor.bgf, RoundedCornerShape(tp.dp))
        .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(tp.dp))
        .padding(tp.dp)
    ) {
        // 工具名称 + 编辑 + 删除
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tool.toolName, modifier = Modifier.weight(1f), color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // 编辑图标
            Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp).clickable { onEdit() }, tint = ThemeColor.fontSecondary)
            Spacer(modifier = Modifier.width(tp.dp))
            // 删除
            Text("删除", modifier = Modifier.clickable { onDelete() }, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        // The description and the spacer above it appear only for a non-blank description, so
        // empty descriptions leave no gap.
        if (!tool.toolDescription.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(tool.toolDescription, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        // Missing values print as empty text; a tool with neither icon shows "iOS:  | Android: ".
        // The route line below follows the same rule.
        Text("iOS: ${tool.toolIcon ?: ""} | Android: ${tool.toolIconAndroid ?: ""}", color = ThemeColor.fontSecondary, fontSize = 11.sp)
        Text("路由: ${tool.actionValue ?: ""} | Android: ${tool.actionValueAndroid ?: ""}", color = ThemeColor.fontSecondary, fontSize = 11.sp)
    }
}
