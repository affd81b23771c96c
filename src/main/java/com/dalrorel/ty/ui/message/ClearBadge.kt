/*
 * Asks the home module API to clear one custom-content badge, identified by slot, component and
 * item.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.DalrorelApplication

internal suspend fun clearBadge(slotKey: String, componentId: Int, itemId: String) {
    // Any exception from the request is swallowed, so callers never see a failure.
    runCatching {
        DalrorelApplication.homeModuleApiService.clearCustomContentBadge(
            mapOf(
                "slot_key" to slotKey,
                "component_id" to componentId.toString(),
                "item_id" to itemId,
            )
        )
    }
}
