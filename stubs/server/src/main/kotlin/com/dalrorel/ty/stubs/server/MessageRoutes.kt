// Stand-in for the app's backend: the messages area. Private chats (sessions, history, sends, revokes,
// deletes, read marks, clearing, blocking, reports, message context), group chats (create, settings, members,
// invitations, join requests, QR joins, search), the unified conversation list, interaction notifications computed
// from follows / likes (and the seeded @ and comment notices), system notifications, the AI assistant (a plain
// stand-in of the model: it answers from the question and its own name), batch messages for administrators and the
// quick search. New messages, revokes, deletes and notification counts are pushed over the chat WebSocket.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val BATCH_DAILY_LIMIT = 3

/** The tables of the messages area, seeded from the seed's "messages" section. */
class MessageState(seed: JsonElement?) {
    /** {id, user_a, user_b, atime}: one private session per pair of users. */
    val sessions = mutableListOf<JsonObject>()
    /** Private messages: {id, session_id, sender_id, receiver_id, content, msg_type, media_src, post_id, prd_id, atime, is_revoke, patpat}. */
    val messages = mutableListOf<JsonObject>()
    /** {id, title, description, announcement, avatar, owner_id, create_time, require_approval, join_limit_type, join_limit_models, dissolved}. */
    val groups = mutableListOf<JsonObject>()
    /** {team_id, uid, role (2 owner, 1 admin, 0 member), nickname, join_time, is_mute, is_pin, pin_time}. */
    val members = mutableListOf<JsonObject>()
    /** {team_id, uid, quit_time, quit_reason}: 0 left, 1 removed, 2 dissolved. */
    val quits = mutableListOf<JsonObject>()
    /** Group messages: {id, team_id, uid, content, msg_type, media_src, post_id, prd_id, atime, is_revoke}. */
    val groupMessages = mutableListOf<JsonObject>()
    val joinRequests = mutableListOf<JsonObject>()
    val invitations = mutableListOf<JsonObject>()
    val reports = mutableListOf<JsonObject>()
    /** (uid, conversation key "p<session>" / "g<team>") -> the last message id the user has read. */
    val lastRead = mutableMapOf<Pair<Long, String>, Long>()
    /** (uid, conversation key) -> messages up to this id are cleared for the user. */
    val clearedUpTo = mutableMapOf<Pair<Long, String>, Long>()
    /** uid -> private message ids the user deleted. */
    val deleted = mutableMapOf<Long, MutableSet<Long>>()
    /** Seeded @ and comment notices: {nid, action (3 @, 4 comment), sender, uid, content, atime, post_id}. */
    val notices = mutableListOf<JsonObject>()
    /** uid -> keys of the interaction notifications the user has read. */
    val noticesRead = mutableMapOf<Long, MutableSet<String>>()
    /** {id, campaign_id, title, summary, notification_type, atime, cover_image, card_style, detail_modules}. */
    val systemNotifications = mutableListOf<JsonObject>()
    val systemRead = mutableMapOf<Long, MutableSet<Long>>()
    val systemDeleted = mutableMapOf<Long, MutableSet<Long>>()
    val systemTracks = mutableListOf<JsonObject>()
    /** AI assistants under AIAvatarConfig's names. */
    val aiAvatars = mutableListOf<JsonObject>()
    /** {conversation_id, uid, ai_avatar_id, updated_at, messages: [{id, role, content, timestamp}]}. */
    val aiConversations = mutableListOf<JsonObject>()
    /** Batch tasks under BatchMessageTask's names, plus "targets" (uids still to send to) and "day". */
    val batchTasks = mutableListOf<JsonObject>()
    /** Per-recipient rows under BatchMessageDetail's names, plus "task_id" and "message_id". */
    val batchDetails = mutableListOf<JsonObject>()
    /** uid -> (latitude, longitude) where the user was last seen. */
    val locations = mutableMapOf<Long, Pair<Double, Double>>()

    init {
        val s = seed?.takeIf { it.isJsonObject }?.asJsonObject
        fun list(key: String) = s?.getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
        sessions += list("sessions")
        messages += list("private_messages")
        list("groups").forEach { group ->
            group.getAsJsonArray("members")?.forEach { m ->
                members += JsonObject().apply {
                    addProperty("team_id", group.long("id"))
                    addProperty("uid", m.asJsonArray[0].asLong)
                    addProperty("role", m.asJsonArray[1].asInt)
                    addProperty("join_time", group.str("create_time"))
                }
            }
            group.remove("members")
            groups += group
        }
        groupMessages += list("group_messages")
        notices += list("notices")
        systemNotifications += list("system_notifications")
        aiAvatars += list("ai_avatars")
        s?.getAsJsonObject("locations")?.entrySet()?.forEach { (uid, loc) ->
            locations[uid.toLong()] = loc.asJsonArray[0].asDouble to loc.asJsonArray[1].asDouble
        }
    }
}

internal fun Call.messages(): MessageState = state.part("messages") { MessageState(it) }

private fun Call.longParam(name: String): Long = need(name).toLongOrNull() ?: throw ApiError(400, "参数错误: $name")

private fun nowSeconds() = System.currentTimeMillis() / 1000

private fun timeText(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(seconds * 1000))

private fun BackendState.name(uid: Long) = users[uid]?.str("uname") ?: "用户$uid"

private fun BackendState.avatar(uid: Long) = users[uid]?.str("avatar") ?: ""

internal fun JsonObject.copyWith(vararg pairs: Pair<String, Any?>): JsonObject = deepCopy().apply {
    pairs.forEach { (k, v) ->
        when (v) {
            null -> add(k, JsonNull.INSTANCE)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            is JsonElement -> add(k, v)
            else -> addProperty(k, v.toString())
        }
    }
}

internal fun record(vararg pairs: Pair<String, Any?>) = JsonObject().copyWith(*pairs)

// ---------- private chats ----------

private fun MessageState.sessionOf(a: Long, b: Long) =
    sessions.firstOrNull { (it.long("user_a") == a && it.long("user_b") == b) || (it.long("user_a") == b && it.long("user_b") == a) }

private fun Call.sessionFor(uid: Long, sessionId: Long): JsonObject {
    val session = messages().sessions.firstOrNull { it.long("id") == sessionId } ?: throw ApiError(404, "会话不存在")
    if (uid != session.long("user_a") && uid != session.long("user_b")) throw ApiError(403, "无权访问该会话")
    return session
}

private fun JsonObject.peerOf(uid: Long) = if (long("user_a") == uid) long("user_b")!! else long("user_a")!!

private fun Call.openSession(uid: Long, peer: Long): JsonObject {
    if (peer == uid) throw ApiError(400, "不能和自己聊天")
    if (peer !in state.users) throw ApiError(404, "用户不存在")
    val m = messages()
    return m.sessionOf(uid, peer) ?: record("id" to state.nextId(), "user_a" to uid, "user_b" to peer, "atime" to nowSeconds())
        .also { m.sessions += it }
}

/** The private messages of a session the user still sees (not deleted, not cleared), oldest first. */
private fun MessageState.visiblePrivate(uid: Long, sessionId: Long): List<JsonObject> {
    val cleared = clearedUpTo[uid to "p$sessionId"] ?: 0L
    val gone = deleted[uid].orEmpty()
    return messages.filter { it.long("session_id") == sessionId && it.long("id")!! > cleared && it.long("id") !in gone }
}

private fun Call.privateMessageJson(uid: Long, msg: JsonObject): JsonObject {
    val sender = msg.long("sender_id")!!
    val revoked = msg.int("is_revoke") == 1
    return msg.copyWith(
        "is_send" to if (sender == uid) 1 else 0, "talk_id" to msg.long("session_id"), "talk_type" to 1,
        "sender_name" to state.name(sender), "sender_avatar" to state.avatar(sender), "content" to if (revoked) "" else msg.str("content")
    ).apply { remove("session_id"); remove("receiver_id") }
}

