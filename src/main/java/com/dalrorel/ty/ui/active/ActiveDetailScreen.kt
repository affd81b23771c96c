/*
 * Shows one activity as a header followed by one card per resolved detail module. A bottom bar's
 * buttons depend on whether the user has an order and whether any spec is available. Every
 * secondary view is a nullable or boolean state held in ActiveDetailScreen and drawn after the
 * Scaffold: the share sheet, delete dialog, join sheet, order detail, chat and related post. Each
 * one covers the page while set and closes by resetting its state. The card composables further
 * down each draw one kind of content: organizers, specs, joiners, trip plans, images, custom
 * modules or the group chat.
 */
package com.dalrorel.ty.ui.active

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.ActiveDetailResponse
import com.dalrorel.ty.data.api.ActiveJoinUser
import com.dalrorel.ty.data.api.ActiveSpecItem
import com.dalrorel.ty.data.api.ActivityTripPlanPayload
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.message.ChatDetailScreen
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.detail.ContentDetailSheet
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.viewmodel.ActiveDetailViewModel

/** Where a custom module's card leads: its resolved target type and the module that names it. */
internal data class ActiveDetailCustomModuleTarget(
    val type: String,
    val module: ActiveDetailModule,
)

/**
 * Loads the activity on entry and whenever activeId changes. It loads again with force after a
 * successful join. The view model is keyed by activity id, so each activity gets its own. The
 * loading, error or content view is chosen from detail, isLoading and errorMessage together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveDetailScreen(
    activeId: Long,
    onBack: () -> Unit,
    viewModel: ActiveDetailViewModel = viewModel(key = "active_detail_$activeId"),
) {
    val detail by viewModel.detail.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val scope = rememberCoroutineScope()
    /**
     * Confirmation for deleting. It can only be reached through the share sheet's delete action.
     */
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    /**
     * The spec picked in the spec card; null means none has been picked. It is also the starting
     * spec of the join sheet.
     */
    val selectedSpecId = remember { mutableStateOf<Long?>(null) }
    val selectedRelatedPost = remember { mutableStateOf<Post?>(null) }
    val showJoinSheet = remember { mutableStateOf(false) }
    /**
     * The jid of the order to show. A non-null value opens the order detail screen over the page.
     */
    val orderJid = remember { mutableStateOf<String?>(null) }
    /**
     * Set both by the organizer's private chat and by a joined group chat, and opens the chat
     * screen.
     */
    val activeChatItem = remember { mutableStateOf<UnifiedMessageItem?>(null) }
    val groupPreview = remember { mutableStateOf<GroupPreviewInfo?>(null) }
    val isJoiningGroup = remember { mutableStateOf(false) }

    LaunchedEffect(activeId) { viewModel.loadDetail(activeId) }
    /**
     * The system back gesture leaves the page through the same onBack as the top bar's back
     * button.
     */
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsActiveDetailScreen.`lambda$_466472071`,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsActiveDetailScreen.`lambda$_1674743848`)
                },
                actions = {
                    if (detail != null) {
                        // Sharing is offered only after the detail has loaded, because the sheet
                        // needs the activity data.
                        IconButton(onClick = { showShareSheet.value = true }, content = ComposableSingletonsActiveDetailScreen.`lambda$1011610988`)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.shopBg, titleContentColor = ThemeColor.font)
            )
        },
        bottomBar = {
            detail?.let { current ->
                ActiveDetailBottomBar(activeDetailBottomBarLayout(current)) { kind ->
                    when (kind) {
                        // Without a join jid the value stays null and nothing opens.
                        ActiveDetailActionKind.OPEN_LATEST_ORDER -> orderJid.value = current.join?.jid?.toString()
                        ActiveDetailActionKind.START_JOIN -> showJoinSheet.value = true
                    }
                }
            }
        },
        containerColor = ThemeColor.shopBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Read once into a local so the smart cast holds across the branches.
            val current = detail
            when {
                // Before the first result there is neither a detail nor an error, and that also
                // counts as loading. This keeps the error view from flashing on entry.
                current == null && (isLoading || errorMessage == null) ->
                    TyLoadingIndicator(modifier = Modifier.align(Alignment.Center), color = ThemeColor.accent)
                current == null -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = errorMessage.orEmpty(), color = ThemeColor.fontt, fontSize = 13.sp)
                    // Retry goes through reload on the view model.
                    Button(onClick = { viewModel.reload() }, content = ComposableSingletonsActiveDetailScreen.`lambda$_984319793`)
                }
                else -> {
                    val activeData = current.active
                    // Blank image sources are dropped, and the same list goes to every module
                    // item.
                    val detailImages = activeData.content.map { it.src }.filter { it.isNotBlank() }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The header is the first list item, above all module cards.
                        item { ActiveDetailHeader(activeData) }
                        // Module ids are the item keys and must be unique. An organizer without a
                        // uid cannot be chatted with. Only custom targets of type "post" react, by
                        // loading the related post into selectedRelatedPost. A group chat goes
                        // through joinGroup, and the chat item it reports opens the chat screen.
                        items(activeData.resolvedDetailModules, key = { it.id }, contentType = ActiveDetailNullKey) { module ->
                            ActiveDetailModuleItem(
                                module = module,
                                activeData = activeData,
                                detail = current,
                                selectedSpecId = selectedSpecId.value,
                                onSelectSpec = { spec -> selectedSpecId.value = spec.asid },
                                onOpenOrganizerUser = {},
                                onOpenOrganizerChat = { user ->
                                    user.uid?.let { uid -> scope.launch { openPrivateChat(uid, user, activeChatItem) } }
                                },
                                detailImages = detailImages,
                                onOpenRelatedPost = { post -> selectedRelatedPost.value = post },
                                onOpenCustomModuleTarget = { target ->
                                    if (target.type == "post") scope.launch { loadRelatedPost(target.module, selectedRelatedPost) }
                                },
                                onOpenGroupChat = { teamId ->
                                    scope.launch { joinGroup(groupPreview, teamId, { item -> activeChatItem.value = item }, isJoiningGroup) }
                                },
                                onRequireJoin = { showJoinSheet.value = true },
                                onOpenTripShare = {}
                            )
                        }
                        item(content = ComposableSingletonsActiveDetailScreen.`lambda$_599368312`)
                    }
                }
            }
        }
    }

    /**
     * The share sheet, delete dialog, join sheet, order, chat and post overlays are drawn after
     * the Scaffold in this order, so later ones cover earlier ones.
     */
    val sharedData = detail?.active
    if (showShareSheet.value && sharedData != null) {
        ActivityShareSheet(
            activity = sharedData,
            // Only the activity's owner may delete it.
            isOwner = sharedData.ownerUid != null && sharedData.ownerUid == UserSession.currentUserId,
            onDismiss = { showShareSheet.value = false },
            onDelete = { showDeleteConfirm.value = true }
        )
    }
    if (showDeleteConfirm.value) {
        // Opened from the share sheet, which stays shown underneath. Both flags are passed to
        // deleteActiveAndGoBack.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = ComposableSingletonsActiveDetailScreen.`lambda$_333095402`,
            text = ComposableSingletonsActiveDetailScreen.`lambda$_298271465`,
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteActiveAndGoBack(viewModel, onBack, showDeleteConfirm, showShareSheet) } }) {
                    Text(text = "删除", color = ThemeColor.accent)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }, content = ComposableSingletonsActiveDetailScreen.`lambda$_1247177071`)
            }
        )
    }

    val joiningDetail = detail
    if (showJoinSheet.value && joiningDetail != null) {
        // A successful join reloads with force, so the bottom bar and the join-dependent cards are
        // rebuilt from fresh data.
        ActiveJoinPaymentSheet(
            detail = joiningDetail,
            initialSpecId = selectedSpecId.value,
            onDismiss = { showJoinSheet.value = false },
            onJoinSuccess = { viewModel.loadDetail(activeId, force = true) }
        )
    }
    /**
     * The order detail's back action clears orderJid and returns to the activity.
     */
    orderJid.value?.let { jid -> ActiveJoinOrderDetailScreen(jid = jid, onBack = { orderJid.value = null }) }
    /**
     * The chat's back action clears activeChatItem and returns to the activity.
     */
    activeChatItem.value?.let { item -> ChatDetailScreen(item = item, onBack = { activeChatItem.value = null }) }
    selectedRelatedPost.value?.let { post ->
        ContentDetailSheet(post = post, onDismiss = { selectedRelatedPost.value = null })
    }
}

