/*
 * Flow collector that, on each emitted Unit, reloads the stored dismissed keys for the slot and
 * then forces the slot state to load.
 */
package com.dalrorel.ty.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CustomContentDismissStore
import kotlinx.coroutines.flow.FlowCollector

internal class CustomContentSlotLoadCollector<T>(
    private val context: Context,
    private val slotKey: String,
    private val slotState: CustomContentSlotState,
    private val locallyDismissedKeys: MutableState<Set<String>>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The dismissed set is replaced before the forced load begins, so it is already current
        // when loading starts.
        locallyDismissedKeys.value = CustomContentDismissStore.dismissedKeys(context, slotKey)
        slotState.load(force = true)
    }
}
