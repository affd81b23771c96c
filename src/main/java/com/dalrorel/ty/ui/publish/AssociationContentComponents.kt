/*
 * Builds the bottom sheet where a post's linked content is chosen. Products and group-buy items
 * load page by page through PublishViewModel into MutableState holders that the sheet owns.
 * Activities and trip plans come from the StateFlows of their own view models. Taps on rows in
 * every tab write into one local selection: products and group buys are replaced as whole lists,
 * while the single activity or trip plan is toggled by id. The first visit to a tab starts its
 * first load. Confirm hands the local selection out and then closes the sheet, so closing any
 * other way discards the edits.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.ActiveListViewModel
import com.dalrorel.ty.viewmodel.PublicTripPlansViewModel
import com.dalrorel.ty.viewmodel.PublishViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level values, so the sheet passes the same lambda instances on every recomposition.
 */
private val dragHandleA = @Composable { BottomSheetDefaults.DragHandle() }
private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}

private val dragHandleC = @Composable { BottomSheetDefaults.DragHandle() }
private val dragHandleB = @Composable { BottomSheetDefaults.DragHandle() }

/** 行程时长，如 "3天2晚"；没有行程时为空 */
internal fun buildTripDurationText(tripPlan: TripPlanSummary?): String {
    // A missing plan or a dayCount of zero or below gives an empty string, so callers show
    // nothing. With dayCount 1 and nightCount 0 the result is the days-only form "1天".
    if (tripPlan == null || tripPlan.dayCount <= 0) return ""
    return if (tripPlan.nightCount > 0) "${tripPlan.dayCount}天${tripPlan.nightCount}晚" else "${tripPlan.dayCount}天"
}

/** 分页加载商品；reset 时从第一页重新开始 */
internal fun loadProducts(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    viewModel: PublishViewModel,
    pageSize: Int,
    products: MutableState<List<ProductItem>>,
    hasMoreData: MutableState<Boolean>,
    reset: Boolean
) {
    // Only one load runs at a time. A call made while a page is in flight returns at once and is
    // not queued, so a reset requested during a load is dropped as well.
    if (isLoading.value) return
    isLoading.value = true
    coroutineScope.launch {
        // The page number is read when the coroutine runs, not at call time. Reset always jumps to
        // 1; otherwise page 0 becomes 1, 1 becomes 2, and so on.
        val nextPage = if (reset) 1 else page.value + 1
        val list = viewModel.getProductList(nextPage, pageSize)
        // A reset replaces the list. Otherwise the new page is appended as it is, with no
        // de-duplication against rows already loaded.
        products.value = if (reset) list else products.value + list
        page.value = nextPage
        // A full page means more may follow. With pageSize 20, a page of 20 keeps paging open,
        // while a page of 7 or an empty page ends it.
        hasMoreData.value = list.size >= pageSize
        // Cleared last, after the list, page and hasMore are written, so the next call builds on
        // the updated page number.
        isLoading.value = false
    }
}

/** 分页加载团购商品；reset 时从第一页重新开始 */
internal fun loadGroupBuyProducts(
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    viewModel: PublishViewModel,
    pageSize: Int,
    productsState: MutableState<List<GroupBuyProduct>>,
    hasMoreState: MutableState<Boolean>,
    reset: Boolean
) {
    // Mirrors loadProducts step for step, but calls getGroupBuyList and fills GroupBuyProduct
    // state. The same single-flight guard and full-page rule apply.
    if (isLoadingState.value) return
    isLoadingState.value = true
    coroutineScope.launch {
        val nextPage = if (reset) 1 else pageState.value + 1
        val list = viewModel.getGroupBuyList(nextPage, pageSize)
        productsState.value = if (reset) list else productsState.value + list
        pageState.value = nextPage
        hasMoreState.value = list.size >= pageSize
        isLoadingState.value = false
    }
}

/**
 * Plain readers of the current value. Reading .value during composition subscribes the caller to
 * later changes of that state.
 */
