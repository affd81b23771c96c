/*
 * PushRouter turns notification payloads, launch intents and deep-link URIs into a single pending
 * PushOpenRequest held in a StateFlow that the UI observes and clears with consume. handleIntent
 * prefers a serialized "push_payload" map and only falls back to the intent's data URI when that
 * map is absent. Payload maps go through parseRoute, which tries an embedded url first, then
 * direct open mode, campaign ids, order detection and finally push_type and tartype heuristics.
 * URIs go through parseRouteFromUrl, which tries the bridge host, then the app scheme, then the
 * web host. Every successful parse overwrites any request that has not yet been consumed.
 */
package com.dalrorel.ty.push

import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide singleton, so every caller shares the one pending request.
 */
object PushRouter {
    private const val APP_SCHEME = "tyapp"
    private const val TAG = "PushRouter"

    /**
     * Null means nothing is pending. Writers never merge requests: the last assignment wins until
     * consume resets it.
     */
    private val _pendingRoute = MutableStateFlow<PushOpenRequest?>(null)
    val pendingRoute: StateFlow<PushOpenRequest?> = _pendingRoute.asStateFlow()

    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // Any extra that is not a HashMap casts to null, and the intent is then treated as a URI
        // launch.
        val payload = intent.getSerializableExtra("push_payload") as? HashMap<*, *>
        if (payload != null) {
            // Entries with a null key are dropped and null values become empty strings, so
            // parseRoute only ever sees non-null strings.
            handlePayload(
                payload.entries
                    .mapNotNull { (key, value) -> key?.toString()?.let { k -> k to (value?.toString().orEmpty()) } }
                    .toMap()
            )
            // Returns even when the payload yields no route, so an intent carrying both a payload
            // and a data URI never falls back to the URI.
            return
        }

