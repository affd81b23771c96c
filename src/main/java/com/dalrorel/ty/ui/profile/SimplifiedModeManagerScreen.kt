/*
 * Lets an admin view and edit the simplified mode configuration of one project code at a time: its
 * base switch and its version rules. SimplifiedModeManagerViewModel loads, holds and saves the
 * configuration, while this screen keeps the rule editor's fields in remembered states. Adding a
 * rule resets those states, and fillEditor copies an existing rule into them. Saving sends
 * editingRule's id, or null for a new rule, and deleting waits in pendingDeleteRule until the
 * dialog is answered.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.SimplifiedModeRule
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.SimplifiedModeProjectStore
import com.dalrorel.ty.viewmodel.SimplifiedModeManagerViewModel

/**
 * Rules store the key, and the editor's chips show the label.
 */
private val rulePlatforms = listOf("all" to "全部", "android" to "Android", "ios" to "iOS")
/**
 * Only exact is listed, and the editor has no chooser for it. A new rule is always saved with
 * exact, while an edited rule keeps the type that fillEditor copied.
 */
private val ruleMatchTypes = listOf("exact" to "等于")

/**
 * 精简模式管理: per project code, the base switch and the version rules (create, edit, enable, delete).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimplifiedModeManagerScreen(onBack: () -> Unit) {
    val viewModel = viewModel<SimplifiedModeManagerViewModel>()
    // Seeded once from the current project code. After that, both typing and picking a chip write
    // it.
    val projectText = remember { mutableStateOf(viewModel.currentProjectCode) }
    val rulePlatform = remember { mutableStateOf("all") }
    val ruleMatchType = remember { mutableStateOf("exact") }
    val ruleVersion = remember { mutableStateOf("") }
    val ruleEnabled = remember { mutableStateOf(true) }
    val ruleNote = remember { mutableStateOf("") }
    val editingRule = remember { mutableStateOf<SimplifiedModeRule?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val pendingDeleteRule = remember { mutableStateOf<SimplifiedModeRule?>(null) }

    // Loads once, when the screen first composes, with no project argument.
    LaunchedEffect(Unit) { viewModel.load() }

    val config = viewModel.config
    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        AdminTopBar("精简模式管理", onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            item {
                // The stored project codes are read on every composition of this item. Picking a
                // chip both fills the text field and loads that project.
                AdminChoiceChips(SimplifiedModeProjectStore.load(), viewModel.currentProjectCode, { it }) {
                    projectText.value = it
                    viewModel.load(it)
                }
                AdminTextField("项目代码", projectText.value) { projectText.value = it }
                // Typing alone loads nothing. The typed code, untrimmed, is loaded only when this
                // is pressed.
                TextButton(onClick = { viewModel.load(projectText.value) }) { Text("切换项目") }
                // With no config loaded, the switch reads as off and the line below reads 完整模式.
                AdminSwitchRow("基础开关", config?.getBaseEnabledBoolean() == true) { viewModel.updateBaseEnabled(it) }
                Text(
                    "当前生效：${if (config?.getEffectiveEnabled() == true) "精简模式" else "完整模式"}",
                    color = ThemeColor.fontSecondary, fontSize = 12.sp
                )
                // Clearing editingRule makes the next save create a rule, and every field goes
                // back to its default.
                TextButton(onClick = {
                    editingRule.value = null; rulePlatform.value = "all"; ruleMatchType.value = "exact"
                    ruleVersion.value = ""; ruleEnabled.value = true; ruleNote.value = ""; showEditor.value = true
                }) { Text("新增规则") }
            }
            // Rule ids are the list keys, so they must be unique within one config. No config
            // gives an empty list.
            val rules = config?.rules.orEmpty()
            // RuleItemContent returns the row's content, which is invoked with this item scope and
            // the index.
            items(rules.size, key = { rules[it].id }) { index ->
                RuleItemContent(
                    rules, viewModel, rulePlatform, ruleMatchType, ruleVersion, ruleEnabled, ruleNote, editingRule, showEditor, pendingDeleteRule
                ).invoke(this, index)
            }
        }
    }

    // skipPartiallyExpanded opens the editor at full height.
    if (showEditor.value) {
        ModalBottomSheet(
            onDismissRequest = { showEditor.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThemeColor.bg
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (editingRule.value == null) "新增规则" else "编辑规则", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The chips show labels but store keys, and each label is looked up in
                // rulePlatforms by its key.
                AdminChoiceChips(rulePlatforms.map { it.first }, rulePlatform.value, { key -> rulePlatforms.first { it.first == key }.second }) { rulePlatform.value = it }
                AdminTextField("版本号", ruleVersion.value) { ruleVersion.value = it }
                AdminTextField("备注", ruleNote.value) { ruleNote.value = it }
                AdminSwitchRow("启用精简模式", ruleEnabled.value) { ruleEnabled.value = it }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { showEditor.value = false }, modifier = Modifier.weight(1f)) { Text("取消") }
                    // Disabled while isSaving. The note is trimmed before sending, and the sheet
                    // closes only when saveRule invokes the callback.
                    TextButton(enabled = !viewModel.isSaving, modifier = Modifier.weight(1f), onClick = {
                        viewModel.saveRule(
                            ruleId = editingRule.value?.id,
                            platform = rulePlatform.value,
                            matchType = ruleMatchType.value,
                            version = ruleVersion.value,
                            enabled = ruleEnabled.value,
                            note = ruleNote.value.trim()
                        ) { showEditor.value = false }
                    }) { Text("保存规则") }
                }
            }
        }
    }

    // The rule is cleared from state before deleteRule runs, so the dialog closes at once.
    pendingDeleteRule.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { pendingDeleteRule.value = null },
            confirmButton = { TextButton(onClick = { pendingDeleteRule.value = null; viewModel.deleteRule(rule.id) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDeleteRule.value = null }) { Text("取消") } },
            title = { Text("删除规则 ${rule.version}？") }
        )
    }
}

@Composable
internal fun SimplifiedModeRuleCard(
    rule: SimplifiedModeRule,
    isSaving: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleEnabled: () -> Unit
) {
    // For platform android, match type exact and version 2.3.0, the title reads android · 等于
    // 2.3.0, and an unlisted match type shows its raw key. A null note still adds an empty line.
    // While saving, the card offers no actions.
    AdminRecordCard(
        title = "${rule.platform} · ${ruleMatchTypes.firstOrNull { it.first == rule.matchType }?.second ?: rule.matchType} ${rule.version}",
        lines = listOf(if (rule.isEnabled()) "精简模式" else "完整模式", rule.note.orEmpty()),
        actions = if (isSaving) emptyList() else listOf("编辑" to onEdit, (if (rule.isEnabled()) "关闭" else "开启") to onToggleEnabled, "删除" to onDelete)
    )
}

/** Copies [rule] into the editor's states and opens the editor. */
internal fun fillEditor(
    editingRule: MutableState<SimplifiedModeRule?>,
    platform: MutableState<String>,
    matchType: MutableState<String>,
    version: MutableState<String>,
    enabled: MutableState<Boolean>,
    note: MutableState<String>,
    showEditor: MutableState<Boolean>,
    rule: SimplifiedModeRule
) {
    // Keeping the rule here makes the next save pass its id, so the save updates this rule instead
    // of creating one.
    editingRule.value = rule
    platform.value = rule.platform
    matchType.value = rule.matchType
    version.value = rule.version
    enabled.value = rule.isEnabled()
    // A null note becomes an empty field.
    note.value = rule.note.orEmpty()
    showEditor.value = true
}
