/*
 * Shared by the admin screens that need to choose where a navigation action leads: a summary row
 * shows the current choice, and a bottom sheet lets the user pick a new one.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Tapping anywhere on the row calls onClick. The row only displays the selection; it neither opens
 * the picker nor changes the selection itself.
 */
@Composable
fun AdminNavigationTargetSummaryRow(
    selection: AdminNavigationTargetSelection?,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing indication = null turns off the press ripple, although the row still reacts to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ThemeColor.surface)
            .border(1.dp, Color.Black.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When selection is null, image becomes empty, so TargetVisual shows the first character
        // of the fallback label instead of loading a picture.
        TargetVisual(
            title = selection?.type?.title ?: "跳",
            image = selection?.image ?: "",
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The placeholder appears both when there is no selection and when the selection's
            // title is blank. The muted colour is used only in the null case, so a selection with
            // a blank title shows the placeholder in the normal font colour.
            Text(
                text = selection?.title?.takeIf { it.isNotBlank() } ?: placeholder,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (selection == null) ThemeColor.fontt else ThemeColor.font,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing or blank subtitle falls back to a fixed hint, so the second line is never
            // empty.
            Text(
                text = selection?.subtitle?.takeIf { it.isNotBlank() } ?: "点击选择跳转目标",
                fontSize = 12.sp,
                color = ThemeColor.fontt,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = ThemeColor.fontt,
        )
    }
}

/**
 * Holds its own search state and reports only the final choice through onSelect. Dismissing the
 * sheet goes through onDismiss, and the caller decides whether to hide it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminNavigationTargetPickerSheet(
    allowedTypes: List<AdminNavigationTargetType>,
    onDismiss: () -> Unit,
    onSelect: (AdminNavigationTargetSelection) -> Unit,
) {
    // With skipPartiallyExpanded set, the sheet opens fully instead of stopping at half height,
    // leaving room for the search list.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Types that need an entity search and types that point to a fixed page are split once per
    // allowedTypes value. This split drives which chips, search field and list are shown.
    val entityTypes = remember(allowedTypes) { allowedTypes.filter { it.requiresEntitySearch } }
    val pageTypes = remember(allowedTypes) { allowedTypes.filterNot { it.requiresEntitySearch } }
    // The state is keyed on allowedTypes, so a new list resets the selection to its first entry.
    // An empty list falls back to PRODUCT. The State object itself, not just its value, is passed
    // to the result item helpers below.
    val selectedTypeState = remember(allowedTypes) { mutableStateOf(allowedTypes.firstOrNull() ?: AdminNavigationTargetType.PRODUCT) }
    var selectedType by selectedTypeState
    // searchText is not keyed on allowedTypes, so the typed query survives a switch between types
    // and is reused for the next type's search.
    var searchText by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Each entity type keeps its own result list, so switching back to a type shows its old
    // results until the new fetch finishes.
    var productResults by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    var groupBuyResults by remember { mutableStateOf<List<AdminAPIManager.AdminGroupBuyListItem>>(emptyList()) }
    var postResults by remember { mutableStateOf<List<Post>>(emptyList()) }
    var activeResults by remember { mutableStateOf<List<ActiveListItem>>(emptyList()) }
    var userResults by remember { mutableStateOf<List<UserInfo>>(emptyList()) }

    // The effect restarts whenever the type or the query changes. Compose cancels the previous run
    // when its keys change, so each keystroke starts a new search.
    LaunchedEffect(selectedType, searchText) {
        // Page types have nothing to search, so the effect leaves isLoading and all result lists
        // untouched.
        if (!selectedType.requiresEntitySearch) {
            return@LaunchedEffect
        }
        isLoading = true
        // Each search asks for the first page of at most 20 items and trims the query before
        // sending it. A missing data field becomes an empty list.
        runCatching {
            when (selectedType) {
                AdminNavigationTargetType.PRODUCT ->
                    productResults = DalrorelApplication.apiService.searchProducts(
                        page = 1,
                        perpage = 20,
                        orderby = "0",
                        word = searchText.trim(),
                    ).data ?: emptyList()
                AdminNavigationTargetType.GROUPBUY ->
                    groupBuyResults = AdminAPIManager.searchAdminGroupBuys(
                        word = searchText.trim(),
                        page = 1,
                        perPage = 20,
                    )
                AdminNavigationTargetType.POST ->
                    postResults = DalrorelApplication.apiService.searchPosts(
                        word = searchText.trim(),
                        orderby = 1,
                        page = 1,
                        perpage = 20,
                    ).data ?: emptyList()
                // Activities are fetched in one page and filtered locally by title
                AdminNavigationTargetType.ACTIVE ->
                    activeResults = DalrorelApplication.apiService.getActiveList(
                        page = 1,
                        size = 50,
                    ).data.orEmpty()
                        .filter { item ->
                            val keyword = searchText.trim()
                            // The ACTIVE case fetches 50 items and keeps those whose title
                            // contains the trimmed keyword, ignoring case, then caps the result at
                            // 20. With a blank keyword every item passes, so the first 20 of the
                            // 50 are shown.
                            keyword.isBlank() || item.title.contains(keyword, ignoreCase = true)
                        }
                        .take(20)
                AdminNavigationTargetType.USER ->
                    userResults = DalrorelApplication.apiService.searchUsers(
                        word = searchText.trim(),
                        page = 1,
                        perpage = 20,
                    ).data ?: emptyList()
                else -> Unit
            }
        }.onFailure {
            // Any failure clears every type's results, not only the current one, so the list shows
            // as empty rather than showing results from an earlier query.
            productResults = emptyList()
            groupBuyResults = emptyList()
            postResults = emptyList()
            activeResults = emptyList()
            userResults = emptyList()
        }
        // This runs after both success and failure, which takes the spinner down in either case.
        isLoading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "选择跳转目标",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = ThemeColor.font,
            )

            // The content/page switch appears only when both groups have at least one type. That
            // is why entityTypes.first() and pageTypes.first() in the click handlers cannot throw.
            if (entityTypes.isNotEmpty() && pageTypes.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Choosing a group jumps to that group's first type, so the type chips below
                    // change to that group.
                    NavigationTargetModeChip(
                        label = "内容",
                        selected = selectedType.requiresEntitySearch,
                        onClick = { selectedType = entityTypes.first() },
                    )
                    NavigationTargetModeChip(
                        label = "页面",
                        selected = !selectedType.requiresEntitySearch,
                        onClick = { selectedType = pageTypes.first() },
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the chips of the current group are shown. For example, if PRODUCT is
                // selected, the row lists the entity types and hides the page types.
                val visibleTypes = if (selectedType.requiresEntitySearch) entityTypes else pageTypes
                visibleTypes.forEach { type ->
                    NavigationTargetModeChip(
                        label = type.title,
                        selected = selectedType == type,
                        onClick = { selectedType = type },
                    )
                }
            }

            // The search field exists only for entity types. Its text stays in searchText after
            // you switch to a page type.
            if (selectedType.requiresEntitySearch) {
                NavigationSearchField(
                    value = searchText,
                    placeholder = selectedType.searchPlaceholder,
                    onValueChange = { searchText = it },
                )
            }

            // The spinner replaces the result list while a search runs, so the list cannot be
            // tapped until the new results arrive.
            if (selectedType.requiresEntitySearch && isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TyLoadingIndicator(color = ThemeColor.accent, strokeWidth = 2.dp)
                }
            } else if (selectedType.requiresEntitySearch) {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each branch keys its items by the entity's id field. LazyColumn requires
                    // keys to be unique, so a duplicate id within one result list would throw.
                    when (selectedType) {
                        AdminNavigationTargetType.PRODUCT -> items(productResults.size, key = { productResults[it].pid }) {
                            // The helper receives the whole list, onSelect and the shared type
                            // state, and is then invoked with the item scope and index to build
                            // one row.
                            ProductItemContent4(productResults, onSelect, selectedTypeState)(this, it)
                        }
                        AdminNavigationTargetType.GROUPBUY -> items(groupBuyResults.size, key = { groupBuyResults[it].id }) {
                            // Unlike the other branches, this helper is called directly with the
                            // index as its first argument.
                            GroupBuyItemContent(it, groupBuyResults, selectedTypeState, onSelect)
                        }
                        AdminNavigationTargetType.POST -> items(postResults.size, key = { postResults[it].id }) {
                            PostItemContent(postResults, onSelect, selectedTypeState)(this, it)
                        }
                        AdminNavigationTargetType.ACTIVE -> items(activeResults.size, key = { activeResults[it].aid }) {
                            ActiveListItemContent16(activeResults, onSelect, selectedTypeState)(this, it)
                        }
                        AdminNavigationTargetType.USER -> items(userResults.size, key = { userResults[it].uid }) {
                            UserInfoContent20(userResults, onSelect, selectedTypeState)(this, it)
                        }
                        else -> Unit
                    }
                }
            } else {
                // Page types need no query, so every allowed page type is listed at once and keyed
                // by its rawValue.
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(pageTypes.size, key = { pageTypes[it].rawValue }) {
                        NavigationTypeItemContent(it, pageTypes, onSelect)
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped toggle: a 999.dp corner radius is clamped to half the height, which rounds both
 * ends fully.
 */
@Composable
private fun NavigationTargetModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Being selected changes only the colours (tinted background, tinted border and accent text).
    // The size stays the same, so the chip row does not shift when the selection changes.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) ThemeColor.accent.copy(alpha = 0.14f) else ThemeColor.surface)
            .border(
                1.dp,
                if (selected) ThemeColor.accent.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.06f),
                RoundedCornerShape(999.dp),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) ThemeColor.accent else ThemeColor.font,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A thin wrapper that fills the width and shows the per-type placeholder. It does no trimming or
 * debouncing; the picker trims the query only when it searches.
 */