        // A request built from a URI never carries a target account uid.
        val uri = intent.data ?: return
        val route = parseRouteFromUrl(uri) ?: return
        Log.d(TAG, "handleIntent url route=$route")
        _pendingRoute.value = PushOpenRequest(route)
    }

    /**
     * Input that cannot be parsed returns early and leaves whatever request is already pending
     * untouched.
     */
    fun handlePayload(data: Map<String, String>) {
        val request = parseRequest(data) ?: return
        Log.d(TAG, "handlePayload request=$request data=$data")
        _pendingRoute.value = request
    }

    fun openMessageTab() {
        _pendingRoute.value = PushOpenRequest(PushRoute.OpenMessageTab)
    }

    /**
     * targetAccountUid defaults to null, meaning no account is specified for the request.
     */
    fun openRoute(route: PushRoute, targetAccountUid: Long? = null) {
        _pendingRoute.value = PushOpenRequest(route, targetAccountUid)
    }

    /**
     * Returns false and leaves the pending value unchanged when the type is null or unknown. No
     * orderId is passed, so the "order" types resolve from targetId.
     */
    fun openDirectTarget(targetType: String?, targetId: String? = null): Boolean {
        val route = buildDirectMessageRoute(targetType = targetType, targetId = targetId) ?: return false
        openRoute(route)
        return true
    }

    fun consume() {
        _pendingRoute.value = null
    }

    /**
     * The uid is parsed before the route but discarded if no route is found.
     */
    private fun parseRequest(data: Map<String, String>): PushOpenRequest? {
        val targetAccountUid = parseTargetAccountUid(data)
        val route = parseRoute(data) ?: return null
        return PushOpenRequest(route, targetAccountUid)
    }

    private fun parseRoute(data: Map<String, String>): PushRoute? {
        // The prefix check is case-sensitive because url is only trimmed, not lowercased. A URL
        // that parses to nothing falls through to the field-based rules below.
        val url = data["url"]?.trim().orEmpty()
        if (url.startsWith("tyapp://") || url.startsWith("https://")) {
            parseRouteFromUrl(Uri.parse(url))?.let { return it }
        }

        // String fields are trimmed and lowercased so later comparisons are exact. tartype is not
        // trimmed, so a padded value such as " 7" becomes null.
        val pushType = data["push_type"]?.trim()?.lowercase().orEmpty()
        val notificationType = data["type"]?.trim()?.lowercase().orEmpty()
        val normalizedRoute = data["route"]?.trim()?.lowercase().orEmpty()
        val normalizedTargetType = data["target_type"]?.trim()?.lowercase().orEmpty()
        val tartype = data["tartype"]?.toIntOrNull()
        // A missing or non-numeric campaign_id becomes 0, which the check below treats as "no
        // campaign".
        val campaignId = data["campaign_id"]?.toLongOrNull() ?: 0L
        val notificationId = data["notification_id"]?.toLongOrNull() ?: 0L
        val openMode = data["open_mode"]?.trim()?.lowercase().orEmpty()

        // The raw target_type is passed because buildDirectMessageRoute trims and lowercases it
        // itself. An unknown target type continues to the campaign and order checks.
        if (openMode == "direct") {
            buildDirectMessageRoute(
                targetType = data["target_type"],
                targetId = data["target_id"],
                orderId = firstNonBlank(data, "order_id", "gokey", "okey")
            )?.let { return it }
        }

        // A campaign takes precedence over order and type routing. notificationId may stay 0 when
        // the key is absent.
        if (campaignId > 0L) {
            return PushRoute.OpenSystemNotificationDetail(
                SystemNotificationOpenRequest(
                    notificationId = notificationId,
                    campaignId = campaignId
                )
            )
        }

        // Order detection runs before the type branches, so an order payload with tartype 5 never
        // reaches the notification branch below.
        buildOrderRoute(
            data = data,
            pushType = pushType,
            notificationType = notificationType,
            routeName = normalizedRoute,
            targetType = normalizedTargetType,
            tartype = tartype
        )?.let { return it }

        // Branch order matters: car alerts win over trip, activity and chat handling.
        return when {
            pushType == "car_alert" ||
                notificationType == "vehicle_parking_safety" ||
                notificationType == "car_alert" ||
                tartype == 6 ->
                PushRoute.OpenCarTab

            pushType == "trip" -> {
                // Keys are tried in order, and the first non-blank value must be numeric. For
                // example plan_id "abc" gives null here and the message tab opens, even if trip_id
                // holds a number.
                val tripId = firstNonBlank(data, "plan_id", "trip_id", "target_id", "target")?.toLongOrNull()
                if (tripId != null) PushRoute.OpenJourney(tripId) else PushRoute.OpenMessageTab
            }

            pushType == "activity" -> {
                val activeId = firstNonBlank(data, "activity_id", "active_id", "", "target_id", "target")?.toLongOrNull()
                if (activeId != null) PushRoute.OpenActive(activeId) else PushRoute.OpenMessageTab
            }

            else -> {
                // Example: tartype 10, team_id "55" and no session_id gives sessionId 55 and an
                // OpenChat route. With tartype 7 and no session_id, isChat holds but sessionId is
                // null, so the post and product checks run instead.
                val talkType = data["talk_type"]?.toIntOrNull()
                val teamId = firstNonBlank(data, "team_id", "teamId")?.toLongOrNull()
                // Team chats fall back to the team id as session id
                val sessionId = firstNonBlank(data, "session_id", "sessionId")?.toLongOrNull()
                    ?: if (teamId != null && (tartype == 10 || talkType == 2)) teamId else null
                val isChat = tartype == 7 || tartype == 10 || talkType == 1 || talkType == 2
                if (isChat && sessionId != null) {
                    PushRoute.OpenChat(
                        PushChatRoute(
                            sessionId = sessionId,
                            teamId = teamId,
                            senderId = data["sender_id"]?.toLongOrNull(),
                            senderName = firstNonBlank(data, "sender_name", "senderName"),
                            senderAvatar = firstNonBlank(data, "sender_avatar", "senderAvatar"),
                            teamName = firstNonBlank(data, "team_name", "teamName")
                        )
                    )
                } else {
                    // Computed before the type checks because post routing and its message-tab
                    // fallback both depend on it.
                    val postId = firstNonBlank(data, "post_id", "target_id", "target")?.toLongOrNull()
                    if (pushType == "post" || pushType == "content" || tartype == 8) {
                        // This returns from parseRoute directly, bypassing the when expression's
                        // value.
                        return postId?.let(PushRoute::OpenPost) ?: PushRoute.OpenMessageTab
                    }
                    // Nearby payloads always open the vehicle map, whether or not an id is
                    // present.
                    if (pushType == "nearby" || notificationType.startsWith("nearby") || tartype == 9) {
                        return PushRoute.OpenHomePage("vehicle_map")
                    }
                    if (tartype == 4 || pushType == "product" || pushType == "shop") {
                        val productId = firstNonBlank(data, "product_id", "goods_id", "target_id", "target")?.toLongOrNull()
                        // The Long id is narrowed with toInt for group-buy routes, so values
                        // beyond the Int range wrap.
                        if (normalizedTargetType == "groupbuy" || normalizedTargetType == "groupbuy_home") {
                            productId?.let { return PushRoute.OpenGroupBuy(it.toInt()) }
                        }
                        // Without a numeric product id, execution falls to the tartype 1/2/5
                        // check, which yields null for tartype 4 and the product types.
                        productId?.let { return PushRoute.OpenProduct(it) }
                    }
                    // A positive action opens that notification. Otherwise tartype 1 opens system
                    // messages, and 2 or 5 open the message tab. Any other tartype produces no
                    // route.
                    if (tartype == 1 || tartype == 2 || tartype == 5) {
                        val action = data["action"]?.toIntOrNull() ?: 0
                        when {
                            action > 0 -> PushRoute.OpenNotification(action)
                            tartype == 1 -> PushRoute.OpenSystemMessages()
                            else -> PushRoute.OpenMessageTab
                        }
                    } else {
                        null
                    }
                }
            }
        }
    }

    /**
     * Precedence order is bridge host, then app scheme, then web host. A URI matching none of them
     * gives null.
     */
    private fun parseRouteFromUrl(uri: Uri): PushRoute? {
        parseBridgeRoute(uri)?.let { return it }
        parseSchemeRoute(uri)?.let { return it }
        parseWebRoute(uri)?.let { return it }
        return null
    }

    /**
     * The first key that parses as a Long wins. For example push_uid "x" with account_uid "9"
     * gives 9.
     */
    private fun parseTargetAccountUid(data: Map<String, String>): Long? {
        return data["push_uid"]?.toLongOrNull()
            ?: data["account_uid"]?.toLongOrNull()
            ?: data["target_account_uid"]?.toLongOrNull()
    }

    /**
     * The host is lowercased and matched by substring. A bridge host also contains the web host
     * substring, so if this returns null, parseWebRoute still tries the path.
     */
    private fun parseBridgeRoute(uri: Uri): PushRoute? {
        val host = uri.host?.lowercase().orEmpty()
        if (!host.contains("oia.sample-host.example")) {
            return null
        }

        // getQueryParameter already decodes the value. decodeValue decodes it once more before
        // normalization, and a failed route build falls back to the legacy type/id pair.
        uri.getQueryParameter("route")?.let { encodedRoute ->
            buildRouteFromNormalizedRoute(normalizeRoute(decodeValue(encodedRoute)))?.let { return it }
        }

        return buildLegacyRoute(
            type = uri.getQueryParameter("type"),
            id = uri.getQueryParameter("")
        )
    }

    /**
     * The scheme comparison is case-insensitive, but the host comparisons below are case-sensitive
     * because uri.host is not lowercased.
     */
    private fun parseSchemeRoute(uri: Uri): PushRoute? {
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme != APP_SCHEME) return null

        // Legacy type/id parameters take precedence over the host-specific branches.
        buildLegacyRoute(
            type = uri.getQueryParameter("type"),
            id = uri.getQueryParameter("")
        )?.let { return it }

        return when {
            uri.host == "car" -> PushRoute.OpenCarTab

            // The session id falls back to the team id for any chat URI. The payload path applies
            // that fallback only for tartype 10 or talk_type 2.
            uri.host == "chat" -> {
                val teamId = uri.getQueryParameter("team_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("teamId")?.toLongOrNull()
                val sessionId = uri.getQueryParameter("session_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("sessionId")?.toLongOrNull()
                    ?: teamId
                sessionId?.let {
                    PushRoute.OpenChat(
                        PushChatRoute(
                            sessionId = it,
                            teamId = teamId
                        )
                    )
                }
            }

            uri.host == "journey" || uri.host == "trip" -> {
                val tripId = uri.getQueryParameter("plan_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("trip_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("")?.toLongOrNull()
                tripId?.let(PushRoute::OpenJourney)
            }

            uri.host == "active" || uri.host == "activity" -> {
                val activityId = uri.getQueryParameter("activity_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("active_id")?.toLongOrNull()
                    ?: uri.getQueryParameter("")?.toLongOrNull()
                activityId?.let(PushRoute::OpenActive)
            }

            uri.host == "post" -> {
                uri.getQueryParameter("post_id")?.toLongOrNull()?.let(PushRoute::OpenPost)
                    ?: buildRouteFromNormalizedRoute(
                        normalizeRoute((listOfNotNull(uri.host) + uri.pathSegments).joinToString("/"))
                    )
            }

            // Order ids stay strings, and only blank values are rejected.
            uri.host == "order" -> {
                (uri.getQueryParameter("order_id")
                    ?: uri.getQueryParameter("orderId"))
                    ?.takeIf { it.isNotBlank() }
                    ?.let(PushRoute::OpenOrder)
            }

            // gokey is the last fallback key for group-buy order ids.
            uri.host == "groupbuy_order" -> {
                (uri.getQueryParameter("order_id")
                    ?: uri.getQueryParameter("orderId")
                    ?: uri.getQueryParameter("gokey"))
                    ?.takeIf { it.isNotBlank() }
                    ?.let(PushRoute::OpenGroupBuyOrder)
            }

            // This branch never returns null: without a numeric user id it opens the vehicle map.
            uri.host == "nearby" -> {
                (uri.getQueryParameter("userId")
                    ?: uri.getQueryParameter("user_id")
                    ?: uri.getQueryParameter("uid"))
                    ?.toLongOrNull()
                    ?.let { PushRoute.OpenHomePage("user:$it") }
                    ?: PushRoute.OpenHomePage("vehicle_map")
            }

            uri.host == "user" -> {
                (uri.pathSegments.firstOrNull()
                    ?: uri.getQueryParameter("user_id")
                    ?: uri.getQueryParameter("uid")
                    ?: uri.getQueryParameter(""))?.toLongOrNull()?.let {
                    PushRoute.OpenHomePage("user:$it")
                }
            }

            // A missing or non-positive action opens the unfiltered system message list.
            uri.host == "notification" -> {
                val action = uri.getQueryParameter("action")?.toIntOrNull() ?: 0
                if (action > 0) PushRoute.OpenNotification(action) else PushRoute.OpenSystemMessages()
            }

            // Precedence inside this branch: direct open mode, then campaign detail, then a
            // filtered system message list, then the message tab.
            uri.host == "message" -> {
                val campaignId = uri.getQueryParameter("campaign_id")?.toLongOrNull() ?: 0L
                val notificationId = uri.getQueryParameter("notification_id")?.toLongOrNull() ?: 0L
                val filter = uri.getQueryParameter("filter")?.trim()?.takeIf { it.isNotEmpty() }
                val openMode = uri.getQueryParameter("open_mode")?.trim()?.lowercase().orEmpty()
                // A direct target that cannot be resolved falls through to the campaign and filter
                // checks rather than returning null.
                if (openMode == "direct") {
                    buildDirectMessageRoute(
                        targetType = uri.getQueryParameter("target_type"),
                        targetId = uri.getQueryParameter("target_id"),
                        orderId = uri.getQueryParameter("order_id")
                            ?: uri.getQueryParameter("orderId")
                            ?: uri.getQueryParameter("gokey")
                    )?.let { return it }
                }
                when {
                    campaignId > 0L -> PushRoute.OpenSystemNotificationDetail(
                        SystemNotificationOpenRequest(notificationId = notificationId, campaignId = campaignId)
                    )
                    !filter.isNullOrBlank() -> PushRoute.OpenSystemMessages(filter)
                    else -> PushRoute.OpenMessageTab
                }
            }

            else -> buildRouteFromNormalizedRoute(
                normalizeRoute((listOfNotNull(uri.host) + uri.pathSegments).joinToString("/"))
            )
        }
    }

    /**
     * Only the path is used, so query parameters are ignored. Example: a path
     * "/journey/collab/abc" gives OpenJourneyCollaboration("abc").
     */
    private fun parseWebRoute(uri: Uri): PushRoute? {
        val host = uri.host?.lowercase().orEmpty()
        if (!host.contains("sample-host.example")) return null
        val pathRoute = normalizeRoute(uri.path.orEmpty())
        return buildRouteFromNormalizedRoute(pathRoute)
    }

    /**
     * Type codes "1" and "2" need numeric ids, while "3" accepts any non-empty string as an invite
     * id. Any other type yields null, letting callers try further rules.
     */
    private fun buildLegacyRoute(type: String?, id: String?): PushRoute? {
        val normalizedType = type?.trim().orEmpty()
        val normalizedId = id?.trim().orEmpty()
        return when (normalizedType) {
            "1" -> normalizedId.toLongOrNull()?.let(PushRoute::OpenProduct)
            "2" -> normalizedId.toLongOrNull()?.let(PushRoute::OpenPost)
            "3" -> normalizedId.takeIf { it.isNotEmpty() }?.let(PushRoute::OpenInvite)
            else -> null
        }
    }

    private fun buildDirectMessageRoute(
        targetType: String?,
        targetId: String?,
        orderId: String? = null
    ): PushRoute? {
        // A null target type returns null immediately, and matching ignores case and surrounding
        // whitespace. Example: "Order" with orderId null and targetId "A12" gives
        // OpenOrder("A12").
        val normalizedTargetType = targetType?.trim()?.lowercase() ?: return null
        return when (normalizedTargetType) {
            "post" -> targetId?.toLongOrNull()?.let(PushRoute::OpenPost)
            "product" -> targetId?.toLongOrNull()?.let(PushRoute::OpenProduct)
            "invite_page" -> PushRoute.OpenHomePage("invite_page")
            "order" ->
                (orderId ?: targetId)?.takeIf { it.isNotBlank() }?.let(PushRoute::OpenOrder)
            "groupbuy_order", "group_buy_order" ->
                (orderId ?: targetId)?.takeIf { it.isNotBlank() }?.let(PushRoute::OpenGroupBuyOrder)
            "groupbuy" ->
                orderId?.takeIf { it.isNotBlank() }?.let(PushRoute::OpenGroupBuyOrder)
                    ?: targetId?.toIntOrNull()?.let(PushRoute::OpenGroupBuy)
            "groupbuy_home" ->
                orderId?.takeIf { it.isNotBlank() }?.let(PushRoute::OpenGroupBuyOrder)
                    ?: PushRoute.OpenHomePage("groupbuy_home")
            "active_list" -> PushRoute.OpenHomePage("active_list")
            "active" -> targetId?.toLongOrNull()?.let(PushRoute::OpenActive)
            "my_active_join_list" -> PushRoute.OpenHomePage("my_active_join_list")
            "my_trip_plans" -> PushRoute.OpenProfilePage("my_trip_plans")
            "journey_list" -> PushRoute.OpenHomePage("journey_list")
            "trip_plan_notifications" -> PushRoute.OpenProfilePage("trip_plan_notifications")
            "system_notifications" -> PushRoute.OpenSystemMessages()
            "team_list" -> PushRoute.OpenHomePage("team_list")
            "settings" -> PushRoute.OpenProfilePage("settings")
            "radar" -> PushRoute.OpenHomePage("radar")
            "scan_qr" -> PushRoute.OpenProfilePage("scan_qr")
            "wheel_customization" -> PushRoute.OpenHomePage("wheel_customization")
            "accessories" -> PushRoute.OpenHomePage("accessories")
            "wrap_gallery" -> PushRoute.OpenHomePage("wrap_gallery")
            "lock_chime" -> PushRoute.OpenHomePage("lock_chime")
            "draft_list" -> PushRoute.OpenProfilePage("draft_list")
            "my_published_activities" -> PushRoute.OpenProfilePage("my_published_activities")
            "vehicle_trip_dashboard" -> PushRoute.OpenCarPage("vehicle_trip_dashboard")
            "vehicle_trip_history" -> PushRoute.OpenCarPage("vehicle_trip_history")
            "vehicle_charge_dashboard" -> PushRoute.OpenCarPage("vehicle_charge_dashboard")
            "invite_ranking" -> PushRoute.OpenCarPage("invite_ranking")
            "vehicle_map" -> PushRoute.OpenHomePage("vehicle_map")
            "my_wallet" -> PushRoute.OpenHomePage("my_wallet")
            "order_list" -> PushRoute.OpenHomePage("order_list")
            "group_buy_orders" -> PushRoute.OpenHomePage("group_buy_orders")
            "user" -> targetId?.toLongOrNull()?.let { PushRoute.OpenHomePage("user:$it") }
            "follow_list" -> PushRoute.OpenProfilePage("follow_list")
            "fans_list" -> PushRoute.OpenProfilePage("fans_list")
            "my_visitors" -> PushRoute.OpenProfilePage("my_visitors")
            "global_search" -> PushRoute.OpenHomePage("global_search")
            "message_search" -> PushRoute.OpenMessageSearch
            else -> null
        }
    }

    /**
     * Blank segments are dropped, so a leading slash or empty parts are harmless. Example:
     * "/post/detail/9" splits to post, detail and 9, giving OpenPost(9).
     */
    private fun buildRouteFromNormalizedRoute(route: String): PushRoute? {
        if (route.isEmpty()) return null
        val segments = route.split('/').filter { it.isNotBlank() }
        if (segments.isEmpty()) return null

        // The first segment is matched case-sensitively, because normalizeRoute does not
        // lowercase.
        return when (segments[0]) {
            "" -> PushRoute.OpenCarTab
            "post" -> segments.getOrNull(1)?.toLongOrNull()?.let(PushRoute::OpenPost)
                ?: if (segments.size >= 3 && segments[1] == "detail") {
                    segments[2].toLongOrNull()?.let(PushRoute::OpenPost)
                } else {
                    null
                }
            "product" -> segments.getOrNull(1)?.toLongOrNull()?.let(PushRoute::OpenProduct)
                ?: if (segments.size >= 3 && segments[1] == "detail") {
                    segments[2].toLongOrNull()?.let(PushRoute::OpenProduct)
                } else {
                    null
                }
            "journey" -> when {
                // "collab" is checked before the numeric form, and its id is kept as a string.
                segments.size >= 3 && segments[1] == "collab" ->
                    segments[2].takeIf { it.isNotEmpty() }?.let(PushRoute::OpenJourneyCollaboration)
                else -> segments.getOrNull(1)?.toLongOrNull()?.let(PushRoute::OpenJourney)
                    ?: if (segments.size >= 3 && segments[1] == "detail") {
                        segments[2].toLongOrNull()?.let(PushRoute::OpenJourney)
                    } else {
                        null
                    }
            }
            "active" -> segments.getOrNull(1)?.toLongOrNull()?.let(PushRoute::OpenActive)
                ?: if (segments.size >= 3 && segments[1] == "detail") {
                    segments[2].toLongOrNull()?.let(PushRoute::OpenActive)
                } else {
                    null
                }
            "groupbuy" -> when {
                // Case order: an order id string first, then a numeric id in the second segment,
                // then "detail" or "product" forms. Group-buy ids must fit in an Int.
                segments.size >= 3 && segments[1] == "order" ->
                    segments[2].takeIf { it.isNotEmpty() }?.let(PushRoute::OpenGroupBuyOrder)
                segments.size >= 2 && segments[1].toIntOrNull() != null ->
                    segments[1].toIntOrNull()?.let(PushRoute::OpenGroupBuy)
                segments.size >= 3 && segments[1] == "detail" ->
                    segments[2].toIntOrNull()?.let(PushRoute::OpenGroupBuy)
                segments.size >= 3 && segments[1] == "product" ->
                    segments[2].toIntOrNull()?.let(PushRoute::OpenGroupBuy)
                else -> null
            }
            "groupbuy_order", "group_buy_order" ->
                segments.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(PushRoute::OpenGroupBuyOrder)
            "order" -> when {
                // Example: "order/detail/77" and "order/77" both give OpenOrder("77").
                segments.size >= 3 && segments[1] == "detail" ->
                    segments[2].takeIf { it.isNotEmpty() }?.let(PushRoute::OpenOrder)
                segments.size >= 2 && segments[1].isNotEmpty() ->
                    segments[1].takeIf { it.isNotEmpty() }?.let(PushRoute::OpenOrder)
                else -> null
            }
            "invite" -> segments.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(PushRoute::OpenInvite)
            "user" -> segments.getOrNull(1)?.toLongOrNull()?.let { PushRoute.OpenHomePage("user:$it") }
            "nearby" -> segments.getOrNull(1)?.toLongOrNull()?.let { PushRoute.OpenHomePage("user:$it") }
                ?: PushRoute.OpenHomePage("vehicle_map")
            else -> null
        }
    }

    /**
     * Trims whitespace and collapses runs of slashes. For example " post//5 " becomes "post/5".
     */
    private fun normalizeRoute(route: String): String {
        return route.trim().replace(Regex("/+"), "/")
    }

    /**
     * On any failure the value is returned unchanged, so a malformed escape never aborts routing.
     */
    private fun decodeValue(value: String): String {
        return try {
            Uri.decode(value)
        } catch (e: Throwable) {
            value
        }
    }

    /**
     * Returns null unless the payload looks like an order, which lets parseRoute continue to its
     * type-based branches.
     */
    private fun buildOrderRoute(
        data: Map<String, String>,
        pushType: String,
        notificationType: String,
        routeName: String,
        targetType: String,
        tartype: Int?
    ): PushRoute? {
        val orderId = firstNonBlank(data, "order_id", "gokey", "okey")
        // tartype 5 counts as an order only when an explicit order id is present. Otherwise it
        // stays with the notification handling.
        val isOrderPayload = pushType == "order" ||
            notificationType.startsWith("order_") ||
            notificationType.startsWith("groupbuy_order") ||
            routeName == "order_detail" ||
            routeName == "groupbuy_order_status" ||
            tartype == 3 ||
            (tartype == 5 && orderId != null)

        if (!isOrderPayload) return null

        // Falls back to target_id or target. An order-like payload with none of these keys
        // produces no order route.
        val resolvedOrderId = orderId ?: firstNonBlank(data, "target_id", "target") ?: return null
        // Example: target_type "groupbuy" with order_id "G7" gives OpenGroupBuyOrder("G7"), and
        // the same payload without a group-buy marker gives OpenOrder("G7").
        val isGroupBuy = notificationType.startsWith("groupbuy_order") ||
            routeName == "groupbuy_order_status" ||
            targetType == "groupbuy" ||
            targetType == "groupbuy_home" ||
            targetType == "groupbuy_order" ||
            targetType == "group_buy_order"

        return if (isGroupBuy) {
            PushRoute.OpenGroupBuyOrder(resolvedOrderId)
        } else {
            PushRoute.OpenOrder(resolvedOrderId)
        }
    }

    /**
     * Returns the trimmed value of the first key, in argument order, whose value is non-empty
     * after trimming. Whitespace-only values are skipped, and null means no key matched.
     */
    private fun firstNonBlank(data: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            val value = data[key]?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }
}
