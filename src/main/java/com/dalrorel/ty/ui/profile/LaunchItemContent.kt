/*
 * Renders one row of a lazy list of launch configurations as a LaunchConfigCard. The instance
 * holds the list, the view model and the editor's MutableState holders. Calling it with an index
 * looks up the item and builds three callbacks for the card. Edit copies the item into those
 * shared states through fillEditor. Disable and delete pass the item to the view model.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.LaunchConfig
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.UnifiedExternalAppTarget
import com.dalrorel.ty.viewmodel.LaunchManagerViewModel

class LaunchItemContent(
    private val items: List<LaunchConfig>,
    private val viewModel: LaunchManagerViewModel,
    private val editingItemState: MutableState<LaunchConfig?>,
    private val typeState: MutableState<String>,
    private val mediaUrlState: MutableState<String>,
    private val coverUrlState: MutableState<String>,
    private val priorityState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
    private val isAdState: MutableState<Boolean>,
    private val skipSecondsState: MutableState<String>,
    private val autoEnterSecondsState: MutableState<String>,
    private val actionTypeState: MutableState<String>,
    private val actionValueState: MutableState<String>,
    private val actionTargetSelectionState: MutableState<AdminNavigationTargetSelection>,
    private val externalAppTargetState: MutableState<UnifiedExternalAppTarget>,
    private val isFixedState: MutableState<Boolean>,
    private val startTimeState: MutableState<String>,
    private val endTimeState: MutableState<String>,
    private val showEditorState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on item only, so the lambda is reused across recompositions until the row shows
        // another item; the state holders are constructor vals and do not change for this
        // instance.
        val editItem : () -> Unit = remember(item) { { fillEditor(editingItemState, typeState, mediaUrlState, coverUrlState, priorityState, enabledState, isAdState, skipSecondsState, autoEnterSecondsState, actionTypeState, actionValueState, actionTargetSelectionState, externalAppTargetState, isFixedState, startTimeState, endTimeState, showEditorState, item) } }
        // Cached like the edit callback, but also keyed on viewModel.
        val deleteItem : () -> Unit = remember(viewModel, item) { { viewModel.deleteItem(item) } }
        val disableItem : () -> Unit = remember(viewModel, item) { { viewModel.disableItem(item) } }
        LaunchConfigCard(item = item, onEdit = editItem, onDisable = disableItem, onDelete = deleteItem)
    }
}
