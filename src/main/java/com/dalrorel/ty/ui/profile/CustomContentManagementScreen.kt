/*
 * Lets an admin manage custom content: the display slots, the component library and templates that
 * start new components, all loaded once from CustomContentManagementViewModel and shown in three
 * tabs. A component is edited as a ComponentEditorDraft held in screen state and turned into a
 * save request only when saved. Its items are edited in a second sheet through the shared
 * itemDraft state, which the image picker and the navigation-target picker also write into. On
 * item save, the item is merged back into the component draft. Before the picker launches, the
 * pending image states must be set, because the upload reads them to know where the picked image
 * belongs. Each slot card keeps its own unsaved choices and saves them on its own.
 */
package com.dalrorel.ty.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.CustomContentComponent
import com.dalrorel.ty.data.api.CustomContentComponentSaveRequest
import com.dalrorel.ty.data.api.CustomContentComponentType
import com.dalrorel.ty.data.api.CustomContentItem
import com.dalrorel.ty.data.api.CustomContentLayoutStyle
import com.dalrorel.ty.data.api.CustomContentOpenMode
import com.dalrorel.ty.data.api.CustomContentScrollMode
import com.dalrorel.ty.data.api.CustomContentSlotPayload
import com.dalrorel.ty.data.api.CustomContentSlotSaveRequest
import com.dalrorel.ty.ui.components.AdminNavigationTargetPickerSheet
import com.dalrorel.ty.ui.components.AdminNavigationTargetSummaryRow
import com.dalrorel.ty.ui.components.AdminNavigationTargetType
import com.dalrorel.ty.ui.components.UnifiedExternalAppTarget
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.CustomContentManagementViewModel
import kotlinx.coroutines.launch

/** Where an uploaded image of the item editor goes. */
internal enum class CustomContentImageTarget { ItemCover, DetailModuleImage }

/**
 * These labels are top-level lambdas so the same button content can be passed as the `content`
 * slot of any TextButton in this file.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消", color = ThemeColor.fontSecondary) }
private val saveComponentLabel: @Composable RowScope.() -> Unit = { Text(text = "保存组件") }
private val saveItemLabel: @Composable RowScope.() -> Unit = { Text(text = "保存内容") }
private val moveUpLabel: @Composable RowScope.() -> Unit = { Text(text = "上移", fontSize = 12.sp) }
private val moveDownLabel: @Composable RowScope.() -> Unit = { Text(text = "下移", fontSize = 12.sp) }
private val removeLabel: @Composable RowScope.() -> Unit = { Text(text = "移除", color = ThemeColor.fontSecondary, fontSize = 12.sp) }
private val saveSlotLabel: @Composable RowScope.() -> Unit = { Text(text = "保存模块", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

/** The component being edited: null id for a new one. */
private data class ComponentEditorDraft(
    val id: Int? = null,
    val title: String = "",
    val subtitle: String = "",
    val type: CustomContentComponentType = CustomContentComponentType.CUSTOM_CARDS,
    val layoutStyle: CustomContentLayoutStyle = CustomContentLayoutStyle.BANNER,
    val columns: String = "1",
    val scrollMode: CustomContentScrollMode = CustomContentScrollMode.NONE,
    val priority: String = "100",
    val isEnabled: Boolean = true,
    val certifiedOwnerOnly: Boolean = false,
    val items: List<CustomContentItem> = emptyList(),
) {
    /**
     * Text fields are trimmed, and numeric strings fall back when they do not parse. An empty
     * columns field gives 1, and "99999999999" overflows Int, so toIntOrNull also gives 1.
     * Priority falls back to 100 the same way. Items are sent only for CUSTOM_CARDS and
     * MESSAGE_SESSION, so items left in the draft after switching to another type are dropped from
     * the request. The Boolean switches become 1 or 0.
     */
    fun toRequest() = CustomContentComponentSaveRequest(
        id = id, title = title.trim(), subtitle = subtitle.trim(), componentType = type.rawValue,
        layoutStyle = layoutStyle.rawValue, columns = columns.toIntOrNull() ?: 1, scrollMode = scrollMode.rawValue,
        items = if (type == CustomContentComponentType.CUSTOM_CARDS || type == CustomContentComponentType.MESSAGE_SESSION) items else emptyList(),
        priority = priority.toIntOrNull() ?: 100, isEnabled = if (isEnabled) 1 else 0, certifiedOwnerOnly = if (certifiedOwnerOnly) 1 else 0
    )

    companion object {
        // Arguments are positional and follow the constructor order, so reordering the draft's
        // fields breaks this mapping. Numbers become strings for the text fields, and any stored
        // flag above 0 counts as on.
        fun from(component: CustomContentComponent) = ComponentEditorDraft(
            component.id, component.title, component.subtitle, component.componentTypeEnum, component.layoutStyleEnum,
            component.columns.toString(), component.scrollModeEnum, component.priority.toString(), component.isEnabled > 0,
            component.certifiedOwnerOnly > 0, component.items
        )
    }
}

