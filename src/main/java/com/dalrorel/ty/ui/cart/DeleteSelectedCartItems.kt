/*
 * Deletes the selected cart items on the server. Only when the response is a success and its
 * result is true does it remove them locally, clear the selection, leave edit mode and notify
 * listeners.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CartItem

internal suspend fun deleteSelectedCartItems(
    apiService: ApiService,
    onCartUpdated: () -> Unit,
    selectedItems: MutableState<Set<String>>,
    cartItems: MutableState<List<CartItem>>,
    isEditing: MutableState<Boolean>
) {
    try {
        // Ids go out as one comma-separated string, e.g. {"a","b"} becomes "a,b".
        val selectedIds = selectedItems.value.joinToString(",")
        val response = apiService.deleteCartItems(selectedIds)
        if (response.isSuccess && response.data?.result == true) {
            // Reads the same selection that was sent, so this must run before the selection is
            // cleared below.
            cartItems.value = cartItems.value.filter { !selectedItems.value.contains(it.cid) }
            selectedItems.value = emptySet()
            isEditing.value = false
            CartEventBus.emit()
            onCartUpdated()
        }
    } catch (e: Exception) {
        // Failures are only printed, and local state stays unchanged.
        println("\u274c [CartView] \u5220\u9664\u5931\u8d25: " + e.message)
    }
}
