/*
 * Draws one row of the group-buy picker, toggles that product in the caller's selection, and
 * starts the next page load when the row is the last loaded product. Selection is owned by the
 * caller: each click passes a new list to onGroupBuysSelected built from selectedGroupBuys. Paging
 * state (products, hasMore, isLoading, page) lives in MutableState holders shared with
 * loadGroupBuyProducts, which is called with reset = false so it continues from the current page.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.viewmodel.PublishViewModel

import kotlinx.coroutines.CoroutineScope

internal class PublishGroupBuyPickerItemContent(
    private val items: List<GroupBuyProduct>,
    private val selectedGroupBuys: List<LinkedGroupBuy>,
    private val onGroupBuysSelected: (List<LinkedGroupBuy>) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val viewModel: PublishViewModel,
    private val productsState: MutableState<List<GroupBuyProduct>>,
    private val hasMoreState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
    private val pageSize: Int
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val product = items[index]
        // Selection is matched by gpid alone, so two entries with the same gpid count as one
        // product.
        val isSelected = selectedGroupBuys.any { it.gpid == product.gpid }
        // The click lambda is rebuilt whenever the selection, product or callback changes, so a
        // click never acts on an old list. Example: with [A] selected, clicking A gives [] and
        // clicking B gives [A, B].
        val onClick = remember(isSelected, selectedGroupBuys, product, onGroupBuysSelected) {
            {
                onGroupBuysSelected(
                    if (isSelected) {
                        selectedGroupBuys.filter { it.gpid != product.gpid }
                    } else {
                        selectedGroupBuys + LinkedGroupBuy(
                            gpid = product.gpid,
                            name = product.gname,
                            price = product.groupPrice,
                            originalPrice = product.originalPrice,
                            imageUrl = product.imgsrc,
                            merchantName = product.mname,
                            merchantId = product.mid
                        )
                    }
                )
            }
        }
        // The last-row test below uses the list in productsState, not items, so it follows the
        // shared product list.
        PublishGroupBuyPickerRow(product = product, isSelected = isSelected, onClick = onClick)
        // Load the next page once the last item is shown
        if (
            index == readProducts(productsState).lastIndex &&
            readHasMore(hasMoreState) &&
            !readIsLoading(isLoadingState)
        ) {
            // The condition above already requires hasMore true and isLoading false; these reads
            // only key the effect, so it is started again if this row meets the condition with a
            // different index or state.
            val hasMore = readHasMore(hasMoreState)
            val isLoading = readIsLoading(isLoadingState)
            LaunchedEffect(index, hasMore, isLoading) {
                loadGroupBuyProducts(
                    coroutineScope = coroutineScope,
                    isLoadingState = isLoadingState,
                    pageState = pageState,
                    viewModel = viewModel,
                    pageSize = pageSize,
                    productsState = productsState,
                    hasMoreState = hasMoreState,
                    reset = false
                )
            }
        }
    }
}
