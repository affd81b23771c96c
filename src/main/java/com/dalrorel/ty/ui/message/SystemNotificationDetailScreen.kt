/*
 * Shows one system notification in full: a header card, then a list of content modules, each of
 * which can open a target. A keyed ViewModel loads the detail and exposes it as state flows, and
 * the loading, detail and error flows together pick what the body shows. Tapping a module first
 * reports the click through the ViewModel, then either sets one of the local selection states or
 * hands the target to PushRouter. Each selection state, while non-null, composes its own detail
 * screen after the Scaffold, and that screen's back action clears the state again.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.push.SystemNotificationOpenRequest
import com.dalrorel.ty.ui.active.ActiveDetailScreen
import com.dalrorel.ty.ui.active.ActiveListScreen
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.detail.ImageDetailScreen
import com.dalrorel.ty.ui.detail.VideoDetailScreen
import com.dalrorel.ty.ui.groupbuy.GroupBuyProductDetailScreen
import com.dalrorel.ty.ui.product.ProductDetailScreen
import com.dalrorel.ty.ui.profile.UserDetailScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.trip.PublicTripPlansScreen
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.SystemNotificationDetailViewModel
import kotlinx.coroutines.launch

@Composable
fun SystemNotificationDetailScreen(
    request: SystemNotificationOpenRequest,
    onBack: () -> Unit,
    onVehicleMap: () -> Unit = {}
) {
    // The key gives each notification and campaign pair its own ViewModel instance. For example,
    // notification 12 in campaign 3 uses "system_notification_detail_12_3", so opening another
    // notification in the same owner does not reuse the previous detail or error.
    val detailViewModel: SystemNotificationDetailViewModel = viewModel(
        key = "system_notification_detail_${request.notificationId}_${request.campaignId}"
    )
    // The next three values are read together by the body's when block. The detail is kept while a
    // reload runs, so the list stays on screen instead of going back to the spinner.
    val detail by detailViewModel.detail.collectAsState()
    val isLoading by detailViewModel.isLoading.collectAsState()
    val errorMessage by detailViewModel.errorMessage.collectAsState()
    // Posts are fetched straight from the shared ApiService, not through the ViewModel. The
    // coroutine scope lets that fetch run from a click handler and ties it to this composable's
    // lifetime.
    val api = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Each selection state stands for one detail screen composed below the Scaffold, and null
    // means that screen is closed. The ids keep the types their destination screens take: Long for
    // posts, users and activities, String for products and Int for group buys.
    var selectedPostId by remember { mutableStateOf<Long?>(null) }
    var selectedProductId by remember { mutableStateOf<String?>(null) }
    var selectedGroupBuyId by remember { mutableStateOf<Int?>(null) }
    var selectedUserId by remember { mutableStateOf<Long?>(null) }
    var selectedActiveId by remember { mutableStateOf<Long?>(null) }
    // Set only by UserDetailScreen's AI chat callback, so a chat can open on top of a user profile
    // without closing the profile first.
    var selectedChatItem by remember { mutableStateOf<UnifiedMessageItem?>(null) }
    var selectedVideoPost by remember { mutableStateOf<Post?>(null) }
    var selectedImagePost by remember { mutableStateOf<Post?>(null) }
    var showPublicTripPlans by remember { mutableStateOf(false) }
    var showActiveList by remember { mutableStateOf(false) }

    // Keyed on both ids, so the load runs again whenever the request points at a different
    // notification. The retry button passes force = true and this call does not.
    LaunchedEffect(request.notificationId, request.campaignId) {
        detailViewModel.load(request.notificationId, request.campaignId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSystemNotificationDetailScreen.titleText,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.bg
                )
            )
        },
        containerColor = ThemeColor.bg
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.bg)
                .padding(paddingValues)
        ) {
            // Copying the delegated state into a local val lets the null check in the when
            // smart-cast it for the rest of the branch.
            val currentDetail = detail
            when {
                // The spinner shows only while loading with nothing to display yet. If a detail
                // already exists, the next branch wins even while isLoading is true.
                isLoading && currentDetail == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        TyLoadingIndicator(color = ThemeColor.accent)
                    }
                }

                // The header card is the first item, and every module after it gets its own item
                // keyed by module.id. Those ids must be unique, because a LazyColumn rejects
                // duplicate keys.
                currentDetail != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        item {
                            NotificationDetailHeaderCard(
                                title = currentDetail.title,
                                summary = currentDetail.summary,
                                notificationType = currentDetail.notificationType,
                                formattedTime = currentDetail.formattedTime,
                                coverImage = currentDetail.coverImage,
                                cardStyle = currentDetail.cardStyle
                            )
                        }
                        // Keys keep each module's item identity tied to its id rather than its
                        // position, so items stay matched when modules are added or removed.
                        items(
                            count = currentDetail.detailModules.size,
                            key = { index -> currentDetail.detailModules[index].id }
                        ) { index ->
                            val module = currentDetail.detailModules[index]
                            // The click handler returns early when the target type is blank.
                            // Otherwise it always records the click before it navigates, so even a
                            // target that cannot be opened on this device, or one with a missing
                            // id, is counted. A null targetId is passed on as null.
                            NotificationDetailModuleCard(
                                module = module,
                                onClick = {
                                    val resolvedTargetType = module.resolvedTargetType.orEmpty()
                                    if (resolvedTargetType.isBlank()) return@NotificationDetailModuleCard
                                    detailViewModel.trackClick(
                                        notificationId = currentDetail.notificationId,
                                        campaignId = currentDetail.campaignId,
                                        targetType = resolvedTargetType,
                                        targetId = module.targetId?.toLong()
                                    )
                                    when (resolvedTargetType) {
                                        "active" -> {
                                            // Id-based targets open only for a positive id. A
                                            // click with id 0, a negative id or no id is tracked
                                            // but opens nothing, which matches canOpenModuleTarget
                                            // disabling such cards.
                                            module.targetId?.takeIf { it > 0 }?.let {
                                                selectedActiveId = it.toLong()
                                            }
                                        }
                                        "product" -> {
                                            module.targetId?.takeIf { it > 0 }?.let {
                                                selectedProductId = it.toString()
                                            }
                                        }
                                        "post" -> {
                                            // A post needs a network round trip to learn whether
                                            // it is a video or an image post, so it is loaded in a
                                            // coroutine. The overlay appears only once the fetch
                                            // returns a post.
                                            module.targetId?.takeIf { it > 0 }?.let { postId ->
                                                scope.launch {
                                                    fetchPostDetail(
                                                        api = api,
                                                        postId = postId.toLong(),
                                                        selectedVideoPost = { selectedVideoPost = it },
                                                        selectedImagePost = { selectedImagePost = it }
                                                    )
                                                }
                                            }
                                        }
                                        "user" -> {
                                            module.targetId?.takeIf { it > 0 }?.let {
                                                selectedUserId = it.toLong()
                                            }
                                        }
                                        "vehicle_map" -> onVehicleMap()
                                        "groupbuy" -> {
                                            // Group buy ids are stored as they are, because
                                            // GroupBuyProductDetailScreen takes the same Int type
                                            // as targetId.
                                            module.targetId?.takeIf { it > 0 }?.let {
                                                selectedGroupBuyId = it
                                            }
                                        }
                                        "invite_page",
                                        "my_wallet",
                                        "journey_list",
                                        "active_list",
                                        "accessories",
                                        "wrap_gallery",
                                        "groupbuy_home",
                                        "lock_chime",
                                        "wheel_customization" -> {
                                            // Page-level targets have no screen owned here. They
                                            // are handed to PushRouter with the id as a string, or
                                            // null, and the detail screen then closes itself
                                            // through onBack so the routed page is not left behind
                                            // it.
                                            PushRouter.openDirectTarget(
                                                targetType = resolvedTargetType,
                                                targetId = module.targetId?.toString()
                                            )
                                            onBack()
                                        }
                                        else -> {
                                            // Any target type not listed above ends here and shows
                                            // a warning saying the jump is not supported on
                                            // Android yet. canOpenModuleTarget returns false for
                                            // these types too, so their cards are normally not
                                            // clickable.
                                            NotificationManager.showWarning(
                                                title = "暂不支持",
                                                message = "当前安卓端暂未支持该跳转"
                                            )
                                        }
                                    }
                                }
                            )
                        }
                    }
                }

                else -> {
                    // Reached when loading is not running and no detail exists. A null message
                    // falls back to the generic load-failed text, and the retry forces a fresh
                    // load for the same ids.
                    NotificationDetailErrorState(
                        errorMessage = errorMessage ?: "加载失败",
                        onRetry = { detailViewModel.load(request.notificationId, request.campaignId, force = true) }
                    )
                }
            }
        }
    }

    // The overlays are composed after the Scaffold, in this order. Each one exists only while its
    // state is non-null and closes by setting that state back to null.
    selectedImagePost?.let { post ->
        ImageDetailScreen(post = post, onBack = { selectedImagePost = null })
    }

    // The video screen expects a list, so the single post is wrapped in one and opened at index 0.
    selectedVideoPost?.let { post ->
        VideoDetailScreen(
            posts = listOf(post),
            initialIndex = 0,
            onBack = { selectedVideoPost = null }
        )
    }

    selectedProductId?.let { productId ->
        ProductDetailScreen(productId = productId, onBack = { selectedProductId = null })
    }

    selectedGroupBuyId?.let { productId ->
        GroupBuyProductDetailScreen(productId = productId, onBack = { selectedGroupBuyId = null })
    }

    selectedActiveId?.let { activeId ->
        ActiveDetailScreen(activeId = activeId, onBack = { selectedActiveId = null })
    }

    // Opening a chat from the profile is a no-op here, and only the AI chat callback is wired. It
    // sets selectedChatItem, so the user screen and the chat screen are both composed, with the
    // chat emitted later.
    selectedUserId?.let { userId ->
        UserDetailScreen(
            userId = userId,
            onBack = { selectedUserId = null },
            onOpenChat = {},
            onOpenAIChat = { chatItem -> selectedChatItem = chatItem }
        )
    }

    // An item whose type is "ai_avatar" opens the AI chat screen. Every other item type opens the
    // regular chat detail screen.
    selectedChatItem?.let { chatItem ->
        if (chatItem.itemType == "ai_avatar") {
            AIChatScreen(item = chatItem, onBack = { selectedChatItem = null })
        } else {
            ChatDetailScreen(item = chatItem, onBack = { selectedChatItem = null })
        }
    }

    if (showPublicTripPlans) {
        PublicTripPlansScreen(
            onBack = { showPublicTripPlans = false },
            onPlanClick = { showPublicTripPlans = false }
        )
    }

    if (showActiveList) {
        ActiveListScreen(
            onBack = { showActiveList = false },
            onTripClick = { showActiveList = false }
        )
    }
}

/**
 * The cover image is shown only when the card style is "mixed" and the URL is not blank, so any
 * other style renders text and labels only. The summary line is skipped when it is blank, and the
 * bottom row pairs a type label with the formatted time.
 */
