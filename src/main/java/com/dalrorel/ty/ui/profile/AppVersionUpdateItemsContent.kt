/*
 * Turns a list of admin version updates into per-index card content for a lazy list. Invoking an
 * instance with an index looks up that item, builds remembered callbacks and renders
 * VersionUpdateCard. The editor's form state lives in MutableState holders supplied by the caller.
 * Editing hands all of them to fillEditor with the tapped item, deleting only stores the item in
 * pendingDeleteItem, and toggling goes straight to viewModel.toggleEnabled.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.api.AdminVersionUpdate
import com.dalrorel.ty.viewmodel.AppVersionUpdateManagerViewModel

// Renders one version update card with its edit, delete and enable-toggle actions.
internal class AppVersionUpdateItemsContent(
    private val items: List<AdminVersionUpdate>,
    private val viewModel: AppVersionUpdateManagerViewModel,
    private val editingItem: MutableState<AdminVersionUpdate?>,
    private val version: MutableState<String>,
    private val title: MutableState<String>,
    private val platform: MutableState<String>,
    private val updateItemsText: MutableState<String>,
    private val appStoreUrl: MutableState<String>,
    private val isForce: MutableState<Boolean>,
    private val isEnabled: MutableState<Boolean>,
    private val packageName: MutableState<String>,
    private val androidApkUrl: MutableState<String>,
    private val androidApkSha256: MutableState<String>,
    private val androidApkSize: MutableState<String>,
    private val androidPatchUrl: MutableState<String>,
    private val androidPatchSha256: MutableState<String>,
    private val androidPatchSize: MutableState<String>,
    private val androidPatchType: MutableState<String>,
    private val androidPatchBaseCode: MutableState<String>,
    private val androidSilent: MutableState<Boolean>,
    private val rolloutPercent: MutableState<String>,
    private val grayUids: MutableState<String>,
    private val minVersionCode: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val pendingDeleteItem: MutableState<AdminVersionUpdate?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Only item is a key, so the lambda keeps the state holders it captured first until the
        // item at this position changes.
        val onOpenEdit = remember(item) {
            {
                // fillEditor receives the item together with every form holder and showEditor in
                // one call, so their updates are decided there.
                fillEditor(
                    item = item,
                    editingItem = editingItem,
                    version = version,
                    title = title,
                    platform = platform,
                    updateItemsText = updateItemsText,
                    appStoreUrl = appStoreUrl,
                    isForce = isForce,
                    isEnabled = isEnabled,
                    packageName = packageName,
                    androidApkUrl = androidApkUrl,
                    androidApkSha256 = androidApkSha256,
                    androidApkSize = androidApkSize,
                    androidPatchUrl = androidPatchUrl,
                    androidPatchSha256 = androidPatchSha256,
                    androidPatchSize = androidPatchSize,
                    androidPatchType = androidPatchType,
                    androidPatchBaseCode = androidPatchBaseCode,
                    androidSilent = androidSilent,
                    rolloutPercent = rolloutPercent,
                    grayUids = grayUids,
                    minVersionCode = minVersionCode,
                    showEditor = showEditor
                )
            }
        }
        // Nothing is removed or sent to the view model here; the item is only recorded for
        // whatever reads pendingDeleteItem.
        val onDelete = remember(item) { { pendingDeleteItem.value = item } }
        // viewModel is also a key, so a new view model instance gets a fresh lambda aimed at it.
        val onToggleEnabled = remember(viewModel, item) { { viewModel.toggleEnabled(item) } }

        // While item is unchanged, the same lambda instances are passed, so the card's parameters
        // stay equal across recompositions.
        VersionUpdateCard(
            item = item,
            onEdit = onOpenEdit,
            onDelete = onDelete,
            onToggleEnabled = onToggleEnabled
        )
    }
}
