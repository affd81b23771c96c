package com.dalrorel.ty.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.components.AdminNavigationTargetPickerSheet
import com.dalrorel.ty.ui.components.AdminNavigationTargetSummaryRow
import com.dalrorel.ty.ui.components.AdminNavigationTargetType
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.HomeModuleManagementViewModel
import kotlinx.coroutines.launch

/**
 * 爱车横幅管理: the banners of the car tab (list, create, edit, delete) within the home module console.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleControlBannerManagementSection(viewModel: HomeModuleManagementViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf(VehicleControlBannerEditorDraft.empty()) }
    val showEditor = remember { mutableStateOf(false) }
    val showTargetPicker = remember { mutableStateOf(false) }
    val imageTarget = remember { mutableStateOf(VehicleBannerImageTarget.COVER) }
    val pendingImageModuleId = remember { mutableStateOf<String?>(null) }
    val pendingImageIndex = remember { mutableStateOf<Int?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadVehicleBannerImage(context, uri, imageTarget.value, draft, pendingImageModuleId, pendingImageIndex)
        }
    }

    SettingsSection("爱车横幅管理") {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            viewModel.banners.forEach { banner ->
                AdminRecordCard(
                    title = banner.title,
                    lines = listOf(
                        banner.summary,
                        "${VehicleControlBannerOpenMode.from(banner.openMode).title} · 优先级 ${banner.priority} · " +
                            (if (banner.isEnabled > 0) "已启用" else "已停用") + (if (banner.certifiedOwnerOnly > 0) " · 仅认证车主" else "")
                    ),
                    actions = listOf(
                        "编辑" to { draft.value = VehicleControlBannerEditorDraft.fromBanner(banner); showEditor.value = true },
                        "删除" to { viewModel.deleteBanner(banner.id) }
                    )
                )
            }
            TextButton(onClick = { draft.value = VehicleControlBannerEditorDraft.empty(); showEditor.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("添加爱车横幅", color = ThemeColor.font, fontSize = 13.sp)
            }
        }
    }

    if (showEditor.value) {
        val value = draft.value
        ModalBottomSheet(
            onDismissRequest = { showEditor.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThemeColor.bg
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(if (value.id == null) "添加爱车横幅" else "编辑爱车横幅", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                AdminTextField("标题", value.title) { draft.value = draft.value.copy(title = it) }
                AdminTextField("摘要", value.summary) { draft.value = draft.value.copy(summary = it) }
                Text(if (value.coverImage.isBlank()) "未上传封面" else "封面：${value.coverImage}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                TextButton(onClick = { imageTarget.value = VehicleBannerImageTarget.COVER; picker.launch("image/*") }) { Text("上传封面") }
                AdminChoiceChips(VehicleControlBannerOpenMode.entries, value.openMode, { it.title }) { draft.value = draft.value.copy(openMode = it) }
                when (value.openMode) {
                    VehicleControlBannerOpenMode.DIRECT ->
                        AdminNavigationTargetSummaryRow(value.targetSelection, "点击选择跳转目标", onClick = { showTargetPicker.value = true })
                    VehicleControlBannerOpenMode.LINK -> {
                        AdminTextField("链接标题", value.linkTitle) { draft.value = draft.value.copy(linkTitle = it) }
                        AdminTextField("链接地址", value.linkUrl) { draft.value = draft.value.copy(linkUrl = it) }
                    }
                    VehicleControlBannerOpenMode.DETAIL -> CustomDetailModulesEditor(
                        modules = value.detailModules,
                        onChange = { draft.value = draft.value.copy(detailModules = it) },
                        onPickImage = { moduleId ->
                            imageTarget.value = VehicleBannerImageTarget.CUSTOM_MODULE
                            pendingImageModuleId.value = moduleId
                            pendingImageIndex.value = null
                            picker.launch("image/*")
                        }
                    )
                }
                AdminTextField("优先级", value.priorityText) { draft.value = draft.value.copy(priorityText = it.filter(Char::isDigit)) }
                AdminSwitchRow("启用", value.isEnabled) { draft.value = draft.value.copy(isEnabled = it) }
                AdminSwitchRow("仅认证车主可见", value.certifiedOwnerOnly) { draft.value = draft.value.copy(certifiedOwnerOnly = it) }
                TextButton(
                    onClick = { viewModel.saveBanner(draft.value.toRequest()) { showEditor.value = false } },
                    enabled = value.canSave,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("保存横幅") }
            }
        }
    }

    if (showTargetPicker.value) {
        AdminNavigationTargetPickerSheet(
            allowedTypes = AdminNavigationTargetType.homeModuleSupportedTypes,
            onDismiss = { showTargetPicker.value = false },
            onSelect = { draft.value = draft.value.copy(targetSelection = it); showTargetPicker.value = false }
        )
    }
}
