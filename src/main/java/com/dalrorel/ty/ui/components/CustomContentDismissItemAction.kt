/*
 * Sends a dismiss request for one item to the home module API service, identified by slot key,
 * component id and item id.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.CustomContentComponent
import com.dalrorel.ty.data.api.CustomContentItem

internal class CustomContentDismissItemAction(
    private val slotKey: String,
    private val component: CustomContentComponent,
    private val item: CustomContentItem
) {
    suspend fun dismiss() {
        // runCatching discards any failure, so the caller gets no error and nothing is retried.
        runCatching {
            val request = mapOf("slot_key" to slotKey, "component_id" to component.id.toString(), "item_id" to item.id)
            DalrorelApplication.homeModuleApiService.dismissCustomContentItem(request)
        }
    }
}
