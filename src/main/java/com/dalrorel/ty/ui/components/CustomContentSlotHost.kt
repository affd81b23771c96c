/*
 * Shows content slots as horizontal rows of cards and handles taps on them. CustomContentSlotState
 * fetches a slot. CustomContentSlotHost loads it on first composition, on every resume and on
 * refresh-bus events, then passes each enabled custom-cards component to
 * CustomContentCardsSection. A section hides disabled items, dismissed items and locally read
 * badges. On a tap it updates the badge and dismiss stores before openCustomContentItem opens the
 * target. The dismissed-key set is one MutableState shared by the host, its sections and the
 * refresh collector, and the detail open mode falls back to an in-app dialog.
 */
package com.dalrorel.ty.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.CustomContentBadgeReadStore
import com.dalrorel.ty.data.CustomContentDismissStore
import com.dalrorel.ty.data.CustomContentRefreshBus
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.CustomContentComponent
import com.dalrorel.ty.data.api.CustomContentComponentType
import com.dalrorel.ty.data.api.CustomContentItem
import com.dalrorel.ty.data.api.CustomContentLayoutStyle
import com.dalrorel.ty.data.api.CustomContentOpenMode
import com.dalrorel.ty.data.api.CustomContentSlotPayload
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/**
 * The content an administrator placed in the slot [slotKey]; [load] fetches it once, and again when forced.
 */
class CustomContentSlotState(val slotKey: String) {
    /**
     * Stays null until a successful response arrives, and goes back to null when a successful
     * response has no data. A failed or unsuccessful call keeps the previous value, so old content
     * stays on screen.
     */
    var slot by mutableStateOf<CustomContentSlotPayload?>(null)
        private set
    /**
     * Set only after a successful response, so a failed first load is retried by the next unforced
     * call.
     */
    private var loaded = false
    /**
     * A call made while a fetch is in flight returns at once and is dropped, not queued, even when
     * forced.
     */
    private var loading = false

    /**
     * Fetch exceptions are caught and logged, so load only ever returns. For example, once loaded
     * is true, load() returns without fetching while load(force = true) fetches again.
     */
    suspend fun load(force: Boolean = false) {
        if (loading || (loaded && !force)) return
        loading = true
        runCatching { DalrorelApplication.homeModuleApiService.getCustomContentSlot(slotKey) }
            .onSuccess { resp ->
                if (resp.isSuccess) {
                    slot = resp.data?.data
                    loaded = true
                }
            }
            .onFailure { Log.e("CustomContentSlot", "加载失败 slot=$slotKey: ${it.message}") }
        // Cleared after both outcomes, because runCatching catches the fetch's exception.
        loading = false
    }
}

/**
 * Keyed on slotKey, so a new key gives a fresh state with nothing loaded, while recompositions
 * with the same key keep the loaded slot.
 */
@Composable
fun rememberCustomContentSlotState(slotKey: String): CustomContentSlotState =
    remember(slotKey) { CustomContentSlotState(slotKey) }

/**
 * Shows the custom-card components of the slot [slotKey]; shows nothing while the slot is empty. The slot is
 * loaded when shown, again on every resume and on [CustomContentRefreshBus].
 */
