/*
 * Renders one simplified-mode rule row in a lazy list and connects its card's edit, delete and
 * enable-toggle actions to shared Compose state and the view model. Edit copies the rule into the
 * editor states through fillEditor. Delete only records the rule as pending. Toggling saves the
 * rule again with its enabled flag flipped.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.SimplifiedModeRule
import com.dalrorel.ty.viewmodel.SimplifiedModeManagerViewModel

internal class RuleItemContent(
    private val items: List<Any?>,
    private val viewModel: SimplifiedModeManagerViewModel,
    private val rulePlatformState: MutableState<String>,
    private val ruleMatchTypeState: MutableState<String>,
    private val ruleVersionState: MutableState<String>,
    private val ruleEnabledState: MutableState<Boolean>,
    private val ruleNoteState: MutableState<String>,
    private val editingRuleState: MutableState<SimplifiedModeRule?>,
    private val showEditorState: MutableState<Boolean>,
    private val pendingDeleteRuleState: MutableState<SimplifiedModeRule?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at index is not a SimplifiedModeRule, and
        // an out-of-range index throws.
        val rule = items[index] as SimplifiedModeRule
        // Each callback is remembered with the rule among its keys, so it is rebuilt when this row
        // shows a different rule. onDelete deletes nothing itself; it only stores the rule in
        // pendingDeleteRuleState.
        SimplifiedModeRuleCard(
            rule = rule,
            isSaving = viewModel.isSaving,
            onEdit = remember(rulePlatformState, ruleMatchTypeState, ruleVersionState, ruleEnabledState, ruleNoteState, rule) {
                {
                    // Passes the rule, every editor field state and the show-editor flag to
                    // fillEditor.
                    fillEditor(
                        editingRuleState,
                        rulePlatformState,
                        ruleMatchTypeState,
                        ruleVersionState,
                        ruleEnabledState,
                        ruleNoteState,
                        showEditorState,
                        rule
                    )
                }
            },
            onDelete = remember(rule) { { pendingDeleteRuleState.value = rule } },
            onToggleEnabled = remember(viewModel, rule) {
                {
                    // Non-positive ids are sent as null
                    val newId: Int? = rule.id.takeIf { it > 0 }
                    // Saves the same platform, match type, version and note with the enabled flag
                    // inverted, and a null note is sent as an empty string. For example, an
                    // enabled rule with id 0 is saved with ruleId null and enabled false.
                    viewModel.saveRule(
                        ruleId = newId,
                        platform = rule.platform,
                        matchType = rule.matchType,
                        version = rule.version,
                        enabled = !rule.isEnabled(),
                        note = rule.note.orEmpty()
                    )
                }
            }
        )
    }
}
