// Stand-in for the app's backend: the profile area. My posts and liked posts, other users' posts, profile saves and
// the 特友号, follows, visitors, Douyin card access, unbinding, plate recognition and image analysis (a plain stand-in
// of the OCR / vision service: it reads a plate number that the uploaded image carries as text), the wallet (balance,
// records, pending rewards, tasks), invitations and the administrators' behaviour and activity statistics. Everything
// is computed from the state; the wallet's tasks and records are seeded from the optional "profile" section.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

/** The profile area's own tables. */
class ProfileState(seed: JsonElement?) {
    /** (visitor, visited) -> {time, count} of the last visit. */
    val visits = linkedMapOf<Pair<Long, Long>, JsonObject>()
    /** Tasks under TaskInfo's JSON names. */
    val tasks = mutableListOf<JsonObject>()
    /** (uid, task id) -> times completed. */
    val taskDone = mutableMapOf<Pair<Long, Int>, Int>()
    /** Wallet records under IntegralDetailItem's JSON names; a pending one ("isPending") waits to be claimed by its "rid". */
    val records = mutableListOf<JsonObject>()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("tasks")?.forEach { tasks += it.asJsonObject }
        section?.getAsJsonArray("records")?.forEach { records += it.asJsonObject }
    }
}

fun BackendState.profile(): ProfileState = part("profile") { ProfileState(it) }

/** Called when [visitor] opens [visited]'s page (user info): counts the visit. */
fun recordVisit(state: BackendState, visitor: Long, visited: Long) {
    val visit = state.profile().visits.remove(visitor to visited) ?: JsonObject().apply { addProperty("count", 0) }
    visit.addProperty("count", visit.int("count")!! + 1)
    visit.addProperty("time", now())
    state.profile().visits[visitor to visited] = visit
}

private val plateRegex = Regex("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5,6}")