internal fun readProducts(state: MutableState<List<GroupBuyProduct>>): List<GroupBuyProduct> = state.value
internal fun readHasMore(state: MutableState<Boolean>): Boolean = state.value
internal fun readIsLoading(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared row for both list pickers: a fixed 56dp cropped thumbnail, a title of at most two lines
 * over a subtitle in the remaining width, and a check icon that is always drawn.
 */
@Composable
private fun PickerRow(imageUrl: String?, title: String, subtitle: String, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null imageUrl or one that fails to load still leaves the themed background in the
        // rounded 56dp square.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(ThemeColor.bgs),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColor.font, fontSize = 14.sp, maxLines = 2)
            Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        // Unselected rows show the same icon at 30% alpha with no content description, so only a
        // selected row's icon is announced.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = if (isSelected) "已选" else null,
            tint = if (isSelected) ThemeColor.accent else ThemeColor.fontSecondary.copy(alpha = 0.3f)
        )
    }
}

@Composable
internal fun PublishProductPickerRow(product: ProductItem, isSelected: Boolean, onToggle: () -> Unit) {
    PickerRow(product.imgsrc, product.pname, "¥${product.price}", isSelected, onToggle)
}

@Composable
internal fun PublishGroupBuyPickerRow(product: GroupBuyProduct, isSelected: Boolean, onClick: () -> Unit) {
    // A null mname leaves the subtitle ending in the separator; for example, price 9.9 with no
    // mname gives "¥9.9 · ".
    PickerRow(product.imgsrc, product.gname, "¥${product.groupPrice} · ${product.mname.orEmpty()}", isSelected, onClick)
}

@Composable
internal fun SelectableActivityCard(activity: ActiveListItem, isSelected: Boolean, onClick: () -> Unit) {
    // The border is always 2dp and only its colour changes, so selecting a card does not change
    // its size. clip comes before border and clickable, so the tap feedback follows the rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(
                BorderStroke(2.dp, if (isSelected) ThemeColor.accent else Color.Transparent),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = activity.imgsrc,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(ThemeColor.bgs),
            contentScale = ContentScale.Crop
        )
        Text(activity.title, color = ThemeColor.font, fontSize = 13.sp, maxLines = 2, modifier = Modifier.padding(6.dp))
        // The time line is left out when acvtime is null, so cards in the staggered grid can
        // differ in height.
        activity.acvtime?.let {
            Text(it, color = ThemeColor.fontSecondary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
        }
    }
}