private fun Call.pushPrivate(msg: JsonObject) {
    val sender = msg.long("sender_id")!!
    val data = record(
        "id" to msg.long("id"), "content" to msg.str("content"), "msg_type" to msg.int("msg_type"), "talk_id" to msg.long("session_id"),
        "talk_type" to 1, "media_src" to msg.str("media_src"), "post_id" to (msg.long("post_id") ?: 0), "prd_id" to (msg.long("prd_id") ?: 0),
        "user_id" to sender, "to_uname" to state.name(sender), "to_avatar" to state.avatar(sender), "atime" to msg.long("atime"),
        "is_revoke" to (msg.int("is_revoke") ?: 0), "patpat" to msg.get("patpat")
    )
    listOf(msg.long("receiver_id")!!, sender).distinct().forEach { state.sockets.push(it, "talk", record("data" to data)) }
}

/** Stores and delivers a private message; used by sends, invitations and batch messages. */
private fun Call.sendPrivate(sender: Long, session: JsonObject, msgType: Int, content: String, extra: Map<String, Any?> = emptyMap()): JsonObject {
    val m = messages()
    val receiver = session.peerOf(sender)
    if (sender to receiver in state.blocks) throw ApiError(403, "你已拉黑对方，无法发送消息")
    if (receiver to sender in state.blocks) throw ApiError(403, "对方已将你拉黑，无法发送消息")
    val msg = record(
        "id" to state.nextId(), "session_id" to session.long("id"), "sender_id" to sender, "receiver_id" to receiver,
        "content" to content, "msg_type" to msgType, "atime" to nowSeconds(), "is_revoke" to 0, *extra.toList().toTypedArray()
    )
    m.messages += msg
    m.lastRead[sender to "p${session.long("id")}"] = msg.long("id")!!
    pushPrivate(msg)
    return msg
}

// ---------- groups ----------

internal fun MessageState.group(teamId: Long) = groups.firstOrNull { it.long("id") == teamId && it.int("dissolved") != 1 }

internal fun MessageState.member(teamId: Long, uid: Long) = members.firstOrNull { it.long("team_id") == teamId && it.long("uid") == uid }

internal fun MessageState.membersOf(teamId: Long) = members.filter { it.long("team_id") == teamId }

private fun Call.requireGroup(teamId: Long) = messages().group(teamId) ?: throw ApiError(404, "群聊不存在或已解散")

private fun Call.requireMember(teamId: Long, uid: Long): JsonObject {
    requireGroup(teamId)
    return messages().member(teamId, uid) ?: throw ApiError(403, "你不是该群成员")
}

private fun Call.requireManager(teamId: Long, uid: Long): JsonObject =
    requireMember(teamId, uid).also { if ((it.int("role") ?: 0) < 1) throw ApiError(403, "仅群主或管理员可操作") }

private fun MessageState.visibleGroup(uid: Long, teamId: Long): List<JsonObject> {
    val cleared = clearedUpTo[uid to "g$teamId"] ?: 0L
    val joined = member(teamId, uid)?.long("joined_msg_id") ?: 0L
    return groupMessages.filter { it.long("team_id") == teamId && it.long("id")!! > maxOf(cleared, joined) }
}

private fun Call.groupMessageJson(msg: JsonObject): JsonObject {
    val uid = msg.long("uid")!!
    val revoked = msg.int("is_revoke") == 1
    return msg.copyWith("uname" to state.name(uid), "avatar" to state.avatar(uid), "content" to if (revoked) "" else msg.str("content"))
}

private fun Call.sendGroup(teamId: Long, sender: Long, msgType: Int, content: String, extra: Map<String, Any?> = emptyMap()): JsonObject {
    val m = messages()
    val msg = record(
        "id" to state.nextId(), "team_id" to teamId, "uid" to sender, "content" to content, "msg_type" to msgType,
        "atime" to nowSeconds(), "is_revoke" to 0, *extra.toList().toTypedArray()
    )
    m.groupMessages += msg
    m.lastRead[sender to "g$teamId"] = msg.long("id")!!
    val data = record(
        "id" to msg.long("id"), "content" to content, "msg_type" to msgType, "talk_id" to teamId, "talk_type" to 2,
        "media_src" to msg.str("media_src"), "post_id" to (msg.long("post_id") ?: 0), "prd_id" to (msg.long("prd_id") ?: 0),
        "user_id" to sender, "to_uname" to state.name(sender), "to_avatar" to state.avatar(sender), "atime" to msg.long("atime"), "is_revoke" to 0
    )
    m.membersOf(teamId).forEach { state.sockets.push(it.long("uid")!!, "talk", record("data" to data)) }
    return msg
}

internal fun Call.join(teamId: Long, uid: Long) {
    val m = messages()
    if (m.member(teamId, uid) != null) return
    m.quits.removeAll { it.long("team_id") == teamId && it.long("uid") == uid }
    // A new member sees the group's messages from the moment of joining on.
    val joinedAt = m.groupMessages.filter { it.long("team_id") == teamId }.maxOfOrNull { it.long("id")!! } ?: 0L
    m.members += record("team_id" to teamId, "uid" to uid, "role" to 0, "join_time" to timeText(nowSeconds()), "joined_msg_id" to joinedAt)
    sendGroup(teamId, uid, 15, "加入了群聊")
}

internal fun Call.leave(teamId: Long, uid: Long, reason: Int) {
    val m = messages()
    m.members.removeAll { it.long("team_id") == teamId && it.long("uid") == uid }
    m.quits += record("team_id" to teamId, "uid" to uid, "quit_time" to nowSeconds(), "quit_reason" to reason)
}

private fun Call.groupDetail(uid: Long, group: JsonObject): JsonObject {
    val m = messages()
    val teamId = group.long("id")!!
    val me = m.member(teamId, uid)
    val quit = m.quits.lastOrNull { it.long("team_id") == teamId && it.long("uid") == uid }
    if (me == null && quit == null) throw ApiError(403, "你不是该群成员")
    val role = me?.int("role") ?: 0
    return group.copyWith(
        "member_count" to m.membersOf(teamId).size, "is_owner" to (me != null && role == 2), "is_admin" to (me != null && role == 1),
        "is_mute" to (me?.int("is_mute") == 1), "is_pin" to (me?.int("is_pin") == 1), "my_nickname" to me?.str("nickname"),
        "quit_time" to (if (me == null) quit?.long("quit_time") else 0), "quit_reason" to (if (me == null) quit?.int("quit_reason") else null),
        "require_approval" to (group.int("require_approval") == 1)
    )
}

private fun Call.memberJson(m: JsonObject) = record(
    "id" to m.long("uid"), "uid" to m.long("uid"), "uname" to state.name(m.long("uid")!!), "avatar" to state.avatar(m.long("uid")!!),
    "nickname" to m.str("nickname"), "role" to m.int("role"), "join_time" to m.str("join_time")
)

// ---------- interaction notifications ----------