@Composable
fun CustomContentSlotHost(
    slotKey: String,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 0.dp,
    cornerRadius: Dp = 12.dp,
    reserveLayoutPadding: Dp = 0.dp,
    onOpenUserDetail: ((Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val state = rememberCustomContentSlotState(slotKey)
    // Read once from the dismiss store per slotKey and shared with every section, so a dismissal
    // updates the whole host at once.
    val dismissedKeys = remember(slotKey) { mutableStateOf(CustomContentDismissStore.dismissedKeys(context, slotKey)) }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(state) { state.load() }
    // Collecting suspends for as long as the host stays composed, so it runs in its own effect and
    // does not hold up the first load.
    LaunchedEffect(state) {
        CustomContentRefreshBus.events.collect(CustomContentSlotLoadCollector<Unit>(context, slotKey, state, dismissedKeys))
    }
    // Registered again when owner or state changes. ON_RESUME is also delivered when the screen
    // first resumes, so this forced load can start while the initial load is still running; in
    // that case the loading guard drops it.
    DisposableEffect(owner, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { state.load(force = true) }
        }
        owner.lifecycle.addObserver(observer)
        CustomContentLifecycleDisposable(owner, observer)
    }
    // Only enabled custom-cards components are kept; other component types are skipped, and a null
    // slot gives an empty list.
    val components = state.slot?.resolvedComponents.orEmpty()
        .filter { it.isEnabled > 0 && it.componentTypeEnum == CustomContentComponentType.CUSTOM_CARDS }
    // Returning before the Column means an empty slot takes no space, including no
    // reserveLayoutPadding.
    if (components.isEmpty()) return
    Column(modifier = modifier.padding(bottom = reserveLayoutPadding)) {
        components.forEach { component ->
            CustomContentCardsSection(slotKey, component, dismissedKeys, horizontalPadding, cornerRadius, onOpenUserDetail)
        }
    }
}

/**
 * One custom-cards component of a slot: its enabled items that are not dismissed, in a row. A tap clears the
 * item's badge, dismisses an item that is dismissed on tap, and opens the item's target.
 */
@Composable
internal fun CustomContentCardsSection(
    slotKey: String,
    component: CustomContentComponent,
    dismissedKeys: MutableState<Set<String>>,
    horizontalPadding: Dp,
    cornerRadius: Dp,
    onOpenUserDetail: ((Long) -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each section loads its own read-badge keys and replaces them with the store's returned set
    // on every clear, so the dot disappears without waiting for the server.
    var readBadges by remember(slotKey) { mutableStateOf(CustomContentBadgeReadStore.clearedKeys(context, slotKey)) }
    var detailItem by remember { mutableStateOf<CustomContentItem?>(null) }
    // Items are keyed by slot, component and item id. A locally read badge is copied with
    // badgeVisible = 0, so the dot stays hidden even if the server still reports it.
    val items = component.items
        .filter { it.isEnabled > 0 && CustomContentDismissStore.makeKey(slotKey, component.id, it.id) !in dismissedKeys.value }
        .map { if (CustomContentBadgeReadStore.makeKey(slotKey, component.id, it.id) in readBadges) it.copy(badgeVisible = 0) else it }
    // Screen width minus the padding on both sides; a 360dp screen with 16dp padding gives 328dp.
    val width = LocalConfiguration.current.screenWidthDp.dp - horizontalPadding * 2
    val itemContent = CustomContentCardsItemContent(items, component, width) { item ->
        if (item.showBadge > 0 && item.badgeVisible > 0) {
            readBadges = CustomContentBadgeReadStore.clear(context, slotKey, component.id, item.id)
            val request = mapOf("slot_key" to slotKey, "component_id" to component.id.toString(), "item_id" to item.id)
            scope.launch { runCatching { DalrorelApplication.homeModuleApiService.clearCustomContentBadge(request) } }
        }
        if (item.dismissOnTap > 0) {
            // Writing the shared state removes the item on the next recomposition, without waiting
            // for the background dismiss action.
            dismissedKeys.value = CustomContentDismissStore.dismiss(context, slotKey, component.id, item.id)
            scope.launch { CustomContentDismissItemAction(slotKey, component, item).dismiss() }
        }
        // Only the detail mode returns false, which shows the dialog below; every other mode is
        // handled by the call itself.
        if (!openCustomContentItem(context, item, onOpenUserDetail)) detailItem = item
    }
    // An item dismissed on tap leaves the row while its detail page is still open.
    if (items.isNotEmpty()) Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (component.title.isNotBlank()) {
            Text(
                text = component.title,
                color = ThemeColor.font,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = horizontalPadding),
            )
        }
        LazyRow(
            modifier = Modifier.clip(RoundedCornerShape(cornerRadius)),
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are keyed by id, so ids must be unique within a component, because LazyRow
            // rejects duplicate keys.
            items(items.size, key = { items[it].id }) { index ->
                itemContent(this, index)
            }
        }
    }
    // The dialog stays open while detailItem is set; both an outside dismiss and the close action
    // clear it.
    detailItem?.let { selected ->
        Dialog(onDismissRequest = { detailItem = null }) {
            CustomContentItemDetailDialog(item = selected, onClose = { detailItem = null }, onTargetClick = onOpenUserDetail)
        }
    }
}

/** A banner takes the whole width, a grid card a third of it, other layouts four fifths. */
internal fun horizontalItemWidth(layoutStyle: CustomContentLayoutStyle, screenWidth: Dp): Dp = when (layoutStyle) {
    CustomContentLayoutStyle.BANNER -> screenWidth
    // The 20dp covers the row's two 10dp gaps, so three cards fill the width: (328dp - 20dp) / 3 ≈
    // 102.7dp.
    CustomContentLayoutStyle.GRID -> (screenWidth - 20.dp) / 3
    CustomContentLayoutStyle.MEDIA_TEXT, CustomContentLayoutStyle.LIST -> screenWidth * 0.8f
}

/**
 * Media-text puts a 64dp cover beside the texts; banner uses a 2.4:1 cover above them, and other
 * styles a square cover. The top-right dot shows only when both showBadge and badgeVisible are
 * positive.
 */
@Composable
internal fun CustomContentCard(
    item: CustomContentItem,
    layoutStyle: CustomContentLayoutStyle,
    itemWidth: Dp,
    onClick: () -> Unit,
) {
    val showBadge = item.showBadge > 0 && item.badgeVisible > 0
    Box(modifier = Modifier.width(itemWidth).clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).clickable(onClick = onClick)) {
        if (layoutStyle == CustomContentLayoutStyle.MEDIA_TEXT) {
            Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CustomContentCover(item, Modifier.size(64.dp))
                CustomContentTexts(item)
            }
        } else {
            Column(modifier = Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CustomContentCover(item, Modifier.fillMaxWidth().aspectRatio(if (layoutStyle == CustomContentLayoutStyle.BANNER) 2.4f else 1f))
                Box(modifier = Modifier.padding(horizontal = 8.dp)) { CustomContentTexts(item) }
            }
        }
        if (showBadge) {
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(8.dp).background(ThemeColor.logoColor, CircleShape))
        }
    }
}