/**
 * 自定义内容管理: the display slots of the app (which components each shows), the component library (components
 * with their content items) and the built-in components.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomContentManagementScreen(onBack: () -> Unit) {
    // All editor state lives at screen level so the component sheet, the item sheet, the target
    // picker and the delete dialog can be open over one another and share drafts.
    val viewModel = viewModel<CustomContentManagementViewModel>()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeTab = remember { mutableStateOf(CustomContentTab.Slots) }
    val componentDraft = remember { mutableStateOf<ComponentEditorDraft?>(null) }
    val itemDraft = remember { mutableStateOf(CustomContentItemEditorDraft.empty()) }
    val showItemEditor = remember { mutableStateOf(false) }
    val showTargetPicker = remember { mutableStateOf(false) }
    // These three pending values tell the upload where to put the picked image. Each launch sets
    // them first, because the picker result arrives later and carries only the uri.
    val pendingImageTarget = remember { mutableStateOf<CustomContentImageTarget?>(null) }
    val pendingDetailModuleId = remember { mutableStateOf<String?>(null) }
    // It is reset to null before a module image pick, so an index left over from an earlier pick
    // cannot carry into this one.
    val pendingDetailImageIndex = remember { mutableStateOf<Int?>(null) }
    val pendingDeleteComponent = remember { mutableStateOf<CustomContentComponent?>(null) }
    // A cancelled pick returns a null uri and does nothing. Otherwise the upload runs in the
    // composition's coroutine scope, so it is cancelled if the screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadPickedImage(context, uri, pendingImageTarget, itemDraft, pendingDetailModuleId, pendingDetailImageIndex)
        }
    }

    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadAll() }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        AdminTopBar("自定义内容管理", onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // "已配置" counts only slots that resolve to at least one component. For example, 5
                // slots of which 2 have resolved components show "展示位置 5" and "已配置 2".
                val tags = listOf(
                    "组件 ${viewModel.components.size}",
                    "展示位置 ${viewModel.slots.size}",
                    "已配置 ${viewModel.slots.count { it.resolvedComponents.isNotEmpty() }}"
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // CustomContentHeroCardTag returns an item-scope lambda that is invoked here
                    // with the row index.
                    items(tags.size) { CustomContentHeroCardTag(tags).invoke(this, it) }
                }
                // An error line appears only while the view model holds a non-blank message.
                if (viewModel.errorMessage.isNotBlank()) Text(viewModel.errorMessage, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                val tabs = CustomContentTab.entries
                LazyRow(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(tabs.size) { CustomContentTabItem(tabs, activeTab).invoke(this, it) }
                }
            }
            when (activeTab.value) {
                CustomContentTab.Slots -> {
                    val slots = viewModel.slots
                    // Rows are keyed by slotKey, so slot keys must be unique; LazyColumn throws on
                    // duplicate keys.
                    items(slots.size, key = { slots[it].slotKey }) { index ->
                        SlotCard(slots[index], viewModel)
                    }
                }
                CustomContentTab.Components -> {
                    item {
                        // A fresh draft has a null id, which is what makes the sheet title read
                        // "新建组件" and marks the save as a create.
                        TextButton(onClick = { componentDraft.value = ComponentEditorDraft() }) { Text("新建组件") }
                    }
                    val components = viewModel.components
                    // Keying by component id keeps each row's state attached to its component when
                    // the list is reordered or reloaded.
                    items(components.size, key = { components[it].id }) { index ->
                        val component = components[index]
                        Column {
                            AdminRecordCard(
                                title = component.title.ifBlank { "未命名组件" },
                                lines = listOf(
                                    "${component.componentTypeEnum.title} · ${component.layoutStyleEnum.title} · 内容 ${component.items.size} 条",
                                    component.subtitle
                                ),
                                actions = listOf(
                                    "编辑" to { componentDraft.value = ComponentEditorDraft.from(component) },
                                    "删除" to { pendingDeleteComponent.value = component }
                                )
                            )
                            // The horizontal preview row is emitted only when the component has
                            // items, so an empty component takes no space.
                            if (component.items.isNotEmpty()) {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    items(component.items.size) { CustomContentComponentCardItem(component.items).invoke(this, it) }
                                }
                            }
                        }
                    }
                }
                CustomContentTab.Templates -> {
                    // CUSTOM_CARDS is left out because it is the default type of the "新建组件"
                    // button; each other type is offered as a template.
                    val templates = CustomContentComponentType.entries.filter { it != CustomContentComponentType.CUSTOM_CARDS }
                    items(templates.size) { index ->
                        val type = templates[index]
                        AdminRecordCard(
                            title = type.title,
                            lines = listOf(type.subtitle),
                            actions = listOf("创建组件" to {
                                // The template prefills title, subtitle and type and leaves the id
                                // null, so saving creates a new component.
                                componentDraft.value = ComponentEditorDraft(title = type.title, subtitle = type.subtitle, type = type)
                            })
                        )
                    }
                }
            }
        }
    }

    // The sheet exists only while a draft is set, and dismissing it sets the draft to null, which
    // discards unsaved edits.
    componentDraft.value?.let { draft ->
        ModalBottomSheet(
            onDismissRequest = { componentDraft.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThemeColor.bg
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each edit replaces the whole draft with a copy. The copy is built from the
                // `draft` captured in this composition, and the state change recomposes the sheet
                // with the new value.
                val update: (ComponentEditorDraft) -> Unit = { componentDraft.value = it }
                Text(if (draft.id == null) "新建组件" else "编辑组件", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                AdminTextField("组件标题", draft.title) { update(draft.copy(title = it)) }
                AdminTextField("副标题", draft.subtitle) { update(draft.copy(subtitle = it)) }
                AdminChoiceChips(CustomContentComponentType.entries, draft.type, { it.title }) { update(draft.copy(type = it)) }
                // The layout, scroll, column and item controls appear only for the two types whose
                // items toRequest sends.
                if (draft.type == CustomContentComponentType.CUSTOM_CARDS || draft.type == CustomContentComponentType.MESSAGE_SESSION) {
                    AdminChoiceChips(CustomContentLayoutStyle.entries, draft.layoutStyle, { it.title }) { update(draft.copy(layoutStyle = it)) }
                    AdminChoiceChips(CustomContentScrollMode.entries, draft.scrollMode, { it.title }) { update(draft.copy(scrollMode = it)) }
                    // Only digits are kept, but the field can still be empty or overflow;
                    // toRequest then falls back to 1 column.
                    AdminTextField("列数", draft.columns) { update(draft.copy(columns = it.filter(Char::isDigit))) }
                    draft.items.forEachIndexed { index, item ->
                        Column(modifier = Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(8.dp)) {
                            Text(item.title.ifBlank { "内容 ${index + 1}" }, color = ThemeColor.font, fontSize = 14.sp)
                            Text(item.openModeEnum.title, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                            Row {
                                // Editing loads a copy of the item into the shared itemDraft. The
                                // item editor's save later matches it back by id.
                                TextButton(onClick = { itemDraft.value = CustomContentItemEditorDraft.fromItem(item); showItemEditor.value = true }) { Text("编辑", fontSize = 12.sp) }
                                // The enabled bounds keep index + by inside the list for move. The
                                // first row cannot move up, and the last row cannot move down.
                                TextButton(onClick = { update(draft.copy(items = draft.items.move(index, -1))) }, enabled = index > 0, content = moveUpLabel)
                                TextButton(onClick = { update(draft.copy(items = draft.items.move(index, 1))) }, enabled = index < draft.items.lastIndex, content = moveDownLabel)
                                // Removal is by position, so two equal items are removed one at a
                                // time.
                                TextButton(onClick = { update(draft.copy(items = draft.items.filterIndexed { i, _ -> i != index })) }, content = removeLabel)
                            }
                        }
                    }
                    // A new item starts from an empty draft; on save it is appended, unless its id
                    // matches an item already in the draft.
                    TextButton(onClick = { itemDraft.value = CustomContentItemEditorDraft.empty(); showItemEditor.value = true }) { Text("添加内容") }
                }
                AdminTextField("优先级", draft.priority) { update(draft.copy(priority = it.filter(Char::isDigit))) }
                AdminSwitchRow("启用", draft.isEnabled) { update(draft.copy(isEnabled = it)) }
                AdminSwitchRow("仅认证车主可见", draft.certifiedOwnerOnly) { update(draft.copy(certifiedOwnerOnly = it)) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { componentDraft.value = null }, modifier = Modifier.weight(1f), content = cancelLabel)
                    // The button is disabled while the view model is saving, to prevent a second
                    // submit. The sheet closes only through the callback handed to saveComponent,
                    // so it stays open until the view model invokes that callback.
                    TextButton(
                        onClick = { viewModel.saveComponent(draft.toRequest()) { componentDraft.value = null } },
                        enabled = !viewModel.isSaving,
                        modifier = Modifier.weight(1f),
                        content = saveComponentLabel
                    )
                }
            }
        }
    }

    // The item editor gets the MutableState itself, not its value, so the image upload and the
    // target picker can write into the same draft while the sheet is open.
    if (showItemEditor.value) {
        CustomContentItemEditor(
            draft = itemDraft,
            onPickCover = { pendingImageTarget.value = CustomContentImageTarget.ItemCover; picker.launch("image/*") },
            onPickModuleImage = { moduleId ->
                pendingImageTarget.value = CustomContentImageTarget.DetailModuleImage
                pendingDetailModuleId.value = moduleId
                pendingDetailImageIndex.value = null
                picker.launch("image/*")
            },
            onPickTarget = { showTargetPicker.value = true },
            onDismiss = { showItemEditor.value = false },
            onSave = {
                val item = itemDraft.value.toItem()
                componentDraft.value?.let { draft ->
                    val replaced = draft.items.any { it.id == item.id }
                    // An item whose id matches an existing one replaces it in place and keeps its
                    // position; any other item is appended to the end. When no component draft is
                    // open, the item is not stored anywhere, and only the sheet closes.
                    componentDraft.value = draft.copy(items = if (replaced) draft.items.map { if (it.id == item.id) item else it } else draft.items + item)
                }
                showItemEditor.value = false
            }
        )
    }

    // The selected target is written into the item draft's targetSelection, which the DIRECT open
    // mode shows in its summary row.
    if (showTargetPicker.value) {
        AdminNavigationTargetPickerSheet(
            allowedTypes = AdminNavigationTargetType.homeModuleSupportedTypes,
            onDismiss = { showTargetPicker.value = false },
            onSelect = { itemDraft.value = itemDraft.value.copy(targetSelection = it); showTargetPicker.value = false }
        )
    }

    // The dialog clears its pending component before calling delete, so it closes at once and a
    // second tap cannot delete twice.
    pendingDeleteComponent.value?.let { component ->
        AlertDialog(
            onDismissRequest = { pendingDeleteComponent.value = null },
            confirmButton = { TextButton(onClick = { pendingDeleteComponent.value = null; viewModel.deleteComponent(component.id) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDeleteComponent.value = null }, content = cancelLabel) },
            title = { Text("删除组件「${component.title}」？") }
        )
    }
}

/**
 * Removes the element and then inserts it at index + by in the shortened list, so by must keep
 * that index within 0..lastIndex. For example, [A,B,C].move(0, 1) removes A to give [B,C], then
 * inserts it at 1 to give [B,A,C]. [A,B,C].move(2, -1) gives [A,C,B].
 */