/** The user's interaction notifications of [action] (1 follows, 2 likes, 3 @, 4 comments), newest first, each with its read key. */
private fun Call.notices(uid: Long, action: Int): List<Pair<String, JsonObject>> = when (action) {
    1 -> state.follows.filter { it.second == uid }.map { (follower, _) ->
        "1:$follower" to record(
            "action" to 1, "sender" to follower, "uid" to uid, "content" to "关注了你",
            "isfollow" to if (uid to follower in state.follows) 1 else 0
        )
    }
    2 -> state.postLikes.mapNotNull { (liker, pid) ->
        val post = state.posts.firstOrNull { it.long("pid") == pid && it.long("uid") == uid } ?: return@mapNotNull null
        if (liker == uid) return@mapNotNull null
        "2:$liker:$pid" to record(
            "action" to 2, "sender" to liker, "uid" to uid, "content" to "赞了你的动态", "post" to postInfo(post),
            "likes" to JsonArray().apply { add(record("uid" to liker, "uname" to state.name(liker), "avatar" to state.avatar(liker))) }
        )
    }
    else -> messages().notices.filter { it.int("action") == action && it.long("uid") == uid }.map { notice ->
        val sender = notice.long("sender")!!
        val post = state.posts.firstOrNull { it.long("pid") == notice.long("post_id") }
        "$action:${notice.long("nid")}" to notice.copyWith(
            "post" to post?.let { postInfo(it) },
            "comment" to if (action == 4) record("cid" to notice.long("nid"), "uid" to sender, "content" to notice.str("content"), "uname" to state.name(sender), "avatar" to state.avatar(sender)) else null
        )
    }
}.reversed()

private fun Call.postInfo(post: JsonObject) = record(
    "pid" to post.long("pid"), "imgsrc" to post.str("imgsrc"), "isvio" to (post.int("isvio") ?: 0), "viosrc" to post.str("viosrc"),
    "content" to post.str("content"), "uid" to post.long("uid"), "uname" to state.name(post.long("uid")!!), "avatar" to state.avatar(post.long("uid")!!)
)

private fun Call.notifyCounts(uid: Long): JsonObject {
    val read = messages().noticesRead[uid].orEmpty()
    val counts = (1..4).map { action -> notices(uid, action).count { it.first !in read } }
    return record(
        "follows" to counts[0], "likes" to counts[1], "aites" to counts[2], "comments" to counts[3],
        "trip_requests" to 0, "counts" to counts.sum()
    )
}

// ---------- system notifications and AI ----------

private fun Call.systemVisible(uid: Long, type: String?): List<JsonObject> {
    val m = messages()
    val gone = m.systemDeleted[uid].orEmpty()
    return m.systemNotifications.filter { it.long("id") !in gone && (type == null || it.str("notification_type") == type) }
        .sortedByDescending { it.long("atime") ?: 0 }
}

private fun Call.systemJson(uid: Long, n: JsonObject) = n.copyWith(
    "read_status" to if (n.long("id") in messages().systemRead[uid].orEmpty()) 1 else 0,
    "formatted_time" to timeText(n.long("atime") ?: 0).take(16)
)

private fun MessageState.conversationsOf(uid: Long, avatarId: Long?) =
    aiConversations.filter { it.long("uid") == uid && (avatarId == null || it.long("ai_avatar_id") == avatarId) }

// ---------- batch messages ----------

private fun distanceMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Int {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.first - a.first)
    val dLng = Math.toRadians(b.second - a.second)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2) * sin(dLng / 2)
    return (2 * r * atan2(sqrt(h), sqrt(1 - h))).toInt()
}

private fun Call.requireAdmin(): Long {
    val uid = uid()
    if (state.users[uid]?.int("isAdmin") != 1) throw ApiError(403, "仅管理员可使用群发")
    return uid
}

private fun Call.todayCount(uid: Long): Int {
    val today = timeText(nowSeconds()).take(10)
    return messages().batchTasks.count { it.long("uid") == uid && it.str("day") == today && it.str("status") != "draft" }
}

/** The users within [range] metres of the admin, nearest first, with their distance. */
private fun Call.nearbyUsers(uid: Long, range: Int): List<Pair<Long, Int>> {
    val m = messages()
    val here = m.locations[uid] ?: throw ApiError(400, "请先开启定位")
    return m.locations.filterKeys { it != uid && it in state.users }.map { (other, loc) -> other to distanceMeters(here, loc) }
        .filter { it.second <= range }.sortedBy { it.second }
}

/** Sends the next batch of a running task: batch_size recipients per status poll. */
private fun Call.advanceBatch(task: JsonObject) {
    if (task.str("status") != "sending") return
    val m = messages()
    val targets = task.getAsJsonArray("targets")
    repeat(minOf(task.int("batch_size") ?: 10, targets.size())) {
        val receiver = targets.remove(0).asLong
        val detail = m.batchDetails.first { it.long("task_id") == task.long("id") && it.long("receiver_uid") == receiver }
        val sent = runCatching {
            sendPrivate(task.long("uid")!!, openSession(task.long("uid")!!, receiver), task.int("msg_type") ?: 1, task.str("content")!!,
                mapOf("media_src" to task.str("media_src")))
        }
        detail.addProperty("send_time", nowSeconds())
        sent.onSuccess { detail.addProperty("status", "success"); detail.addProperty("message_id", it.long("id")) }
            .onFailure { detail.addProperty("status", "failed"); detail.addProperty("error_msg", it.message) }
    }
    if (targets.size() == 0) {
        task.addProperty("status", "completed")
        task.addProperty("end_time", nowSeconds())
    }
}

private fun Call.batchJson(task: JsonObject): JsonObject {
    val m = messages()
    val details = m.batchDetails.filter { it.long("task_id") == task.long("id") }
    details.forEach { d ->
        val msgId = d.long("message_id") ?: return@forEach
        val msg = m.messages.first { it.long("id") == msgId }
        val read = (m.lastRead[d.long("receiver_uid")!! to "p${msg.long("session_id")}"] ?: 0L) >= msgId
        d.addProperty("read_status", if (read) 1 else 0)
    }
    return task.copyWith(
        "sent_count" to details.count { it.str("status") != "pending" }, "success_count" to details.count { it.str("status") == "success" },
        "failed_count" to details.count { it.str("status") == "failed" }, "read_count" to details.count { it.int("read_status") == 1 },
        "total_count" to details.size
    ).apply { remove("targets"); remove("day") }
}