/**
 * A blank cover URL draws a tinted placeholder of the same size, so cards keep their layout with
 * or without an image.
 */
@Composable
private fun CustomContentCover(item: CustomContentItem, modifier: Modifier) {
    if (item.coverImage.isBlank()) {
        Box(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f)))
    } else {
        AsyncImage(model = item.coverImage, contentDescription = item.title, modifier = modifier.clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
    }
}

@Composable
private fun CustomContentTexts(item: CustomContentItem) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(item.title, color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.summary.isNotBlank()) {
            Text(item.summary, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A detail module: its title, text and images; a tap opens its target when it has one. */
@Composable
internal fun CustomContentDetailModuleCard(module: ActiveDetailModule, onClick: () -> Unit) {
    // Taps are enabled only when the module has a navigation target, and the target title shows
    // only then, so a module without a target is display-only.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs)
            .clickable(enabled = module.hasNavigationTarget, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (module.normalizedTitle.isNotBlank()) {
            Text(module.normalizedTitle, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        if (module.normalizedText.isNotBlank()) {
            Text(module.normalizedText, color = ThemeColor.fontSecondary, fontSize = 13.sp)
        }
        module.normalizedImages.forEach { url ->
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.FillWidth)
        }
        if (module.hasNavigationTarget && module.normalizedTargetTitle.isNotBlank()) {
            Text(module.normalizedTargetTitle, color = ThemeColor.accent, fontSize = 13.sp)
        }
    }
}

/** The detail page of an item opened in "detail" mode: cover, title, summary and its detail modules. */
@Composable
internal fun CustomContentItemDetailDialog(
    item: CustomContentItem,
    onClose: () -> Unit,
    onTargetClick: ((Long) -> Unit)?,
) {
    val modules = item.detailModules
    // The callback closes the dialog first, then passes the Long id to onTargetClick. When
    // onTargetClick is null, it only closes the dialog.
    val moduleContent = CustomContentDetailItemContent(modules) { userId ->
        onClose()
        onTargetClick?.invoke(userId)
    }
    // Height is capped at 640dp and the list scrolls beyond that. It holds the header, then one
    // entry per module, then the close button.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp).clip(RoundedCornerShape(16.dp)).background(ThemeColor.bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (item.coverImage.isNotBlank()) CustomContentCover(item, Modifier.fillMaxWidth().aspectRatio(2f))
                CustomContentTexts(item)
            }
        }
        items(modules.size) { index -> moduleContent(this, index) }
        item {
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("关闭", color = ThemeColor.font) }
        }
    }
}

/**
 * Opens [item] the way its open mode says. Returns false for the "detail" mode, whose page the caller shows.
 */
internal fun openCustomContentItem(context: Context, item: CustomContentItem, onOpenUserDetail: ((Long) -> Unit)?): Boolean {
    val url = item.targetUrl?.trim().orEmpty()
    when (item.openModeEnum) {
        CustomContentOpenMode.DETAIL -> return false
        CustomContentOpenMode.DIRECT -> openCustomContentTarget(item.targetType, item.targetId, onOpenUserDetail)
        CustomContentOpenMode.BROWSER, CustomContentOpenMode.LINK -> {
            // LINK passes inApp = true and BROWSER passes false. The title falls back to the
            // item's title when the target title is null or blank.
            val inApp = item.openModeEnum == CustomContentOpenMode.LINK
            if (!openUnifiedExternalUrl(context, url, inApp, item.targetTitle?.takeIf { it.isNotBlank() } ?: item.title)) {
                NotificationManager.showWarning("链接无效", "请先补充链接地址")
            }
        }
        CustomContentOpenMode.APP -> if (!openUnifiedExternalApp(context, item.targetType, item.targetUrl)) {
            NotificationManager.showWarning("跳转失败", "请检查外部 App 配置")
        }
    }
    // Every non-detail mode returns true, even after a failure warning, so the caller never shows
    // the detail page for those modes.
    return true
}

/**
 * Opens an in-app target: a user through [onOpenUserDetail] when given, anything else through the app's route
 * handling ([PushRouter]).
 */
internal fun openCustomContentTarget(targetType: String?, targetId: Int?, onOpenUserDetail: ((Long) -> Unit)? = null) {
    // A null, zero or negative id counts as no id.
    val id = targetId?.takeIf { it > 0 }
    // The type is trimmed and lowercased before comparison, so " User " with id 5 and a callback
    // calls onOpenUserDetail(5L). A user without a callback or without an id goes to PushRouter
    // instead.
    if (targetType?.trim()?.lowercase() == "user" && id != null && onOpenUserDetail != null) {
        onOpenUserDetail(id.toLong())
        return
    }
    // PushRouter receives the id as a string, or null when there is none; a false result shows an
    // unsupported-target warning.
    if (!PushRouter.openDirectTarget(targetType, id?.toString())) {
        NotificationManager.showWarning("跳转失败", "暂不支持该跳转")
    }
}
