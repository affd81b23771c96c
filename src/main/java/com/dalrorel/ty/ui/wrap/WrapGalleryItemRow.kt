/*
 * Renders one row of a two-column design gallery inside a lazy list and asks the view model for
 * the next page near the end. Card clicks write the shared selection and detail-visibility states,
 * which the caller owns and reads. Copy and open actions go straight to the view model. The row's
 * designs come from items, while the end-of-list check counts against rows.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

class WrapGalleryItemRow(
    private val items: List<List<WrapDesign>>,
    private val rows: List<List<WrapDesign>>,
    private val galleryViewModel: WrapGalleryViewModel,
    private val context: Context,
    private val selectedDesignId: MutableState<Int?>,
    private val showDesignDetail: MutableState<Boolean>,
    private val selectedSecondaryId: MutableState<Int?>,
    private val selectedPrimaryId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Each inner list must hold at least one design, since row[0] is read unguarded; a second
        // design is optional.
        val row = items[idx]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            WrapDesignGridCard(
                design = row[0],
                onClick = {
                    selectedDesignId.value = row[0].id
                    showDesignDetail.value = true
                },
                onCopyDesign = { galleryViewModel.copyDesign(row[0]) },
                onOpenContext = { galleryViewModel.openDesign(context, row[0]) },
                modifier = Modifier.weight(1f)
            )
            if (row.size > 1) {
                WrapDesignGridCard(
                    design = row[1],
                    onClick = {
                        selectedDesignId.value = row[1].id
                        showDesignDetail.value = true
                    },
                    onCopyDesign = { galleryViewModel.copyDesign(row[1]) },
                    onOpenContext = { galleryViewModel.openDesign(context, row[1]) },
                    modifier = Modifier.weight(1f)
                )
            } else {
                // A spacer with the same weight keeps a lone last card at half width instead of
                // filling the row.
                Spacer(Modifier.weight(1f))
            }
        }

        // Load the next page once one of the last two rows is shown
        if (idx >= rows.size - 2) {
            // Keyed on idx, so it runs once when the row is composed; with rows.size 10, rows 8
            // and 9 each call loadMore once.
            LaunchedEffect(idx) {
                // The filter ids are read when the effect starts, not when the page arrives.
                galleryViewModel.loadMore(selectedPrimaryId.value, selectedSecondaryId.value)
            }
        }
    }
}