fun Router.messageRoutes() {
    // ---------- conversation list ----------
    get("api/v1/ai/messages/unified-list") { call ->
        val uid = call.uid()
        val m = call.messages()
        val items = mutableListOf<JsonObject>()
        m.sessions.filter { uid == it.long("user_a") || uid == it.long("user_b") }.forEach { session ->
            val sid = session.long("id")!!
            val visible = m.visiblePrivate(uid, sid)
            val last = visible.lastOrNull() ?: return@forEach
            val peer = session.peerOf(uid)
            val read = m.lastRead[uid to "p$sid"] ?: 0L
            items += record(
                "id" to sid.toString(), "item_type" to "private_chat", "name" to call.state.name(peer), "avatar" to call.state.avatar(peer),
                "last_message" to if (last.int("is_revoke") == 1) "撤回了一条消息" else last.str("content"), "last_message_time" to last.long("atime"),
                "unread_count" to visible.count { it.long("sender_id") != uid && it.long("id")!! > read }, "session_id" to sid, "to_uid" to peer
            )
        }
        m.members.filter { it.long("uid") == uid }.forEach { me ->
            val teamId = me.long("team_id")!!
            val group = m.group(teamId) ?: return@forEach
            val visible = m.visibleGroup(uid, teamId)
            val last = visible.lastOrNull()
            val read = m.lastRead[uid to "g$teamId"] ?: 0L
            items += record(
                "id" to teamId.toString(), "item_type" to "group_chat", "name" to group.str("title"), "avatar" to group.str("avatar"),
                "last_message" to when {
                    last == null -> ""
                    last.int("is_revoke") == 1 -> "撤回了一条消息"
                    last.int("msg_type") == 15 -> last.str("content")
                    else -> "${call.state.name(last.long("uid")!!)}: ${last.str("content")}"
                },
                "last_message_time" to (last?.long("atime") ?: 0), "unread_count" to visible.count { it.long("uid") != uid && it.long("id")!! > read },
                "is_pinned" to (me.int("is_pin") == 1), "pin_order" to (me.long("pin_time") ?: 0), "team_id" to teamId,
                "member_count" to m.membersOf(teamId).size
            )
        }
        m.aiAvatars.forEach { ai ->
            val conversation = m.conversationsOf(uid, ai.long("id")).maxByOrNull { it.long("updated_at") ?: 0 }
            if (conversation == null && ai.int("is_pinned") != 1) return@forEach
            val last = conversation?.getAsJsonArray("messages")?.lastOrNull()?.asJsonObject
            items += record(
                "id" to "ai_${ai.long("id")}", "item_type" to "ai_avatar", "name" to ai.str("ai_name"), "avatar" to ai.str("avatar"),
                "last_message" to (last?.str("content") ?: ai.str("welcome_message").orEmpty()), "last_message_time" to (conversation?.long("updated_at") ?: 0),
                "is_pinned" to (ai.int("is_pinned") == 1), "pin_order" to (ai.int("pin_order") ?: 0), "ai_avatar_id" to ai.long("id"),
                "to_uid" to ai.long("uid"), "conversation_id" to conversation?.str("conversation_id")
            )
        }
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val sorted = items.sortedByDescending { it.long("last_message_time") ?: 0 }
        mapOf(
            "items" to sorted.drop((page - 1) * size).take(size), "hasMore" to (sorted.size > page * size),
            "currentPage" to page, "pageSize" to size, "totalCount" to sorted.size
        )
    }

    get("api/v1/ai/messages/get-message-contacts") { call ->
        val uid = call.uid()
        val m = call.messages()
        val recent = m.sessions.filter { uid == it.long("user_a") || uid == it.long("user_b") }.map { it.peerOf(uid) }
        val contacts = recent.map { record("id" to it, "type" to "recent", "name" to call.state.name(it), "type_name" to "最近聊天", "avatar" to call.state.avatar(it)) } +
            m.members.filter { it.long("uid") == uid }.mapNotNull { m.group(it.long("team_id")!!) }.map {
                record("id" to it.long("id"), "type" to "group", "name" to it.str("title"), "type_name" to "群聊", "team_id" to it.long("id"), "avatar" to it.str("avatar"))
            } +
            call.state.follows.filter { it.first == uid && it.second !in recent }.map { (_, other) ->
                record("id" to other, "type" to "following", "name" to call.state.name(other), "type_name" to "关注", "avatar" to call.state.avatar(other))
            }
        contacts
    }

    // ---------- private chat ----------
    post("api/v1/msg/chat/creat-sessions") { call ->
        val uid = call.uid()
        val session = call.openSession(uid, call.longParam("receiver_id"))
        val last = call.messages().visiblePrivate(uid, session.long("id")!!).lastOrNull()
        record(
            "id" to session.long("id"), "talk_type" to 1, "user_id" to uid, "receiver_id" to session.peerOf(uid), "atime" to session.long("atime"),
            "mtime" to (last?.long("atime") ?: session.long("atime")), "content" to last?.str("content")
        )
    }

    get("api/v1/msg/chat/history-list") { call ->
        val uid = call.uid()
        val session = call.sessionFor(uid, call.longParam("session_id"))
        val page = call.query("idx")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        call.messages().visiblePrivate(uid, session.long("id")!!).reversed().drop((page - 1) * size).take(size).map { call.privateMessageJson(uid, it) }
    }

    post("api/v1/msg/chat/send") { call ->
        val uid = call.uid()
        val msgType = call.form("msg_type")?.toIntOrNull() ?: 1
        val content = call.form("content").orEmpty().trim()
        if (content.isEmpty()) throw ApiError(400, "消息内容不能为空")
        val receiver = call.longParam("receiver_id")
        val sessionId = call.form("session_id")?.toLongOrNull() ?: 0L
        val session = if (sessionId > 0) call.sessionFor(uid, sessionId) else call.openSession(uid, receiver)
        if (session.peerOf(uid) != receiver) throw ApiError(400, "会话与接收者不符")
        val extra = mutableMapOf<String, Any?>(
            "media_src" to call.form("media_src"), "post_id" to call.form("post_id")?.toLongOrNull(), "prd_id" to call.form("prd_id")?.toLongOrNull()
        )
        if (msgType == 13) {
            extra["patpat"] = record(
                "sender_uid" to uid, "receiver_uid" to receiver, "action_name" to call.form("receiver_action").orEmpty(),
                "custom_text" to call.form("receiver_custom_text").orEmpty()
            )
        }
        val msg = call.sendPrivate(uid, session, msgType, content, extra)
        mapOf("msg_id" to msg.long("id"), "session_id" to session.long("id"))
    }

    post("api/v1/msg/chat/revoke") { call ->
        val uid = call.uid()
        val msg = call.messages().messages.firstOrNull { it.long("id") == call.longParam("msg_id") } ?: throw ApiError(404, "消息不存在")
        if (msg.long("sender_id") != uid) throw ApiError(403, "只能撤回自己发送的消息")
        msg.addProperty("is_revoke", 1)
        val event = record("record_id" to msg.long("id"))
        listOf(msg.long("sender_id")!!, msg.long("receiver_id")!!).forEach { call.state.sockets.push(it, "event_talk_revoke", event) }
        JsonObject()
    }

    get("api/v1/msg/chat/delete") { call ->
        val uid = call.uid()
        val id = call.longParam("msg_id")
        val msg = call.messages().messages.firstOrNull { it.long("id") == id } ?: throw ApiError(404, "消息不存在")
        if (uid != msg.long("sender_id") && uid != msg.long("receiver_id")) throw ApiError(403, "无权删除该消息")
        call.messages().deleted.getOrPut(uid) { mutableSetOf() } += id
        call.state.sockets.push(uid, "event_talk_delete", record("record_id" to id))
        JsonObject()
    }

    post("api/v1/ai/messages/mark-as-read") { call ->
        val uid = call.uid()
        val body = call.json().asJsonObject
        val m = call.messages()
        if (body.str("conversation_type") == "group") {
            val teamId = body.long("team_id") ?: 0L
            call.requireMember(teamId, uid)
            m.visibleGroup(uid, teamId).lastOrNull()?.let { m.lastRead[uid to "g$teamId"] = it.long("id")!! }
        } else {
            val session = m.sessionOf(uid, body.long("receiver_id") ?: 0L) ?: throw ApiError(404, "会话不存在")
            m.visiblePrivate(uid, session.long("id")!!).lastOrNull()?.let { m.lastRead[uid to "p${session.long("id")}"] = it.long("id")!! }
        }
        JsonObject()
    }

    post("api/v1/msg/chat/clear-history") { call ->
        val uid = call.uid()
        val session = call.sessionFor(uid, call.longParam("session_id"))
        val m = call.messages()
        m.messages.filter { it.long("session_id") == session.long("id") }.maxOfOrNull { it.long("id")!! }?.let { m.clearedUpTo[uid to "p${session.long("id")}"] = it }
        JsonObject()
    }

    post("api/v1/ai/messages/clear-team-chat-history") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val m = call.messages()
        m.groupMessages.filter { it.long("team_id") == teamId }.maxOfOrNull { it.long("id")!! }?.let { m.clearedUpTo[uid to "g$teamId"] = it }
        JsonObject()
    }

    post("api/v1/user/mine/blockpeo") { call ->
        val uid = call.uid()
        val target = call.longParam("tuid")
        if (target !in call.state.users) throw ApiError(404, "用户不存在")
        when (call.need("type")) {
            "1" -> call.state.blocks += uid to target
            "2" -> call.state.blocks -= uid to target
            else -> throw ApiError(400, "参数错误: type")
        }
        JsonObject()
    }

    post("api/v1/msg/chat/report") { call ->
        val uid = call.uid()
        if (call.longParam("tuid") !in call.state.users) throw ApiError(404, "用户不存在")
        call.messages().reports += JsonObject().copyWith("reporter" to uid, "kind" to "chat", *call.forms().toList().toTypedArray())
        JsonObject()
    }

    get("api/v1/ai/messages/message-context") { call ->
        val uid = call.uid()
        val target = call.longParam("message_id")
        val before = call.query("before_size")?.toIntOrNull() ?: 20
        val after = call.query("after_size")?.toIntOrNull() ?: 20
        val group = call.query("conversation_type") == "group"
        val list = if (group) {
            val teamId = call.longParam("team_id")
            call.requireMember(teamId, uid)
            call.messages().visibleGroup(uid, teamId)
        } else {
            call.messages().visiblePrivate(uid, call.sessionFor(uid, call.longParam("session_id")).long("id")!!)
        }
        val index = list.indexOfFirst { it.long("id") == target }
        if (index < 0) return@get mapOf("success" to false, "message" to "消息不存在或已删除")
        val window = list.subList(maxOf(0, index - before), minOf(list.size, index + after + 1))
        mapOf(
            "success" to true, "conversation_type" to if (group) "group" else "private", "target_message_id" to target,
            "has_before" to (index - before > 0), "has_after" to (index + after + 1 < list.size),
            "messages" to window.map { if (group) call.groupMessageJson(it) else call.privateMessageJson(uid, it) }
        )
    }

    // ---------- group chat ----------
    post("api/v1/ai/nearby/create-group-chat") { call ->
        val uid = call.uid()
        val title = call.form("title").orEmpty().trim()
        if (title.isEmpty()) throw ApiError(400, "请输入群聊名称")
        val now = nowSeconds()
        val group = record(
            "id" to call.state.nextId(), "title" to title, "description" to call.form("description")?.trim(), "announcement" to null,
            "avatar" to call.state.avatar(uid), "owner_id" to uid, "create_time" to timeText(now), "require_approval" to 0
        )
        call.messages().groups += group
        call.messages().members += record("team_id" to group.long("id"), "uid" to uid, "role" to 2, "join_time" to timeText(now))
        call.sendGroup(group.long("id")!!, uid, 15, "加入了群聊")
        mapOf("id" to group.long("id"), "title" to title, "atime" to now)
    }

    get("api/v1/ai/nearby/group-chat-detail") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        val group = call.messages().groups.firstOrNull { it.long("id") == teamId } ?: throw ApiError(404, "群聊不存在")
        call.groupDetail(uid, group)
    }

    get("api/v1/ai/nearby/group-chat-preview") { call ->
        val group = call.requireGroup(call.longParam("team_id"))
        val members = call.messages().membersOf(group.long("id")!!)
        mapOf(
            "team_id" to group.long("id"), "title" to group.str("title"), "description" to group.str("description"), "avatar" to group.str("avatar"),
            "member_count" to members.size, "member_avatars" to members.take(9).map { call.state.avatar(it.long("uid")!!) },
            "requires_approval" to (group.int("require_approval") == 1)
        )
    }

    get("api/v1/ai/nearby/group-chat-members") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val all = call.messages().membersOf(teamId).sortedByDescending { it.int("role") ?: 0 }
        mapOf("members" to all.drop((page - 1) * size).take(size).map { call.memberJson(it) }, "total" to all.size, "has_more" to (all.size > page * size))
    }

    get("api/v1/ai/nearby/team-chat-history") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 50
        call.messages().visibleGroup(uid, teamId).reversed().drop((page - 1) * size).take(size).map { call.groupMessageJson(it) }
    }

    post("api/v1/ai/nearby/send-team-chat") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val content = call.form("content").orEmpty().trim()
        if (content.isEmpty()) throw ApiError(400, "消息内容不能为空")
        val msg = call.sendGroup(
            teamId, uid, call.form("msg_type")?.toIntOrNull() ?: 1, content,
            mapOf("media_src" to call.form("media_src"), "post_id" to call.form("post_id")?.toLongOrNull(), "prd_id" to call.form("prd_id")?.toLongOrNull())
        )
        mapOf("msg_id" to msg.long("id"))
    }

    post("api/v1/ai/nearby/revoke-team-chat") { call ->
        val uid = call.uid()
        val msg = call.messages().groupMessages.firstOrNull { it.long("id") == call.longParam("msg_id") } ?: throw ApiError(404, "消息不存在")
        val teamId = msg.long("team_id")!!
        val me = call.requireMember(teamId, uid)
        if (msg.long("uid") != uid && (me.int("role") ?: 0) < 1) throw ApiError(403, "只能撤回自己发送的消息")
        msg.addProperty("is_revoke", 1)
        call.messages().membersOf(teamId).forEach { call.state.sockets.push(it.long("uid")!!, "event_talk_revoke", record("record_id" to msg.long("id"))) }
        JsonObject()
    }

    for ((path, field) in listOf("name" to "title", "description" to "description", "announcement" to "announcement")) {
        post("api/v1/ai/nearby/group-chat-update-$path") { call ->
            val teamId = call.longParam("team_id")
            call.requireManager(teamId, call.uid())
            val value = call.form(path).orEmpty().trim()
            if (field == "title" && value.isEmpty()) throw ApiError(400, "群聊名称不能为空")
            call.requireGroup(teamId).addProperty(field, value)
            JsonObject()
        }
    }

    post("api/v1/ai/nearby/group-chat-update-nickname") { call ->
        call.requireMember(call.longParam("team_id"), call.uid()).addProperty("nickname", call.form("nickname").orEmpty().trim())
        JsonObject()
    }

    for (flag in listOf("mute", "pin")) {
        post("api/v1/ai/nearby/group-chat-set-$flag") { call ->
            val me = call.requireMember(call.longParam("team_id"), call.uid())
            val on = call.need("is_$flag") == "1"
            me.addProperty("is_$flag", if (on) 1 else 0)
            if (flag == "pin") me.addProperty("pin_time", if (on) nowSeconds() else 0)
            JsonObject()
        }
    }

    post("api/v1/ai/nearby/group-chat-set-invite-confirm") { call ->
        val teamId = call.longParam("team_id")
        call.requireManager(teamId, call.uid())
        call.requireGroup(teamId).addProperty("require_approval", if (call.need("require_approval") == "1") 1 else 0)
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-set-join-limit") { call ->
        val teamId = call.longParam("team_id")
        call.requireManager(teamId, call.uid())
        call.requireGroup(teamId).apply {
            addProperty("join_limit_type", call.need("join_limit_type"))
            addProperty("join_limit_models", call.form("join_limit_models").orEmpty())
        }
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-remove-member") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        val me = call.requireManager(teamId, uid)
        val target = call.messages().member(teamId, call.longParam("user_id")) ?: throw ApiError(404, "该用户不是群成员")
        if ((target.int("role") ?: 0) >= (me.int("role") ?: 0)) throw ApiError(403, "无权移除该成员")
        call.leave(teamId, target.long("uid")!!, 1)
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-set-admin") { call ->
        val teamId = call.longParam("team_id")
        if (call.requireMember(teamId, call.uid()).int("role") != 2) throw ApiError(403, "仅群主可设置管理员")
        val target = call.messages().member(teamId, call.longParam("user_id")) ?: throw ApiError(404, "该用户不是群成员")
        if (target.int("role") == 2) throw ApiError(400, "不能修改群主")
        target.addProperty("role", if (call.need("is_admin") == "1") 1 else 0)
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-transfer-owner") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        val me = call.requireMember(teamId, uid)
        if (me.int("role") != 2) throw ApiError(403, "仅群主可转让群聊")
        val target = call.messages().member(teamId, call.longParam("new_owner_id")) ?: throw ApiError(404, "该用户不是群成员")
        target.addProperty("role", 2)
        me.addProperty("role", 0)
        call.requireGroup(teamId).addProperty("owner_id", target.long("uid"))
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-quit") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        if (call.requireMember(teamId, uid).int("role") == 2) throw ApiError(400, "群主需先转让群聊或解散群聊")
        call.leave(teamId, uid, 0)
        JsonObject()
    }

    post("api/v1/ai/nearby/group-chat-dissolve") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        if (call.requireMember(teamId, uid).int("role") != 2) throw ApiError(403, "仅群主可解散群聊")
        call.messages().membersOf(teamId).forEach { call.leave(teamId, it.long("uid")!!, 2) }
        call.messages().groups.first { it.long("id") == teamId }.addProperty("dissolved", 1)
        JsonObject()
    }

    post("api/v1/ai/nearby/send-group-invitation") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val group = call.requireGroup(teamId)
        val invitees = call.need("user_ids").split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it in call.state.users }
        if (invitees.isEmpty()) throw ApiError(400, "请选择要邀请的好友")
        invitees.filter { call.messages().member(teamId, it) == null }.forEach { invitee ->
            val invitation = record(
                "type" to "group_invitation", "invitation_id" to call.state.nextId(), "team_id" to teamId, "team_name" to group.str("title"),
                "team_avatar" to group.str("avatar"), "inviter_id" to uid, "inviter_name" to call.state.name(uid),
                "custom_message" to call.form("message"), "expired_at" to nowSeconds() + 7 * 86_400, "status" to "pending"
            )
            call.messages().invitations += invitation.copyWith("invitee_id" to invitee)
            call.sendPrivate(uid, call.openSession(uid, invitee), 1, invitation.toString())
        }
        JsonObject()
    }

    post("api/v1/ai/nearby/respond-group-invitation") { call ->
        val uid = call.uid()
        val invitation = call.messages().invitations.firstOrNull { it.long("invitation_id") == call.longParam("invitation_id") && it.long("invitee_id") == uid }
            ?: throw ApiError(404, "邀请不存在")
        if (invitation.str("status") != "pending") throw ApiError(400, "邀请已处理")
        if ((invitation.long("expired_at") ?: 0) < nowSeconds()) throw ApiError(400, "邀请已过期")
        val teamId = invitation.long("team_id")!!
        call.requireGroup(teamId)
        if (call.need("action") == "1") {
            invitation.addProperty("status", "accepted")
            call.join(teamId, uid)
            mapOf("team_id" to teamId)
        } else {
            invitation.addProperty("status", "rejected")
            JsonObject()
        }
    }

    get("api/v1/ai/nearby/group-join-requests") { call ->
        val teamId = call.longParam("team_id")
        call.requireManager(teamId, call.uid())
        val requests = call.messages().joinRequests.filter { it.long("team_id") == teamId }.map {
            it.copyWith("uname" to call.state.name(it.long("uid")!!), "avatar" to call.state.avatar(it.long("uid")!!), "is_follower" to (it.long("uid")!! to call.uid() in call.state.follows))
        }
        mapOf("pending" to requests.filter { it.int("status") == 0 }, "processed" to requests.filter { it.int("status") != 0 })
    }

    post("api/v1/ai/nearby/group-join-request-handle") { call ->
        val request = call.messages().joinRequests.firstOrNull { it.long("id") == call.longParam("request_id") } ?: throw ApiError(404, "申请不存在")
        call.requireManager(request.long("team_id")!!, call.uid())
        if (request.int("status") != 0) throw ApiError(400, "申请已处理")
        val approve = when (call.need("action")) { "approve" -> true; "reject" -> false; else -> throw ApiError(400, "参数错误: action") }
        request.addProperty("status", if (approve) 1 else 2)
        if (approve) call.join(request.long("team_id")!!, request.long("uid")!!)
        JsonObject()
    }

    post("api/v1/ai/nearby/group-join-requests-approve-all") { call ->
        val teamId = call.longParam("team_id")
        call.requireManager(teamId, call.uid())
        call.messages().joinRequests.filter { it.long("team_id") == teamId && it.int("status") == 0 }.forEach {
            it.addProperty("status", 1)
            call.join(teamId, it.long("uid")!!)
        }
        JsonObject()
    }

    get("api/v1/ai/nearby/group-chat-qrcode") { call ->
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, call.uid())
        mapOf("qr_content" to "dalrorel://group/$teamId", "requires_approval" to (call.requireGroup(teamId).int("require_approval") == 1))
    }

    post("api/v1/ai/nearby/group-chat-join-by-qr") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        val group = call.requireGroup(teamId)
        val m = call.messages()
        when {
            m.member(teamId, uid) != null -> mapOf("success" to true, "message" to "你已在群聊中")
            group.int("require_approval") == 1 -> {
                if (m.joinRequests.none { it.long("team_id") == teamId && it.long("uid") == uid && it.int("status") == 0 }) {
                    m.joinRequests += record("id" to call.state.nextId(), "team_id" to teamId, "uid" to uid, "status" to 0, "atime" to nowSeconds())
                }
                mapOf("success" to true, "needs_approval" to true, "message" to "已提交申请，等待群主或管理员审核")
            }
            else -> {
                call.join(teamId, uid)
                mapOf("success" to true, "needs_approval" to false, "message" to "已加入群聊")
            }
        }
    }

    get("api/v1/ai/nearby/search-group-messages") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireMember(teamId, uid)
        val keyword = call.need("keyword")
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        call.messages().visibleGroup(uid, teamId).filter { it.int("is_revoke") != 1 && it.int("msg_type") == 1 && it.str("content")!!.contains(keyword, ignoreCase = true) }
            .reversed().drop((page - 1) * size).take(size).map {
                val sender = it.long("uid")!!
                record(
                    "id" to it.long("id"), "msg_id" to it.long("id"), "uid" to sender, "uname" to call.state.name(sender), "avatar" to call.state.avatar(sender),
                    "content" to it.str("content"), "create_time" to timeText(it.long("atime")!!), "msg_type" to it.int("msg_type")
                )
            }
    }

    post("api/v1/ai/nearby/group-chat-report") { call ->
        val uid = call.uid()
        val teamId = call.longParam("team_id")
        call.requireGroup(teamId)
        call.messages().reports += record("reporter" to uid, "kind" to "group", "team_id" to teamId, "reason" to call.need("reason"), "description" to call.form("description"))
        JsonObject()
    }

    // Friends: the users the signed-in user follows and who follow back.
    get("api/v1/user/info/friends") { call ->
        val uid = call.uid()
        val word = call.query("word").orEmpty().trim()
        val page = call.query("idx")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        call.state.follows.filter { it.first == uid && (it.second to uid) in call.state.follows }.map { it.second }
            .filter { word.isEmpty() || call.state.name(it).contains(word, ignoreCase = true) }
            .drop((page - 1) * size).take(size)
            .map { record("uid" to it, "uname" to call.state.name(it), "avatar" to call.state.avatar(it), "isfollow" to 1, "istfollow" to 1) }
    }

    // ---------- interaction notifications ----------
    get("api/v1/cms/notify/notify-count") { call -> call.notifyCounts(call.uid()) }

    get("api/v1/cms/notify/pager") { call ->
        val uid = call.uid()
        val action = call.need("action").toInt()
        val page = call.query("idx")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val read = call.messages().noticesRead[uid].orEmpty()
        call.notices(uid, action).drop((page - 1) * size).take(size).map { (key, notice) ->
            val sender = notice.long("sender")!!
            notice.copyWith(
                "nid" to (notice.long("nid") ?: (key.hashCode().toLong() and 0x7fffffff)), "isread" to if (key in read) 1 else 0,
                "uname" to call.state.name(sender), "avatar" to call.state.avatar(sender), "atime" to (notice.str("atime") ?: "")
            )
        }
    }

    post("api/v1/cms/notify/mark-read") { call ->
        val uid = call.uid()
        call.messages().noticesRead.getOrPut(uid) { mutableSetOf() } += call.notices(uid, call.need("type").toInt()).map { it.first }
        call.state.sockets.push(uid, "event_notify_count", record("notify_counts" to call.notifyCounts(uid)))
        JsonObject()
    }

    // ---------- system notifications ----------
    get("api/v1/ai/system-notifications/list") { call ->
        val uid = call.uid()
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val read = call.messages().systemRead[uid].orEmpty()
        val all = call.systemVisible(uid, call.query("notification_type")?.takeIf { it.isNotBlank() })
            .filter { call.query("unread_only") != "1" || it.long("id") !in read }
        mapOf("data" to all.drop((page - 1) * size).take(size).map { call.systemJson(uid, it) }, "has_more" to (all.size > page * size), "total" to all.size)
    }

    get("api/v1/ai/system-notifications/unread-count") { call ->
        val uid = call.uid()
        val read = call.messages().systemRead[uid].orEmpty()
        mapOf("count" to call.systemVisible(uid, null).count { it.long("id") !in read })
    }

    post("api/v1/ai/system-notifications/mark-read") { call ->
        val uid = call.uid()
        val id = call.longParam("notification_id")
        if (call.systemVisible(uid, null).none { it.long("id") == id }) throw ApiError(404, "通知不存在")
        call.messages().systemRead.getOrPut(uid) { mutableSetOf() } += id
        JsonObject()
    }

    post("api/v1/ai/system-notifications/mark-all-read") { call ->
        val uid = call.uid()
        call.messages().systemRead.getOrPut(uid) { mutableSetOf() } += call.systemVisible(uid, null).map { it.long("id")!! }
        JsonObject()
    }

    post("api/v1/ai/system-notifications/delete") { call ->
        val uid = call.uid()
        val id = call.longParam("notification_id")
        if (call.systemVisible(uid, null).none { it.long("id") == id }) throw ApiError(404, "通知不存在")
        call.messages().systemDeleted.getOrPut(uid) { mutableSetOf() } += id
        JsonObject()
    }

    get("api/v1/ai/system-notifications/detail") { call ->
        val uid = call.uid()
        val id = call.query("notification_id")?.toLongOrNull() ?: 0L
        val campaign = call.query("campaign_id")?.toLongOrNull() ?: 0L
        val n = call.systemVisible(uid, null).firstOrNull { (id > 0 && it.long("id") == id) || (id <= 0 && campaign > 0 && it.long("campaign_id") == campaign) }
            ?: throw ApiError(404, "通知不存在")
        call.systemJson(uid, n).copyWith("notification_id" to n.long("id")).apply { remove("id"); remove("read_status") }
    }

    for (kind in listOf("open", "click")) {
        post("api/v1/ai/system-notifications/track-$kind") { call ->
            call.messages().systemTracks += JsonObject().copyWith("uid" to call.uidOrNull(), "kind" to kind, *call.forms().toList().toTypedArray())
            JsonObject()
        }
    }

    // ---------- AI assistant ----------
    get("api/v1/ai-avatar/get-by-uid") { call ->
        val uid = call.longParam("uid")
        call.messages().aiAvatars.firstOrNull { it.long("uid") == uid } ?: throw ApiError(404, "该用户没有 AI 分身")
    }

    get("api/v1/ai/user/ai-chat/conversations") { call ->
        val uid = call.uid()
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val list = call.messages().conversationsOf(uid, call.query("ai_avatar_id")?.toLongOrNull()).sortedByDescending { it.long("updated_at") ?: 0 }
        mapOf("conversations" to list.drop((page - 1) * size).take(size).map {
            record("conversation_id" to it.str("conversation_id"), "ai_avatar_id" to it.long("ai_avatar_id"), "updated_at" to timeText(it.long("updated_at") ?: 0))
        })
    }

    post("api/v1/ai/user/ai-chat/messages") { call ->
        val uid = call.uid()
        val id = call.need("conversation_id")
        val conversation = call.messages().aiConversations.firstOrNull { it.str("conversation_id") == id && it.long("uid") == uid } ?: throw ApiError(404, "对话不存在")
        mapOf("messages" to conversation.getAsJsonArray("messages"))
    }

    post("api/v1/ai/user/ai-chat") { call ->
        val uid = call.uid()
        val body = call.json().asJsonObject
        val question = body.str("message").orEmpty().trim()
        if (question.isEmpty()) throw ApiError(400, "消息内容不能为空")
        val m = call.messages()
        val avatar = m.aiAvatars.firstOrNull { it.long("id") == body.long("ai_avatar_id") } ?: m.aiAvatars.firstOrNull { it.str("ai_type") == body.str("ai_type") }
            ?: throw ApiError(404, "AI 助手不存在")
        val conversation = body.str("conversation_id")?.let { id -> m.aiConversations.firstOrNull { it.str("conversation_id") == id && it.long("uid") == uid } }
            ?: record("conversation_id" to "conv_${call.state.nextId()}", "uid" to uid, "ai_avatar_id" to avatar.long("id"), "messages" to JsonArray())
                .also { m.aiConversations += it }
        // The model is not rebuilt here: the stand-in answers from the question and the assistant's own name.
        val reply = "${avatar.str("ai_name")}收到了你的问题：「$question」。这是本地替身服务的回答，共 ${question.length} 个字。"
        val now = timeText(nowSeconds())
        conversation.getAsJsonArray("messages").apply {
            add(record("id" to "m${call.state.nextId()}", "role" to "user", "content" to question, "timestamp" to now))
            add(record("id" to "m${call.state.nextId()}", "role" to "assistant", "content" to reply, "timestamp" to now))
        }
        conversation.addProperty("updated_at", nowSeconds())
        mapOf("conversation_id" to conversation.str("conversation_id"), "reply" to reply)
    }

    // ---------- batch messages (administrators) ----------
    get("api/v1/ai/batch-message/check-today-usage") { call ->
        val used = call.todayCount(call.requireAdmin())
        mapOf("count" to used, "limit" to BATCH_DAILY_LIMIT, "remaining" to maxOf(0, BATCH_DAILY_LIMIT - used))
    }

    get("api/v1/ai/batch-message/preview-users") { call ->
        val uid = call.requireAdmin()
        val range = call.need("distance_range").toInt()
        val maxCount = call.query("max_count")?.toIntOrNull()
        val all = call.nearbyUsers(uid, range)
        val limited = if (maxCount != null && maxCount > 0) all.take(maxCount) else all
        val used = call.todayCount(uid)
        mapOf(
            "total_count" to all.size, "limited_count" to limited.size,
            "users" to limited.map { (other, d) -> record("uid" to other, "uname" to call.state.name(other), "avatar" to call.state.avatar(other), "distance" to d) },
            "target_user_ids" to limited.map { it.first }, "distance_range" to range, "max_count" to maxCount,
            "daily_limit" to BATCH_DAILY_LIMIT, "today_count" to used, "can_create" to (used < BATCH_DAILY_LIMIT && limited.isNotEmpty())
        )
    }

    post("api/v1/ai/batch-message/create") { call ->
        val uid = call.requireAdmin()
        val content = call.form("content").orEmpty().trim()
        if (content.isEmpty()) throw ApiError(400, "请输入消息内容")
        if (content.length > 500) throw ApiError(400, "消息内容不能超过500字")
        if (call.todayCount(uid) >= BATCH_DAILY_LIMIT) throw ApiError(400, "今日群发次数已用完")
        val range = call.need("distance_range").toInt()
        val nearby = call.nearbyUsers(uid, range).map { it.first }.toSet()
        // A JSON array ("[12,34]") or a plain list ("12,34").
        val targets = call.need("target_user_ids").trim().removePrefix("[").removeSuffix("]").split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it in nearby }
        if (targets.isEmpty()) throw ApiError(400, "暂无可发送用户")
        val id = call.state.nextId()
        call.messages().batchTasks += record(
            "id" to id, "uid" to uid, "title" to content.take(20), "content" to content, "media_src" to call.form("media_src"),
            "msg_type" to (call.form("msg_type")?.toIntOrNull() ?: 1), "distance_range" to range, "max_count" to call.form("max_count")?.toIntOrNull(),
            "batch_size" to (call.form("batch_size")?.toIntOrNull()?.coerceAtLeast(1) ?: 10), "batch_interval" to (call.form("batch_interval")?.toIntOrNull() ?: 5),
            "status" to "draft", "ctime" to nowSeconds(), "day" to timeText(nowSeconds()).take(10),
            "targets" to JsonArray().apply { targets.forEach { add(it) } }
        )
        targets.forEach { target ->
            call.messages().batchDetails += record(
                "id" to call.state.nextId(), "task_id" to id, "receiver_uid" to target, "uname" to call.state.name(target),
                "avatar" to call.state.avatar(target), "status" to "pending", "read_status" to 0
            )
        }
        mapOf("task_id" to id)
    }

    fun Call.ownTask(uid: Long) = messages().batchTasks.firstOrNull { it.long("id") == longParam("task_id") && it.long("uid") == uid }
        ?: throw ApiError(404, "任务不存在")

    post("api/v1/ai/batch-message/start") { call ->
        val task = call.ownTask(call.requireAdmin())
        if (task.str("status") != "draft") throw ApiError(400, "任务已开始")
        task.addProperty("status", "sending")
        task.addProperty("start_time", nowSeconds())
        JsonObject()
    }

    get("api/v1/ai/batch-message/status") { call ->
        val task = call.ownTask(call.requireAdmin())
        call.advanceBatch(task)
        call.batchJson(task)
    }

    post("api/v1/ai/batch-message/control") { call ->
        val task = call.ownTask(call.requireAdmin())
        val status = task.str("status")
        when (call.need("action")) {
            "pause" -> if (status == "sending") task.addProperty("status", "paused") else throw ApiError(400, "任务未在发送中")
            "resume" -> if (status == "paused") task.addProperty("status", "sending") else throw ApiError(400, "任务未暂停")
            "cancel" -> if (status == "sending" || status == "paused") task.addProperty("status", "cancelled") else throw ApiError(400, "任务已结束")
            else -> throw ApiError(400, "参数错误: action")
        }
        JsonObject()
    }

    get("api/v1/ai/batch-message/list") { call ->
        val uid = call.requireAdmin()
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val tasks = call.messages().batchTasks.filter { it.long("uid") == uid }.sortedByDescending { it.long("id") }
        mapOf("list" to tasks.drop((page - 1) * size).take(size).map { call.batchJson(it) }, "total" to tasks.size)
    }

    get("api/v1/ai/batch-message/detail") { call ->
        val task = call.ownTask(call.requireAdmin())
        val json = call.batchJson(task)
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val details = call.messages().batchDetails.filter { it.long("task_id") == task.long("id") }
        mapOf("task" to json, "details" to details.drop((page - 1) * size).take(size), "total" to details.size)
    }

    // Finished tasks leave the history; running ones stay.
    post("api/v1/ai/batch-message/clear-history") { call ->
        val uid = call.requireAdmin()
        call.messages().batchTasks.removeAll { it.long("uid") == uid && it.str("status") !in listOf("sending", "paused") }
        JsonObject()
    }

    // ---------- quick search ----------
    get("api/v1/ai/messages/quick-search") { call ->
        val uid = call.uid()
        val keyword = call.need("keyword").trim()
        val m = call.messages()
        val page = call.query("message_page")?.toIntOrNull() ?: 1
        val size = call.query("message_size")?.toIntOrNull() ?: 20
        val hits = mutableListOf<JsonObject>()
        m.sessions.filter { uid == it.long("user_a") || uid == it.long("user_b") }.forEach { session ->
            val peer = session.peerOf(uid)
            m.visiblePrivate(uid, session.long("id")!!).filter { it.int("is_revoke") != 1 && it.int("msg_type") == 1 && it.str("content")!!.contains(keyword, true) }.forEach {
                hits += record(
                    "message_id" to it.long("id"), "conversation_type" to "private", "session_id" to session.long("id"), "peer_id" to peer,
                    "conversation_name" to call.state.name(peer), "conversation_avatar" to call.state.avatar(peer), "sender_id" to it.long("sender_id"),
                    "sender_name" to call.state.name(it.long("sender_id")!!), "content" to it.str("content"), "message_type" to 1, "timestamp" to it.long("atime"), "source" to "private"
                )
            }
        }
        m.members.filter { it.long("uid") == uid }.mapNotNull { m.group(it.long("team_id")!!) }.forEach { group ->
            val teamId = group.long("id")!!
            m.visibleGroup(uid, teamId).filter { it.int("is_revoke") != 1 && it.int("msg_type") == 1 && it.str("content")!!.contains(keyword, true) }.forEach {
                hits += record(
                    "message_id" to it.long("id"), "conversation_type" to "group", "team_id" to teamId, "conversation_name" to group.str("title"),
                    "conversation_avatar" to group.str("avatar"), "sender_id" to it.long("uid"), "sender_name" to call.state.name(it.long("uid")!!),
                    "content" to it.str("content"), "message_type" to 1, "timestamp" to it.long("atime"), "source" to "group"
                )
            }
        }
        hits.sortByDescending { it.long("timestamp") }
        val conversations = m.sessions.filter { (uid == it.long("user_a") || uid == it.long("user_b")) && call.state.name(it.peerOf(uid)).contains(keyword, true) }.map {
            record("conversation_type" to "private", "session_id" to it.long("id"), "peer_id" to it.peerOf(uid), "name" to call.state.name(it.peerOf(uid)), "avatar" to call.state.avatar(it.peerOf(uid)))
        } + m.members.filter { it.long("uid") == uid }.mapNotNull { m.group(it.long("team_id")!!) }.filter { it.str("title")!!.contains(keyword, true) }.map {
            record("conversation_type" to "group", "team_id" to it.long("id"), "name" to it.str("title"), "avatar" to it.str("avatar"), "member_count" to m.membersOf(it.long("id")!!).size)
        }
        val contacts = call.state.users.values.filter { it.long("uid") != uid && it.str("uname")!!.contains(keyword, true) }.map {
            val other = it.long("uid")!!
            record(
                "user_id" to other, "name" to it.str("uname"), "avatar" to it.str("avatar"), "intro" to it.str("intro"),
                "is_mutual_follow" to ((uid to other) in call.state.follows && (other to uid) in call.state.follows)
            )
        }
        fun <T> section(items: List<T>, limit: Int) = mapOf("items" to items.take(limit), "total" to items.size)
        mapOf(
            "success" to true, "keyword" to keyword,
            "messages" to mapOf("items" to hits.drop((page - 1) * size).take(size), "total" to hits.size, "page" to page, "size" to size, "has_more" to (hits.size > page * size)),
            "conversations" to section(conversations, call.query("conversation_size")?.toIntOrNull() ?: 20),
            "contacts" to section(contacts, call.query("contact_size")?.toIntOrNull() ?: 20)
        )
    }
}
