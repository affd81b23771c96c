/*
 * Renders the module at a list index as a banner card. Tapping the card passes that module's
 * resolved target type and target id to onOpenTarget.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrorel.ty.data.api.ActiveDetailModule

class DetailModuleItemContent(
    private val items: List<ActiveDetailModule>,
    private val onOpenTarget: (String, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val module = items[index]
        VehicleControlBannerModuleCard(module) {
            onOpenTarget(module.resolvedTargetType, module.targetId)
        }
    }
}