/** The latest order, when there is one, beside joining (again); joining needs an available spec, if it has specs. */
private fun activeDetailBottomBarLayout(detail: ActiveDetailResponse): ActiveDetailBottomBarLayout {
    // The order button appears only when there is a join record. A join count above zero gives
    // 再次报名, and zero or null gives 立即报名. Joining stays enabled when there are no specs or at least
    // one available spec, so all-unavailable specs disable it.
    val specs = detail.active.specs
    return ActiveDetailBottomBarLayout(
        leading = detail.join?.let { ActiveDetailBottomAction(ActiveDetailActionKind.OPEN_LATEST_ORDER, "我的订单", true) },
        trailing = ActiveDetailBottomAction(
            ActiveDetailActionKind.START_JOIN,
            if ((detail.myJoinQty ?: 0) > 0) "再次报名" else "立即报名",
            specs.isEmpty() || specs.any { it.effectiveIsAvailable }
        ),
    )
}

@Composable
private fun ActiveDetailBottomBar(layout: ActiveDetailBottomBarLayout, onAction: (ActiveDetailActionKind) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A missing leading action leaves one button, which takes the full width through weight.
        listOfNotNull(layout.leading, layout.trailing).forEach { action ->
            Button(
                onClick = { onAction(action.kind) },
                enabled = action.enabled,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts)
            ) { Text(text = action.title) }
        }
    }
}