private fun <T> List<T>.move(index: Int, by: Int): List<T> =
    toMutableList().also { it.add(index + by, it.removeAt(index)) }

/** One display slot: its components (one, or an ordered list for a multi slot), its switch and its save. */
@Composable
private fun SlotCard(slot: CustomContentSlotPayload, viewModel: CustomContentManagementViewModel) {
    // Keying remember on slot resets the local choices whenever a new slot payload arrives, for
    // example after a reload, which discards unsaved edits.
    val chosen = remember(slot) { mutableStateOf(slot.resolvedComponents.map { it.id }) }
    // A slot with no isEnabled value is shown as enabled.
    val enabled = remember(slot) { mutableStateOf((slot.isEnabled ?: 1) > 0) }
    // The lookup map is rebuilt from the current component list. A chosen id that is no longer in
    // the list is shown as "组件 #id".
    val byId = viewModel.components.associateBy { it.id }
    Column(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(slot.slotTitle, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(slot.slotDescription, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        // A multi slot keeps an ordered list of ids; a single slot uses the same list but holds at
        // most one id.
        if (slot.isMultiSlot) {
            chosen.value.forEachIndexed { index, id ->
                Row {
                    Text(byId[id]?.title ?: "组件 #$id", modifier = Modifier.weight(1f).padding(top = 12.dp), color = ThemeColor.font, fontSize = 13.sp)
                    TextButton(onClick = { chosen.value = chosen.value.move(index, -1) }, enabled = index > 0, content = moveUpLabel)
                    TextButton(onClick = { chosen.value = chosen.value.move(index, 1) }, enabled = index < chosen.value.lastIndex, content = moveDownLabel)
                    TextButton(onClick = { chosen.value = chosen.value.filterIndexed { i, _ -> i != index } }, content = removeLabel)
                }
            }
            // Only components not already chosen are offered, so an id cannot be added twice. The
            // selected value is null so no chip shows as selected, and tapping a chip appends its
            // id to the end.
            AdminChoiceChips<CustomContentComponent?>(viewModel.components.filter { it.id !in chosen.value }, null, { "+ ${it?.title}" }) { added ->
                added?.let { chosen.value = chosen.value + it.id }
            }
        } else {
            // The null option comes first and stands for showing nothing. With no chosen id, or
            // with an id missing from byId, the lookup gives null, so the "不展示" chip shows as
            // selected.
            AdminChoiceChips(listOf<CustomContentComponent?>(null) + viewModel.components, byId[chosen.value.firstOrNull()], { it?.title ?: "不展示" }) {
                // Choosing the null option empties the list; any other choice replaces it with
                // that one id.
                chosen.value = listOfNotNull(it?.id)
            }
        }
        AdminSwitchRow("启用此位置", enabled.value) { enabled.value = it }
        // A multi slot sends the whole ordered id list; a single slot sends only its first id,
        // which is null when nothing is chosen.
        TextButton(
            onClick = {
                viewModel.saveSlot(
                    if (slot.isMultiSlot) CustomContentSlotSaveRequest(slot.slotKey, componentIds = chosen.value, isEnabled = if (enabled.value) 1 else 0)
                    else CustomContentSlotSaveRequest(slot.slotKey, componentId = chosen.value.firstOrNull(), isEnabled = if (enabled.value) 1 else 0)
                )
            },
            enabled = !viewModel.isSaving,
            modifier = Modifier.fillMaxWidth(),
            content = saveSlotLabel
        )
    }
}

/** The editor of one content item: cover, texts, where a tap opens, and its switches; saving needs [CustomContentItemEditorDraft.canSave]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomContentItemEditor(
    draft: MutableState<CustomContentItemEditorDraft>,
    onPickCover: () -> Unit,
    onPickModuleImage: (String) -> Unit,
    onPickTarget: () -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // `value` is the draft at this recomposition. Every edit copies it and writes the copy back
    // through update.
    val value = draft.value
    val update: (CustomContentItemEditorDraft) -> Unit = { draft.value = it }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("编辑内容", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The cover line shows the stored cover value as text; an upload changes it through
            // the shared draft.
            Text(if (value.coverImage.isBlank()) "未上传封面" else "封面：${value.coverImage}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            TextButton(onClick = onPickCover) { Text("上传封面") }
            AdminTextField("标题", value.title) { update(value.copy(title = it)) }
            AdminTextField("摘要", value.summary) { update(value.copy(summary = it)) }
            AdminTextField("展示价格", value.displayPrice) { update(value.copy(displayPrice = it)) }
            AdminChoiceChips(CustomContentOpenMode.entries, value.openMode, { it.title }) { update(value.copy(openMode = it)) }
            // Only the fields of the current open mode are shown. Fields of other modes stay in
            // the draft, so switching modes back and forth keeps what was typed.
            when (value.openMode) {
                CustomContentOpenMode.DIRECT -> AdminNavigationTargetSummaryRow(value.targetSelection, "点击选择跳转目标", onClick = onPickTarget)
                // Module image picks pass the module id up, so the upload knows which detail
                // module gets the image.
                CustomContentOpenMode.DETAIL -> CustomDetailModulesEditor(value.detailModules, { update(value.copy(detailModules = it)) }, onPickModuleImage)
                CustomContentOpenMode.APP -> {
                    AdminChoiceChips(UnifiedExternalAppTarget.entries, value.externalAppTarget, { it.title }) { update(value.copy(externalAppTarget = it)) }
                    AdminTextField("链接标题", value.linkTitle) { update(value.copy(linkTitle = it)) }
                    // The link field's label comes from the chosen external app's placeholder, so
                    // it changes with the app.
                    AdminTextField(value.externalAppTarget.placeholder, value.linkUrl) { update(value.copy(linkUrl = it)) }
                }
                CustomContentOpenMode.LINK, CustomContentOpenMode.BROWSER -> {
                    AdminTextField("链接标题", value.linkTitle) { update(value.copy(linkTitle = it)) }
                    AdminTextField("链接地址", value.linkUrl) { update(value.copy(linkUrl = it)) }
                }
            }
            AdminSwitchRow("启用", value.isEnabled) { update(value.copy(isEnabled = it)) }
            AdminSwitchRow("仅认证车主可见", value.certifiedOwnerOnly) { update(value.copy(certifiedOwnerOnly = it)) }
            AdminSwitchRow("点击后隐藏", value.dismissOnTap) { update(value.copy(dismissOnTap = it)) }
            AdminSwitchRow("显示角标", value.showBadge) { update(value.copy(showBadge = it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = cancelLabel)
                // Saving stays disabled until the draft's canSave is true; the merge into the
                // component happens in the caller's onSave.
                TextButton(onClick = onSave, enabled = value.canSave, modifier = Modifier.weight(1f), content = saveItemLabel)
            }
        }
    }
}
