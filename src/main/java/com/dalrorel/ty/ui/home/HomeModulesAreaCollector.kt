/*
 * On each flow emission, re-reads the dismissed keys for the home modules area from the store,
 * then force-reloads that slot.
 */
package com.dalrorel.ty.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.CustomContentDismissStore
import com.dalrorel.ty.ui.components.CustomContentSlotState

import kotlinx.coroutines.flow.FlowCollector

internal class HomeModulesAreaCollector<T>(
    private val homeModulesAreaDismissedKeysState: MutableState<Set<String>>,
    private val context: Context,
    private val homeModulesAreaState: CustomContentSlotState
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Done before the reload, so the state already holds the current keys when the slot
        // reloads.
        homeModulesAreaDismissedKeysState.value = CustomContentDismissStore.dismissedKeys(context, "home_modules_area")
        homeModulesAreaState.load(force = true)
    }
}