@Composable
private fun ActiveDetailHeader(activeData: ActiveDetailData) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The cover is drawn only for a non-blank image and is converted to an absolute URL first.
        activeData.imgsrc?.takeIf { it.isNotBlank() }?.let { image ->
            AsyncImage(
                model = MediaUrlHelper.toAbsoluteUrl(raw = image),
                contentDescription = activeData.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp))
            )
        }
        Text(text = activeData.title, color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Time, place and participant limit each get a line. locationName wins over location, and
        // null or blank lines are skipped.
        listOfNotNull(activeData.acvtime, activeData.locationName ?: activeData.location, activeData.participantLimitText)
            .filter { it.isNotBlank() }
            .forEach { line -> Text(text = line, color = ThemeColor.fontt, fontSize = 13.sp) }
    }
}

@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    // The shared frame of every card: a rounded surface with the title above the content.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = title, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
internal fun TextCard(title: String, text: String) {
    DetailCard(title) { Text(text = text, color = ThemeColor.font, fontSize = 14.sp) }
}

/** The owner and the sponsor of an activity, each once. */
internal fun organizerEntries(detail: ActiveDetailResponse): List<OrganizerEntry> {
    // The owner comes first, with their intro as the subtitle. The sponsor follows with sponsorMs
    // unless its uid equals ownerUid. For example, owner 5 with sponsor 5 gives a single entry.
    val active = detail.active
    return listOfNotNull(
        active.ownerUser?.let { OrganizerEntry(title = "发起人", user = it, subtitle = it.intro) },
        active.sponsor?.takeIf { it.uid != active.ownerUid }?.let { OrganizerEntry(title = "主办方", user = it, subtitle = active.sponsorMs) },
    )
}

/** Recent joiners are shown once anyone has joined. */
internal fun shouldShowRecentJoinUsers(detail: ActiveDetailResponse): Boolean = detail.active.joins > 0

@Composable
internal fun OrganizerCard(
    title: String,
    entries: List<OrganizerEntry>,
    onOpenUser: (com.dalrorel.ty.data.api.ActiveSimpleUser) -> Unit,
    onContact: (com.dalrorel.ty.data.api.ActiveSimpleUser) -> Unit,
) {
    DetailCard(title) {
        entries.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the name column opens the user. The contact button beside it is a separate
                // target.
                Column(modifier = Modifier.weight(1f).clickable { onOpenUser(entry.user) }) {
                    Text(text = "${entry.title} · ${entry.user.uname.orEmpty()}", color = ThemeColor.font, fontSize = 14.sp)
                    entry.subtitle?.takeIf { it.isNotBlank() }?.let { Text(text = it, color = ThemeColor.fontt, fontSize = 12.sp) }
                }
                Button(
                    onClick = { onContact(entry.user) },
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts),
                    content = ComposableSingletonsActiveDetailScreen.`lambda$421456222`
                )
            }
        }
    }
}