@Composable
private fun NavigationSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(text = placeholder)
        },
    )
}

/**
 * A public row layout with the same visual style as the summary row, built from plain strings so
 * any result type can be mapped onto it.
 */
@Composable
fun NavigationTargetResultRow(
    title: String,
    subtitle: String,
    image: String,
    visualTitle: String,
    onClick: () -> Unit,
) {
    // Like the other clickable surfaces in this file, it disables the ripple and keeps only the
    // tap handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface)
            .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TargetVisual(visualTitle, image)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A blank title is replaced with a fixed fallback label. The subtitle below is shown
            // as given, even when it is empty.
            Text(
                text = title.ifBlank { "未命名内容" },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = ThemeColor.font,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = ThemeColor.fontt,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = ThemeColor.fontt,
        )
    }
}

/**
 * Always takes up a 52.dp square, so rows stay aligned whether or not an image exists.
 */
@Composable
private fun TargetVisual(title: String, image: String) {
    // A blank or empty image string skips the network load completely and draws the letter tile.
    if (image.isNotBlank()) {
        // Crop scaling fills the square and trims the overflow instead of letterboxing. The faint
        // background shows while the image loads.
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.05f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeColor.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // Only the first character of title is drawn. An empty title leaves the tinted tile
            // blank.
            Text(
                text = title.take(1),
                color = ThemeColor.accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