fun Router.profileRoutes() {
    // type 1: my posts; type 2: the posts I liked. Newest first.
    get("api/v1/user/mine/post-spager") { call ->
        val uid = call.uid()
        val posts = when (call.query("type")) {
            "2" -> call.state.posts.filter { (uid to it.long("pid")!!) in call.state.postLikes }
            else -> call.state.posts.filter { it.long("uid") == uid }
        }
        page(posts.sortedByDescending { it.long("ctime") ?: 0 }, call.query("idx"), call.query("size")).map { postJson(call.state, it, uid) }
    }

    // Another user's posts; only the owner sees the friends-only and private ones.
    get("api/v1/user/info/post-spager") { call ->
        val uid = call.need("uid").toLong()
        val viewer = call.uidOrNull()
        val posts = call.state.posts.filter { it.long("uid") == uid && (viewer == uid || (it.int("privacy") ?: 0) !in listOf(1, 2)) }
        page(posts.sortedByDescending { it.long("ctime") ?: 0 }, call.query("idx"), call.query("size")).map { postJson(call.state, it, viewer) }
    }

    post("api/v1/user/mine/update") { call ->
        val user = call.state.users.getValue(call.uid())
        val uname = call.need("uname").trim()
        if (uname.length > 20) throw ApiError(400, "昵称不能超过20个字")
        val fields = mapOf(
            "uname" to uname, "intro" to call.form("intro"), "birthday" to call.form("date"), "city" to call.form("city"),
            "height" to call.form("height"), "profession" to call.form("profession"), "tags" to call.form("tags"),
            "avatar" to call.form("avatar"), "carnumber" to call.form("carnumber"), "xiaohongshu_url" to call.form("xiaohongshu_url"),
            "xiaohongshu_user_id" to call.form("xiaohongshu_user_id"), "douyin_url" to call.form("douyin_url"),
            "douyin_user_id" to call.form("douyin_user_id")
        )
        fields.forEach { (key, value) -> if (value != null) user.addProperty(key, value) }
        call.form("sex")?.toIntOrNull()?.let { user.addProperty("sex", it) }
        JsonObject()
    }

    post("api/v1/user/mine/check-name") { call ->
        val uid = call.uid()
        mapOf("result" to tyidFree(call.state, uid, call.need("name")))
    }

    post("api/v1/user/mine/editTyname") { call ->
        val uid = call.uid()
        val name = call.need("name").trim()
        if (!tyidFree(call.state, uid, name)) throw ApiError(400, "特友号已被使用")
        call.state.users.getValue(uid).addProperty("tyid", name)
        JsonObject()
    }

    get("api/v1/user/follow/check-mutual") { call ->
        val uid = call.uid()
        val other = call.need("uid").toLong()
        mapOf("isfollow" to if ((uid to other) in call.state.follows) 1 else 0, "istfollow" to if ((other to uid) in call.state.follows) 1 else 0)
    }

    post("api/v1/user/follow/act") { call ->
        val uid = call.uid()
        val other = call.need("uid").toLong()
        if (other == uid) throw ApiError(400, "不能关注自己")
        if (other !in call.state.users) throw ApiError(404, "用户不存在")
        if (!call.state.follows.remove(uid to other)) call.state.follows += uid to other
        JsonObject()
    }

    // type 0: the user's fans; otherwise the users they follow. Without uid: mine.
    get("api/v1/user/follow/pager") { call ->
        val viewer = call.uid()
        val uid = call.query("uid")?.toLongOrNull() ?: viewer
        val ids = if (call.query("type") == "0") call.state.follows.filter { it.second == uid }.map { it.first }
        else call.state.follows.filter { it.first == uid }.map { it.second }
        page(ids.filter { it in call.state.users }, call.query("idx"), call.query("size")).map { id ->
            val user = call.state.users.getValue(id)
            JsonObject().apply {
                addProperty("uid", id)
                for (key in listOf("uname", "avatar", "intro", "tyid", "istla", "is_company")) user[key]?.let { add(key, it) }
                addProperty("isfollow", if ((viewer to id) in call.state.follows) 1 else 0)
                addProperty("self", id == viewer)
            }
        }
    }

    get("api/v1/ai/user-setting/my-visitors") { call ->
        val uid = call.uid()
        val visits = call.state.profile().visits.entries.filter { it.key.second == uid && it.key.first in call.state.users }
            .sortedByDescending { it.value.long("time") }
        val size = call.query("size")?.toIntOrNull() ?: 20
        val visitors = page(visits, call.query("page"), size.toString()).map { (key, visit) ->
            val user = call.state.users.getValue(key.first)
            JsonObject().apply {
                addProperty("uid", key.first)
                for (k in listOf("uname", "avatar", "tyid", "istla")) user[k]?.let { add(k, it) }
                addProperty("visit_time", timeText(visit.long("time")!!))
                addProperty("visit_count", visit.int("count"))
            }
        }
        mapOf("visitors" to visitors, "total" to visits.size, "currentPage" to (call.query("page")?.toIntOrNull() ?: 1), "pageSize" to size)
    }

    get("api/v1/user/mine/douyin-card-access-code") { call ->
        val openid = call.state.users.getValue(call.uid()).str("douyin_openid") ?: throw ApiError(400, "未绑定抖音账号")
        mapOf("access_code" to call.state.randomToken(), "open_id" to openid)
    }

    post("api/v1/user/mine/unBindWx") { call -> unbind(call, "wx_openid", "微信") }
    post("api/v1/user/mine/unBindDouyin") { call -> unbind(call, "douyin_openid", "抖音") }

    // The plate that the uploaded licence photo carries binds to the signed-in user.
    post("api/v1/ai/user-setting/recognize-vehicle-license") { call ->
        val uid = call.uid()
        val request = call.json().asJsonObject
        val plate = plateIn(call.state, request.str("image_key"), request.str("image_url")) ?: throw ApiError(400, "未检测到行驶证特征")
        val owner = call.state.users.values.firstOrNull { it.str("carnumber") == plate && it.long("uid") != uid }
        if (owner != null) throw ApiError(400, "该车牌已被其他账号绑定")
        call.state.users.getValue(uid).addProperty("carnumber", plate)
        mapOf("success" to true, "plate_number" to plate)
    }

    // Image analysis: the plate the image carries, and the user it is bound to.
    post("api/v1/ai/vision/analyze") { call ->
        call.uid()
        val plate = plateIn(call.state, null, call.need("image_url"))
        val owner = plate?.let { p -> call.state.users.values.firstOrNull { it.str("carnumber") == p } }
        val analysis = JsonObject().apply {
            addProperty("title", plate ?: "未识别到车牌")
            addProperty("subtitle", owner?.let { "车主：${it.str("uname")}" } ?: "暂无车主绑定")
        }
        val result = JsonObject().apply {
            plate?.let { addProperty("license_plate", it) }
            owner?.let { add("license_plate_user", JsonObject().apply { addProperty("uid", it.long("uid")) }) }
            addProperty("full_analysis", analysis.toString())
        }
        mapOf("status" to 200, "message" to "ok", "data" to result)
    }

    // ---------- wallet ----------

    get("api/v1/user/integral/index") { call ->
        val uid = call.uid()
        val user = call.state.users.getValue(uid)
        val pending = call.state.profile().records.filter { it.long("uid") == uid && it.bool("isPending") }
        val showData = pending.groupBy { it.int("bsrc") ?: 0 }.map { (bsrc, items) ->
            JsonObject().apply {
                addProperty("fid", bsrc.toString())
                addProperty("name", items.first().str("remark"))
                addProperty("bsrc", bsrc)
                addProperty("cnt", items.size)
                add("dlist", JsonArray().apply { items.forEach { add(it) } })
            }
        }
        JsonObject().apply {
            add("user", JsonObject().apply {
                addProperty("uid", uid)
                addProperty("balance", user.int("balance") ?: 0)
                addProperty("freeze", 0)
                for (key in listOf("uname", "avatar", "istla", "tyid")) user[key]?.let { add(key, it) }
            })
            add("showData", Router.gson.toJsonTree(showData))
            add("topics", JsonArray())
        }
    }

    get("api/v1/user/integral/detail") { call ->
        val uid = call.uid()
        page(call.state.profile().records.filter { it.long("uid") == uid }.reversed(), call.query("idx"), call.query("size"))
    }

    // Claims the pending reward whose rid is "fid".
    post("api/v1/user/integral/draw") { call ->
        val uid = call.uid()
        val record = call.state.profile().records.firstOrNull { it.long("uid") == uid && it.str("rid") == call.need("fid") && it.bool("isPending") }
            ?: return@post mapOf("success" to false, "message" to "奖励不存在或已领取")
        val amount = record.str("amount")?.toIntOrNull() ?: 0
        val balance = credit(call.state, uid, amount)
        record.addProperty("isPending", false)
        record.addProperty("balance", balance)
        record.addProperty("atime", timeText(now()))
        mapOf("success" to true, "amount" to amount)
    }

    get("api/v1/user/task/list") { call ->
        val uid = call.uid()
        call.state.profile().tasks.map { task ->
            val done = call.state.profile().taskDone[uid to task.int("id")!!] ?: 0
            task.deepCopy().apply {
                addProperty("user_completed_times", done)
                addProperty("can_complete", done < (task.int("max_complete_times") ?: 1))
            }
        }
    }

    post("api/v1/user/task/complete") { call ->
        val uid = call.uid()
        val id = call.need("task_id").toInt()
        val task = call.state.profile().tasks.firstOrNull { it.int("id") == id } ?: throw ApiError(404, "任务不存在")
        val done = call.state.profile().taskDone[uid to id] ?: 0
        if (done >= (task.int("max_complete_times") ?: 1)) throw ApiError(400, "任务已完成")
        call.state.profile().taskDone[uid to id] = done + 1
        val reward = task.int("reward_amount") ?: 0
        val balance = credit(call.state, uid, reward)
        call.state.profile().records += JsonObject().apply {
            addProperty("bid", call.state.nextId())
            addProperty("uid", uid)
            addProperty("amount", "+$reward")
            addProperty("balance", balance)
            addProperty("remark", task.str("task_name"))
            addProperty("atime", timeText(now()))
        }
        mapOf("reward_amount" to reward)
    }

    // ---------- invitations ----------

    get("api/v1/user/invite/index") { call ->
        val uid = call.uid()
        val user = call.state.users.getValue(uid)
        val invitees = call.state.invites.filter { it.long("inviter") == uid }.mapNotNull { call.state.users[it.long("invitee")] }
        JsonObject().apply {
            add("user", JsonObject().apply {
                addProperty("uid", uid)
                for (key in listOf("uname", "avatar")) user[key]?.let { add(key, it) }
                addProperty("code", user.str("invite_code"))
            })
            addProperty("inviteCount", invitees.size)
            addProperty("verifiedCount", invitees.count { it.int("istla") == 1 })
        }
    }

    get("api/v1/user/invite/friends") { call ->
        val uid = call.uid()
        val invites = call.state.invites.filter { it.long("inviter") == uid }.reversed()
        page(invites, call.query("idx"), call.query("size")).mapNotNull { invite ->
            val friend = call.state.users[invite.long("invitee")] ?: return@mapNotNull null
            JsonObject().apply {
                addProperty("tuid", friend.long("uid"))
                for (key in listOf("uname", "avatar", "tyid", "istla")) friend[key]?.let { add(key, it) }
                addProperty("atime", invite.str("atime"))
            }
        }
    }

    // ---------- administrators ----------

    get("api/v1/admin/behavior/overview") { call ->
        admin(call)
        val events = recentEvents(call)
        val users = events.mapNotNull { it.long("uid") }.toSet()
        JsonObject().apply {
            addProperty("total_users", call.state.users.size)
            addProperty("active_users", users.size)
            addProperty("total_events", events.size)
            addProperty("activity_rate", if (call.state.users.isEmpty()) 0.0 else users.size.toDouble() / call.state.users.size)
            add("category_stats", Router.gson.toJsonTree(events.groupBy { it.str("event_category") ?: "other" }.map { (category, list) ->
                mapOf("event_category" to category, "count" to list.size, "unique_users" to list.mapNotNull { it.long("uid") }.toSet().size)
            }))
            add("daily_trend", Router.gson.toJsonTree(events.groupBy { dayOf(it) }.toSortedMap().map { (day, list) ->
                mapOf("date" to day, "event_count" to list.size, "user_count" to list.mapNotNull { it.long("uid") }.toSet().size)
            }))
        }
    }

    get("api/v1/admin/behavior/popular/features") { call ->
        admin(call)
        val features = recentEvents(call).groupBy { it.str("event_type") ?: "" }.map { (type, list) ->
            mapOf("event_type" to type, "usage_count" to list.size, "unique_users" to list.mapNotNull { it.long("uid") }.toSet().size)
        }.sortedByDescending { it["usage_count"] as Int }
        mapOf("features" to features)
    }

    get("api/v1/admin/behavior/search/keywords") { call ->
        admin(call)
        val keywords = recentEvents(call).mapNotNull { it.getAsJsonObject("event_data")?.str("keyword")?.takeIf(String::isNotBlank) }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { mapOf("keyword" to it.key, "search_count" to it.value) }
        mapOf("keywords" to keywords)
    }

    get("api/v1/admin/behavior/invite/analysis") { call ->
        admin(call)
        val inviters = call.state.invites.groupBy { it.long("inviter")!! }.map { (inviter, list) ->
            mapOf("inviter_uid" to inviter, "total_invitees" to list.size, "total_value" to list.size.toDouble(), "uname" to call.state.users[inviter]?.str("uname"))
        }.sortedByDescending { it["total_invitees"] as Int }
        mapOf("top_inviters" to inviters)
    }

    get("api/v1/admin/user-activity/activity-stats") { call ->
        admin(call)
        val nowSeconds = now()
        // A user is active on a day when a heartbeat, an app-state report or a tracked event of theirs falls on it.
        val activity = (call.state.heartbeats + call.state.behaviorEvents).mapNotNull { e -> e.long("uid")?.let { it to ((e.get("time") ?: e.get("timestamp"))?.asDouble?.toLong() ?: nowSeconds) } } +
            call.state.appStates.map { (uid, s) -> uid to (s.long("time") ?: nowSeconds) }
        fun activeWithin(days: Int) = activity.filter { nowSeconds - it.second < days * 86_400L }.map { it.first }.toSet().size
        JsonObject().apply {
            addProperty("online_count", call.state.appStates.values.count { it.int("is_active") == 1 && nowSeconds - (it.long("time") ?: 0) < 300 })
            addProperty("today_active", activity.filter { day(it.second) == day(nowSeconds) }.map { it.first }.toSet().size)
            addProperty("week_active", activeWithin(7))
            addProperty("month_active", activeWithin(30))
            // Seeded users have ids below 10000; a higher id registered since this server started.
            addProperty("today_new_users", call.state.users.keys.count { it > 10_000 })
            addProperty("total_users", call.state.users.size)
            add("daily_trend", Router.gson.toJsonTree((6 downTo 0).map { back ->
                val d = day(nowSeconds - back * 86_400L)
                mapOf("date" to d, "count" to activity.filter { day(it.second) == d }.map { it.first }.toSet().size)
            }))
            addProperty("update_time", timeText(nowSeconds))
        }
    }
}

