/*
 * Renders the row for one trip plan in a lazy list, looked up by index, with a click callback that
 * selects that plan.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.TripPlanSummary

class TripPlanPickerItemContent(
    private val items: List<TripPlanSummary>,
    private val onSelect: (TripPlanSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val plan = items[index]
        // The remembered click lambda is rebuilt only when onSelect or plan changes.
        TripPlanPickerRow(
            plan,
            remember(onSelect, plan) { { onSelect(plan) } }
        )
    }
}
