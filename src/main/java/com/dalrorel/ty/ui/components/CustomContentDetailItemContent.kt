/*
 * Renders one detail module card of a lazy list from an index. A tap opens the module's resolved
 * target type and target id through openCustomContentTarget, with onOpenUserDetail passed along.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrorel.ty.data.api.ActiveDetailModule

internal class CustomContentDetailItemContent(
    private val items: List<Any>,
    private val onOpenUserDetail: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries must be ActiveDetailModule, or the cast throws.
        val module = items[index] as ActiveDetailModule
        CustomContentDetailModuleCard(
            module = module,
            onClick = {
            openCustomContentTarget(
                targetType = module.resolvedTargetType,
                targetId = module.targetId,
                onOpenUserDetail = onOpenUserDetail
            )
        })
    }
}