private fun now() = System.currentTimeMillis() / 1000

private fun timeText(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(seconds * 1000))

private fun day(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd").format(Date(seconds * 1000))

private fun dayOf(event: JsonObject): String = day(event.get("timestamp")?.asDouble?.toLong() ?: now())

private fun JsonObject.bool(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asBoolean == true

/** One page of [items]; pages count from 1, 20 to a page unless [size] says otherwise. */
private fun <T> page(items: List<T>, page: String?, size: String?): List<T> {
    val n = size?.toIntOrNull()?.takeIf { it > 0 } ?: 20
    val p = page?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    return items.drop((p - 1) * n).take(n)
}

/** A 特友号 is free when it is not blank and no other user has it. */
private fun tyidFree(state: BackendState, uid: Long, name: String): Boolean =
    name.isNotBlank() && state.users.values.none { it.str("tyid").equals(name.trim(), ignoreCase = true) && it.long("uid") != uid }

private fun unbind(call: Call, key: String, platform: String): Any {
    val user = call.state.users.getValue(call.uid())
    if (user.remove(key) == null) throw ApiError(400, "未绑定$platform")
    return JsonObject()
}

/** Adds [amount] to the user's balance and gives the new balance. */
private fun credit(state: BackendState, uid: Long, amount: Int): Int {
    val user = state.users.getValue(uid)
    val balance = (user.int("balance") ?: 0) + amount
    user.addProperty("balance", balance)
    return balance
}

/** The plate number an uploaded image carries as text, looked up by its key or by its URL on this server. */
private fun plateIn(state: BackendState, key: String?, url: String?): String? {
    val file = key?.let { state.files[it] } ?: url?.removePrefix(state.fileUrl)?.let { state.files[it] } ?: return null
    return plateRegex.find(String(file.bytes, Charsets.UTF_8))?.value
}

private fun admin(call: Call) {
    if (call.state.users[call.uid()]?.int("isAdmin") != 1) throw ApiError(403, "无权限")
}

/** The tracked events of the last "days" days (7 unless given). */
private fun recentEvents(call: Call): List<JsonObject> {
    val days = call.query("days")?.toIntOrNull() ?: 7
    val since = now() - days * 86_400L
    return call.state.behaviorEvents.filter { (it.get("timestamp")?.asDouble?.toLong() ?: now()) >= since }
}