/**
 * 关联内容选择：商品、团购可多选，活动、行程各选一个（再点一次取消）；确定后返回选择快照
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssociationPickerSheet(
    initial: AssociationSelectionSnapshot,
    onDismiss: () -> Unit,
    onConfirm: (AssociationSelectionSnapshot) -> Unit
) {
    // viewModel() returns instances from the current ViewModelStoreOwner, while the product and
    // group-buy lists below are remembered state. Those lists start empty whenever the sheet
    // enters composition again.
    val viewModel: PublishViewModel = viewModel()
    val activeViewModel: ActiveListViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val pageSize = 20
    var tab by remember { mutableStateOf(AssociationPickerTab.PRODUCT) }
    // Seeded from initial only on first composition. Later changes to initial while the sheet is
    // open are ignored, and edits stay local until confirm.
    var selection by remember { mutableStateOf(initial) }
    val products = remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    val productsHasMore = remember { mutableStateOf(true) }
    val productsLoading = remember { mutableStateOf(false) }
    // Page 0 means nothing has been loaded yet; the first reset load requests page 1.
    val productsPage = remember { mutableStateOf(0) }
    val groupBuys = remember { mutableStateOf<List<GroupBuyProduct>>(emptyList()) }
    val groupBuysHasMore = remember { mutableStateOf(true) }
    val groupBuysLoading = remember { mutableStateOf(false) }
    val groupBuysPage = remember { mutableStateOf(0) }
    // Activities are read by delegation. Trip plans, hasMore flags and the trip load phase are
    // kept as State objects and handed to the item builders as they are.
    val activities by activeViewModel.activities.collectAsState()
    val activityHasMore = activeViewModel.hasMore.collectAsState()
    val tripViewModel: PublicTripPlansViewModel = viewModel()
    val tripPlans = tripViewModel.plans.collectAsState()
    val tripHasMore = tripViewModel.hasMore.collectAsState()
    val tripPhase = tripViewModel.loadPhase.collectAsState()

    // Runs when the sheet opens and on each tab change. Products and group buys fetch page 1 only
    // while their list is empty, so returning to a tab keeps the pages already loaded. A tab whose
    // first load came back empty fetches again on each visit. The other two tabs call loadIfNeeded
    // on their view models.
    LaunchedEffect(tab) {
        when (tab) {
            AssociationPickerTab.PRODUCT -> if (products.value.isEmpty()) {
                loadProducts(scope, productsLoading, productsPage, viewModel, pageSize, products, productsHasMore, true)
            }
            AssociationPickerTab.GROUPBUY -> if (groupBuys.value.isEmpty()) {
                loadGroupBuyProducts(scope, groupBuysLoading, groupBuysPage, viewModel, pageSize, groupBuys, groupBuysHasMore, true)
            }
            AssociationPickerTab.ACTIVITY -> activeViewModel.loadIfNeeded()
            AssociationPickerTab.TRIP -> tripViewModel.loadIfNeeded()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = dragHandleA, containerColor = ThemeColor.bg) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss, content = closeIconA)
            Text("关联内容", color = ThemeColor.font, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // Hands out the local selection first, then closes. Dismissing by drag, by tapping
            // outside or with the close button calls only onDismiss, which drops the unconfirmed
            // edits.
            TextButton(onClick = {
                onConfirm(selection)
                onDismiss()
            }) {
                Text("确定", color = ThemeColor.accent)
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Tab headers are plain clickable texts; the active one uses the primary font colour.
            AssociationPickerTab.entries.forEach { entry ->
                Text(
                    entry.label,
                    color = if (entry == tab) ThemeColor.font else ThemeColor.fontSecondary,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { tab = entry }
                )
            }
        }
        // The fixed 420dp height keeps the sheet the same size whichever tab is shown and gives
        // the lazy lists a bounded viewport.
        Box(modifier = Modifier.fillMaxWidth().height(420.dp)) {
            when (tab) {
                AssociationPickerTab.PRODUCT -> LazyColumn {
                    val items = products.value
                    // Each row comes from an item builder. It receives the whole list, the current
                    // product selection, a setter that replaces selection.products, and the paging
                    // state with its loader inputs. The builder is then invoked with this item
                    // scope and index.
                    items(items.size) { index ->
                        ProductPickerItemContent(
                            items, selection.products, { selection = selection.copy(products = it) }, scope, viewModel,
                            products, productsHasMore, productsLoading, productsPage, pageSize
                        )(this, index)
                    }
                }
                AssociationPickerTab.GROUPBUY -> LazyColumn {
                    val items = groupBuys.value
                    items(items.size) { index ->
                        PublishGroupBuyPickerItemContent(
                            items, selection.groupBuys, { selection = selection.copy(groupBuys = it) }, scope, viewModel,
                            groupBuys, groupBuysHasMore, groupBuysLoading, groupBuysPage, pageSize
                        )(this, index)
                    }
                }
                AssociationPickerTab.ACTIVITY -> LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    contentPadding = PaddingValues(12.dp)
                ) {
                    // The toggle keeps the tapped activity only if its aid differs from the
                    // selected one. Tapping aid 7 while 7 is selected clears the choice; tapping 9
                    // replaces 7 with 9.
                    items(activities.size) { index ->
                        ActivityItemsContentLambda(
                            activities,
                            selection.activity,
                            { activity ->
                                selection = selection.copy(activity = activity.takeIf { selection.activity?.aid != it.aid })
                            },
                            activeViewModel,
                            activityHasMore
                        )(this, index)
                    }
                }
                AssociationPickerTab.TRIP -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    val items = tripPlans.value
                    // Trip plans use the same toggle by id: tapping the selected plan sets
                    // tripPlan to null, and tapping any other plan replaces it.
                    items(items.size) { index ->
                        TripPlanPickerItem(
                            items, index, tripPlans, tripHasMore, tripPhase, tripViewModel, selection.tripPlan
                        ) { plan -> selection = selection.copy(tripPlan = plan.takeIf { selection.tripPlan?.id != it.id }) }
                    }
                }
            }
        }
    }
}
