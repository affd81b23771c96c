/*
 * Shows the search page over a SearchViewModel: a query field on top, then either the search
 * history and hot words or a row of result tabs with the list of the selected tab. Tapping a
 * history entry, a hot word or a topic result writes that word into searchText and calls
 * performSearch. The keyboard's search key and the button beside the field make the same
 * performSearch call. Switching tabs sets selectedSearchType and calls loadDataForTab. Every
 * result list asks the view model for its next page once its last item is composed, keyed on the
 * list's size so each list length triggers one request.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.PostCard
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.SearchViewModel
import com.dalrorel.ty.viewmodel.deleteSearchHistoryEntry
import kotlinx.coroutines.launch

/**
 * Label of each SearchType tab. getValue in the tab row throws for an entry missing here, so every
 * SearchType needs a title.
 */
private val searchTypeTitles = mapOf(
    SearchType.COMPREHENSIVE to "综合",
    SearchType.VIDEO to "视频",
    SearchType.USER to "用户",
    SearchType.PRODUCT to "商品",
    SearchType.TOPIC to "话题",
)

/**
 * The global search: history and hot words until a search runs, then the results of the selected tab. A non-blank
 * [initialQuery] (a hashtag opened from a post) is searched at once.
 */
@Composable
fun SearchScreen(
    initialQuery: String = "",
    onBack: () -> Unit,
    onPostClick: (Post) -> Unit,
    onVideoListClick: (List<Post>, Int) -> Unit,
    onUserClick: (Long) -> Unit,
    onProductClick: (String) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    // Scope tied to this composition, used for history deletion; its coroutines are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the initial data loads once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadInitialData() }
    // Keyed on initialQuery, so a new non-blank query reruns the search, while a blank one leaves
    // the field and the history view untouched.
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) {
            // performSearch takes no argument, so the word must be in searchText before it runs.
            viewModel.searchText = initialQuery
            viewModel.performSearch()
        }
    }
    // Shared by history rows, hot words and topic results; it is the same two steps as the initial
    // query.
    val search = { word: String ->
        viewModel.searchText = word
        viewModel.performSearch()
    }
    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ThemeColor.font)
            }
            // Bound straight to viewModel.searchText. Typing alone never searches; only the
            // keyboard's search key or the button next to the field does.
            OutlinedTextField(
                value = viewModel.searchText,
                onValueChange = {
                    viewModel.searchText = it
                    // Clearing the words goes back to the history and hot words.
                    if (it.isBlank()) viewModel.clearResults()
                },
                placeholder = { Text("搜索", color = ThemeColor.fontSecondary) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.performSearch() }),
                modifier = Modifier.weight(1f),
                colors = themeFieldColors(),
            )
            // Button twin of the keyboard's search action, searching whatever text the field
            // holds.
            TextButton(onClick = { viewModel.performSearch() }) { Text("搜索", color = ThemeColor.font) }
        }
        // While hasSearched is false the history and hot words show; once it is true the result
        // tabs replace them.
        if (!viewModel.hasSearched) {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The header and rows appear only with at least one entry, so an empty history
                // leaves no title or clear button behind.
                if (viewModel.searchHistory.isNotEmpty()) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle("搜索历史", Modifier.weight(1f))
                            TextButton(onClick = { viewModel.clearAllSearchHistory() }) { Text("清空", color = ThemeColor.fontSecondary) }
                        }
                    }
                    // Keyed by hid, so a deleted entry removes its own row instead of shifting
                    // another entry's content into it.
                    itemsIndexed(viewModel.searchHistory, key = { _, item -> "history_${item.hid}" }) { _, item ->
                        Row(modifier = Modifier.fillMaxWidth().clickable { search(item.word) }, verticalAlignment = Alignment.CenterVertically) {
                            Text(item.word, color = ThemeColor.font, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            // Runs in the screen's scope, so the click returns at once and the
                            // deletion is cancelled if the screen leaves first.
                            IconButton(onClick = { scope.launch { viewModel.deleteSearchHistoryEntry(item.hid) } }) {
                                Icon(Icons.Filled.Close, contentDescription = "删除 ${item.word}", tint = ThemeColor.fontSecondary, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
                if (viewModel.hotSearches.isNotEmpty()) {
                    item { SectionTitle("热门搜索") }
                    // Keyed by rank, so ranks must be distinct within the list. Each row shows the
                    // rank, two spaces, then the word: rank 3 with word w reads "3  w".
                    itemsIndexed(viewModel.hotSearches, key = { _, item -> "hot_${item.rank}" }) { _, item ->
                        Text(
                            "${item.rank}  ${item.word}",
                            color = ThemeColor.font,
                            fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { search(item.word) }.padding(vertical = 6.dp),
                        )
                    }
                }
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // One button per enum entry in declaration order; the selected one uses the main
                // font colour and semibold weight, the others the secondary colour.
                SearchType.entries.forEach { type ->
                    val selected = viewModel.selectedSearchType == type
                    // Setting the type first makes SearchResults switch at once, while
                    // loadDataForTab fetches that tab's data.
                    TextButton(onClick = {
                        viewModel.selectedSearchType = type
                        viewModel.loadDataForTab(type)
                    }) {
                        Text(
                            searchTypeTitles.getValue(type),
                            color = if (selected) ThemeColor.font else ThemeColor.fontSecondary,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            // Topic results reuse search, so tapping a topic runs a fresh search for its name.
            SearchResults(viewModel, onPostClick, onVideoListClick, onUserClick, onProductClick, onTopicClick = search)
        }
    }
}

/**
 * Bold header for the history and hot word blocks. The modifier lets the history header take the
 * row's free width beside its clear button.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = modifier)
}

/**
 * Picks the list for the selected tab. COMPREHENSIVE and VIDEO share postSearchResults in a
 * two-column staggered grid. The other tabs go through ResultList with their own list, load-more
 * call and row layout.
 */
@Composable
private fun SearchResults(
    viewModel: SearchViewModel,
    onPostClick: (Post) -> Unit,
    onVideoListClick: (List<Post>, Int) -> Unit,
    onUserClick: (Long) -> Unit,
    onProductClick: (String) -> Unit,
    onTopicClick: (String) -> Unit,
) {
    when (viewModel.selectedSearchType) {
        SearchType.COMPREHENSIVE, SearchType.VIDEO -> {
            // The VIDEO tab keeps only posts whose isVideo is 1. With results [a (video), b
            // (image), c (video)], VIDEO shows a and c, and COMPREHENSIVE shows all three.
            val posts = viewModel.postSearchResults.let { all ->
                if (viewModel.selectedSearchType == SearchType.VIDEO) all.filter { it.isVideo == 1 } else all
            }
            // Returning the Unit call ends this composable here, so an empty list shows only the
            // no-results text, or nothing while a request runs.
            if (posts.isEmpty()) return NoResults(viewModel)
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                contentPadding = PaddingValues(12.dp),
                verticalItemSpacing = 12.dp,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys are post ids, which must be unique within the list because lazy layouts
                // reject duplicate keys.
                itemsIndexed(posts, key = { _, post -> post.id }) { index, post ->
                    PostCard(post, onClick = {
                        if (post.isVideo == 1) {
                            // A video opens a player over only the video posts, at its position
                            // among them. In [a (video), b, c (video)], tapping c passes [a, c]
                            // and index 1.
                            val videos = posts.filter { it.isVideo == 1 }
                            onVideoListClick(videos, videos.indexOf(post))
                        } else {
                            onPostClick(post)
                        }
                    })
                    // Composed only for the last post and keyed on posts.size, so it fires once
                    // per list length and again only after a page grows the list. On the VIDEO tab
                    // the size is that of the filtered list.
                    if (index == posts.lastIndex) LaunchedEffect(posts.size) { viewModel.loadMorePosts() }
                }
            }
        }
        // Users get a round avatar with their intro below the name; tapping passes the uid.
        SearchType.USER -> ResultList(viewModel, viewModel.userSearchResults, { viewModel.loadMoreUsers() }) { user ->
            ResultRow(user.avatar.asAvatarUrl(), user.uname, user.intro, CircleShape) { onUserClick(user.uid) }
        }
        // Products get a rounded square image and the price prefixed with ¥; tapping passes the
        // pid.
        SearchType.PRODUCT -> ResultList(viewModel, viewModel.productSearchResults, { viewModel.loadMoreProducts() }) { product ->
            ResultRow(product.imgsrc, product.pname, "¥${product.price}", RoundedCornerShape(8.dp)) { onProductClick(product.pid) }
        }
        // Topics show their name after a "#" with the count below; tapping searches the plain
        // name, without the "#".
        SearchType.TOPIC -> ResultList(viewModel, viewModel.topicSearchResults, { viewModel.loadMoreTopics() }) { topic ->
            ResultRow(topic.imgsrc, "#${topic.name}", "${topic.count}", RoundedCornerShape(8.dp)) { onTopicClick(topic.name) }
        }
    }
}

/**
 * The empty text shows only when neither a search nor a page load is running. An empty list during
 * a request therefore shows nothing rather than a premature no-results message.
 */
@Composable
private fun NoResults(viewModel: SearchViewModel) {
    if (!viewModel.isSearching && !viewModel.isLoading) {
        Text("没有找到相关内容", color = ThemeColor.fontSecondary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(32.dp))
    }
}

/**
 * Shared list for the user, product and topic tabs. An empty list falls through to NoResults;
 * otherwise each item becomes a row in a LazyColumn.
 */
@Composable
private fun <T> ResultList(viewModel: SearchViewModel, items: List<T>, loadMore: () -> Unit, row: @Composable (T) -> Unit) {
    if (items.isEmpty()) return NoResults(viewModel)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        resultItems(items, loadMore, row)
    }
}

/**
 * Items carry no keys, so they are identified by position. The last row launches loadMore once per
 * list size, as in the post grid.
 */
private fun <T> LazyListScope.resultItems(items: List<T>, loadMore: () -> Unit, row: @Composable (T) -> Unit) {
    itemsIndexed(items) { index, item ->
        row(item)
        if (index == items.lastIndex) LaunchedEffect(items.size) { loadMore() }
    }
}

/**
 * A 48 dp image cropped to the given shape over a placeholder background, beside a one-line title
 * and an optional one-line subtitle that are cut with an ellipsis.
 */
@Composable
private fun ResultRow(image: String?, title: String, subtitle: String, shape: androidx.compose.ui.graphics.Shape, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AsyncImage(
            model = image,
            contentDescription = title,
            modifier = Modifier.size(48.dp).clip(shape).background(ThemeColor.bgf),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColor.font, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle, such as an empty user intro, adds no second line, so the title
            // centres alone beside the image.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