@Composable
private fun NotificationDetailHeaderCard(
    title: String,
    summary: String,
    notificationType: String,
    formattedTime: String,
    coverImage: String,
    cardStyle: String
) {
    // Modifier order matters here. The outer padding sets the card's margin, clip, background and
    // border then draw the rounded card, and the last padding insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(ThemeColor.surface.copy(alpha = 0.96f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (cardStyle == "mixed" && coverImage.isNotBlank()) {
            AsyncImage(
                model = coverImage,
                contentDescription = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            if (summary.isNotBlank()) {
                Text(
                    text = summary,
                    color = ThemeColor.fontSecondary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Any notification type starting with "vehicle_", such as "vehicle_lock", gets the
            // vehicle-reminder label. Every other type, including an empty one, gets the
            // system-notification label. The weighted Spacer then pushes the time to the row's
            // right edge.
            NotificationCapsuleLabel(if (notificationType.startsWith("vehicle_")) "车辆提醒" else "系统通知")
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = formattedTime,
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * The module's display type picks which parts render. "text" shows the text, "image" shows the
 * images, "mixed" shows both, and "detail" shows a target card. The title shows for every type
 * whenever it is not blank.
 */
@Composable
private fun NotificationDetailModuleCard(
    module: ActiveDetailModule,
    onClick: () -> Unit
) {
    // The click is enabled by the same predicate that decides whether a "detail" target card is
    // drawn. A card with an unsupported target or a non-positive id never fires onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(ThemeColor.surface.copy(alpha = 0.96f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
            .clickable(enabled = canOpenModuleTarget(module), onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (module.normalizedTitle.isNotBlank()) {
            Text(
                text = module.normalizedTitle,
                color = ThemeColor.font,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // A "mixed" module with text and two images renders its title, then the text, then both
        // images stacked full width. Blank text is skipped even when the type allows text.
        if ((module.resolvedDisplayType == "text" || module.resolvedDisplayType == "mixed") && module.normalizedText.isNotBlank()) {
            Text(
                text = module.normalizedText,
                color = ThemeColor.font,
                fontSize = 16.sp,
                lineHeight = 24.sp
            )
        }
        // Images fill the card's width and keep their aspect ratio through FillWidth. Each image
        // uses the module title as its description, or a generic notification-image text when the
        // title is blank.
        if ((module.resolvedDisplayType == "image" || module.resolvedDisplayType == "mixed") && module.normalizedImages.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                module.normalizedImages.forEach { image ->
                    AsyncImage(
                        model = image,
                        contentDescription = module.normalizedTitle.ifBlank { "通知图片" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }
        // The target card needs both the "detail" display type and an openable target. Other
        // display types can still be clickable, but they show no target preview.
        if (module.resolvedDisplayType == "detail" && canOpenModuleTarget(module)) {
            NotificationModuleTargetCard(module = module)
        }
    }
}

/**
 * Draws a fixed 88 dp preview square, then a label, title and optional subtitle in a weighted
 * column, then a trailing arrow. The weight lets the text take whatever width remains between the
 * square and the arrow.
 */
@Composable
private fun NotificationModuleTargetCard(module: ActiveDetailModule) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColor.bgs.copy(alpha = 0.7f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center
        ) {
            // The remote target image fills the square when there is one. Otherwise a type icon
            // stands in: product and group buy share the card icon, posts and users get their own,
            // and every other type falls back to the calendar icon.
            if (module.normalizedTargetImage.isNotBlank()) {
                AsyncImage(
                    model = module.normalizedTargetImage,
                    contentDescription = module.normalizedTargetTitle,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = when (module.resolvedTargetType) {
                        "groupbuy" -> Icons.Filled.CreditCard
                        "product" -> Icons.Filled.CreditCard
                        "post" -> Icons.Filled.Description
                        "user" -> Icons.Filled.Person
                        else -> Icons.Filled.CalendarToday
                    },
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ThemeColor.font
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The label comes from targetLabel, and a blank target title falls back to a
            // view-details text. Title and subtitle are each capped at two lines and end with an
            // ellipsis when longer.
            NotificationCapsuleLabel(targetLabel(module))
            Text(
                text = module.normalizedTargetTitle.ifBlank { "查看详情" },
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (module.normalizedTargetSubtitle.isNotBlank()) {
                Text(
                    text = module.normalizedTargetSubtitle,
                    color = ThemeColor.fontSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeColor.fontSecondary
        )
    }
}

/**
 * A 999 dp corner radius is larger than half the height of any label here, so the shape always
 * renders as a full pill whatever the text length.
 */
@Composable
private fun NotificationCapsuleLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(ThemeColor.bgs.copy(alpha = 0.92f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = ThemeColor.fontSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Shows an icon, the error message, a hint line and a retry pill, all centred on the screen.
 */
@Composable
private fun NotificationDetailErrorState(
    errorMessage: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UnifiedEmptyStateIcon(modifier = Modifier.size(56.dp))
        // The ifBlank fallback covers a blank message that got past the caller's null fallback, so
        // the title line is never blank.
        Text(
            text = errorMessage.ifBlank { "加载失败" },
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "下拉重试暂未接入，这里先直接重试",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
        // The clip comes before clickable, so the press ripple stays inside the pill shape. The
        // background is drawn after clickable and fills the same rounded area.
        Text(
            text = "重试",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable { onRetry() }
                .background(ThemeColor.accent.copy(alpha = 0.1f))
                .padding(horizontal = 18.dp, vertical = 10.dp),
            color = ThemeColor.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Id-based targets need a positive target id; page targets always open.
private fun canOpenModuleTarget(module: ActiveDetailModule): Boolean {
    // For example, "product" with targetId 0 or null returns false and its card is not clickable,
    // while "my_wallet" with no id returns true. These page types match the ones the click handler
    // routes to PushRouter, plus "vehicle_map", which goes to its own callback.
    return when (module.resolvedTargetType) {
        "active", "product", "post", "user", "groupbuy" -> (module.targetId ?: 0) > 0
        "invite_page", "my_wallet", "journey_list", "active_list", "accessories", "wrap_gallery", "vehicle_map", "groupbuy_home", "lock_chime", "wheel_customization" -> true
        else -> false
    }
}

/**
 * Several target types share a label: "groupbuy" and "groupbuy_home" both read as group buy, and
 * "active" and "active_list" both read as activity. Unknown types get a generic details label.
 */
private fun targetLabel(module: ActiveDetailModule): String = when (module.resolvedTargetType) {
    "active" -> "活动"
    "product" -> "商品"
    "post" -> "动态"
    "user" -> "主页"
    "vehicle_map" -> "爱车"
    "groupbuy" -> "团购"
    "groupbuy_home" -> "团购"
    "lock_chime" -> "锁车音效"
    "wheel_customization" -> "轮毂定制"
    "invite_page" -> "邀请页面"
    "my_wallet" -> "钱包"
    "journey_list" -> "行程"
    "active_list" -> "活动"
    "accessories" -> "配件"
    "wrap_gallery" -> "贴膜资源库"
    else -> "详情"
}

/** Opens a post target through the same loader as the notification list: video or image overlay. */
private suspend fun fetchPostDetail(
    api: ApiService,
    postId: Long,
    selectedVideoPost: (Post) -> Unit,
    selectedImagePost: (Post) -> Unit
) {
    // Two throwaway state holders let the shared loader report its result the way it does for the
    // notification list. Only the loaded post is then forwarded to the screen's own selection
    // states.
    val video = mutableStateOf<Post?>(null)
    val image = mutableStateOf<Post?>(null)
    // The suspend call finishes before either holder is read, so the checks below see the loader's
    // final result.
    loadSystemNotificationDetailPost(api, postId, video, image)
    // Whichever holder is non-null opens its overlay. When both are null nothing opens, and when
    // both are set both callbacks run.
    video.value?.let(selectedVideoPost)
    image.value?.let(selectedImagePost)
}