@Composable
internal fun CustomDetailModuleCard(module: ActiveDetailModule, onOpenTarget: (ActiveDetailCustomModuleTarget) -> Unit) {
    // A module leads somewhere only when it reports a navigation target and its target type
    // resolves. Otherwise the card is not clickable.
    val target = module.resolvedTargetType?.takeIf { module.hasNavigationTarget }
    Column(modifier = if (target != null) Modifier.clickable { onOpenTarget(ActiveDetailCustomModuleTarget(target, module)) } else Modifier) {
        // A blank module title falls back to the target's title.
        DetailCard(module.normalizedTitle.ifBlank { module.normalizedTargetTitle }) {
            module.normalizedText.takeIf { it.isNotBlank() }?.let { Text(text = it, color = ThemeColor.font, fontSize = 14.sp) }
            module.normalizedTargetSubtitle.takeIf { it.isNotBlank() }?.let { Text(text = it, color = ThemeColor.fontt, fontSize = 12.sp) }
            // Module images are shown one under another at full width.
            module.normalizedImages.forEach { image ->
                AsyncImage(model = MediaUrlHelper.toAbsoluteUrl(raw = image), contentDescription = null, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
internal fun TripItineraryCard(detail: ActiveDetailResponse, tripPlanPayload: ActivityTripPlanPayload, onOpenTrip: (String) -> Unit) {
    DetailCard("行程安排") {
        // The day-count line appears only when the plan has one, e.g. 3 shows 3天.
        tripPlanPayload.scheduleDayCount?.let { Text(text = "${it}天", color = ThemeColor.fontt, fontSize = 12.sp) }
        // Each place is listed by its toString text.
        tripPlanPayload.places.forEach { place -> Text(text = place.toString(), color = ThemeColor.font, fontSize = 14.sp) }
    }
}

@Composable
internal fun JoinedUsersCard(joinData: List<ActiveJoinUser>) {
    DetailCard("已报名") {
        // Names are joined with 、, and a joiner without a name leaves an empty slot.
        Text(text = joinData.joinToString("、") { it.uname.orEmpty() }, color = ThemeColor.font, fontSize = 14.sp)
    }
}

@Composable
internal fun SpecSelectorCard(detail: ActiveDetailResponse, selectedSpecId: Long?, onSelect: (ActiveSpecItem) -> Unit) {
    DetailCard("规格与票种") {
        detail.active.specs.forEach { spec ->
            val selected = spec.asid == selectedSpecId
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (selected) ThemeColor.accent.copy(alpha = 0.15f) else ThemeColor.shopBg)
                    .clickable(enabled = spec.effectiveIsAvailable) { onSelect(spec) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = spec.displayInfo.title, color = ThemeColor.font, fontSize = 14.sp)
                    Text(text = spec.formationSummaryText, color = ThemeColor.fontt, fontSize = 12.sp)
                }
                // A price of 0 or below is shown as 免费.
                Text(text = if (spec.price > 0) "¥${spec.price}" else "免费", color = ThemeColor.accent, fontSize = 14.sp)
            }
        }
    }
}

@Composable
internal fun DetailImages(images: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Images are stacked at full width, each converted to an absolute URL.
        images.forEach { image ->
            AsyncImage(model = MediaUrlHelper.toAbsoluteUrl(raw = image), contentDescription = null, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
internal fun ActivityGroupCard(detail: ActiveDetailResponse, teamId: Int, onOpenGroupChat: (Int) -> Unit, onRequireJoin: () -> Unit) {
    DetailCard("活动群聊") {
        Button(
            onClick = { if ((detail.myJoinQty ?: 0) > 0) onOpenGroupChat(teamId) else onRequireJoin() },
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts)
        ) { Text(text = "进入群聊") }
    }
}
