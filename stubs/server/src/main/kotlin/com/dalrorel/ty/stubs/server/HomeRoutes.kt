// Stand-in for the app's backend: the endpoints of the home tab: the recommend feed, the home modules
// (module preferences and display switches, nearby users, group recommendations, vehicle tools), the
// administrator's custom content slots with their dismissals and badges, global search with its history, and the
// cart count of the home tab's badge.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The home area's tables, from the seed's "home" section: the default module list ("modules": module_type,
 * priority, is_visible, filter_config), the module switches ("display_config"), "group_recommendations" (with
 * "members", the uids in the group), "vehicle_tools", and "custom_content_slots" (slot_key -> slot with its
 * "components" and their "items", under CustomContentSlotPayload's JSON names).
 */
class HomeState(seed: JsonElement?) {
    private val section = seed?.asJsonObject ?: JsonObject()
    val modules = section.list("modules")
    val displayConfig: JsonObject = section.getAsJsonObject("display_config") ?: JsonObject()
    val groups = section.list("group_recommendations")
    val vehicleTools = section.list("vehicle_tools")
    val slots = linkedMapOf<String, JsonObject>().apply {
        section.getAsJsonObject("custom_content_slots")?.entrySet()?.forEach { (key, slot) -> put(key, slot.asJsonObject) }
    }
    /** {uid, module_type, interaction_type, time} of each recorded module interaction. */
    val interactions = mutableListOf<JsonObject>()
    /** "slot|component|item" keys each user dismissed, and the ones whose badge each user cleared. */
    val dismissed = mutableMapOf<Long, MutableSet<String>>()
    val badgesRead = mutableMapOf<Long, MutableSet<String>>()
    /** Each user's search history, newest first: {hid, word}. */
    val searchHistory = mutableMapOf<Long, MutableList<JsonObject>>()
    /** How often each word was searched, by anyone. */
    val searchCounts = linkedMapOf<String, Int>()

    private fun JsonObject.list(key: String) = getAsJsonArray(key)?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
}

/** The users' carts: uid -> cart lines under CartItem's JSON names, from the seed's "cart" section (uid -> lines). */
class CartState(seed: JsonElement?) {
    val lines = mutableMapOf<Long, MutableList<JsonObject>>().apply {
        seed?.asJsonObject?.entrySet()?.forEach { (uid, items) -> put(uid.toLong(), items.asJsonArray.map { it.asJsonObject }.toMutableList()) }
    }
}

fun BackendState.home(): HomeState = part("home") { HomeState(it) }

fun BackendState.carts(): CartState = part("cart") { CartState(it) }

fun Router.homeRoutes() {
    // Newest first; another user's friends-only or private post is left out. Wrap designs join unless include_wraps=0.
    get("api/v1/cms/posts/no-ads") { call ->
        val viewer = call.uidOrNull()
        val visible = call.state.posts.filter { (it.int("privacy") ?: 0) == 0 || it.long("uid") == viewer }
            .map { postJson(call.state, it, viewer) }
        val wraps = if (call.query("include_wraps") == "0") emptyList() else wrapFeedPosts(call.state, viewer)
        page((visible + wraps).sortedByDescending { it.long("ctime") ?: 0 }, call.query("page"), call.query("size"), 20)
    }

    get("api/v1/cms/post/search") { call ->
        val word = call.need("word")
        val viewer = call.uidOrNull()
        val found = call.state.posts.filter { (it.int("privacy") ?: 0) == 0 && (it.str("content") ?: "").contains(word, ignoreCase = true) }
            .sortedByDescending { it.long("ctime") ?: 0 }
        page(found, call.query("idx"), call.query("size"), 20).map { postJson(call.state, it, viewer) }
    }

    get("api/v1/user/info/pager") { call ->
        val word = call.need("word")
        val found = call.state.users.values.filter { (it.str("uname") ?: "").contains(word, ignoreCase = true) }
        page(found, call.query("idx"), call.query("size"), 20).map { call.state.userInfo(it.long("uid")!!, self = false) }
    }

    // A signed-in user's own history, and the ten words searched most.
    get("api/v1/search/info/index") { call ->
        val home = call.state.home()
        val history = call.uidOrNull()?.let { home.searchHistory[it] }.orEmpty()
        val hot = home.searchCounts.entries.sortedByDescending { it.value }.take(10)
            .map { mapOf("word" to it.key, "num" to it.value) }
        mapOf("history" to history, "hot" to hot)
    }

    // A word searched again moves to the top of the history; the history keeps 20 words.
    post("api/v1/search/info/record") { call ->
        val uid = call.uid()
        val word = call.need("word").trim()
        val home = call.state.home()
        val history = home.searchHistory.getOrPut(uid) { mutableListOf() }
        history.removeAll { it.str("word") == word }
        history.add(0, JsonObject().apply {
            addProperty("hid", call.state.nextId().toString())
            addProperty("word", word)
        })
        while (history.size > 20) history.removeAt(history.lastIndex)
        home.searchCounts[word] = (home.searchCounts[word] ?: 0) + 1
        JsonObject()
    }

    post("api/v1/search/info/del") { call ->
        val uid = call.uid()
        val hid = call.need("hid")
        if (call.state.home().searchHistory[uid]?.removeAll { it.str("hid") == hid } != true) throw ApiError(404, "记录不存在")
        JsonObject()
    }

    post("api/v1/search/info/clear-all") { call ->
        call.state.home().searchHistory.remove(call.uid())
        JsonObject()
    }

    get("api/v1/ai/home/public/modules") { call -> call.state.home().modules }

    get("api/v1/ai/system/home-module-display-config") { call -> call.state.home().displayConfig }

    post("api/v1/ai/user-setting/home-module-interaction") { call ->
        call.state.home().interactions += JsonObject().apply {
            addProperty("uid", call.uid())
            addProperty("module_type", call.need("module_type"))
            addProperty("interaction_type", call.form("interaction_type") ?: "view")
            addProperty("time", System.currentTimeMillis() / 1000)
        }
        JsonObject()
    }

    // The other users, nearest first when both sides have a place ("latitude"/"longitude" of the user record),
    // filtered by the module's filter_config: gender ("male"/"female"), max_distance (km) and show_count.
    get("api/v1/ai/home/public/nearby-users") { call ->
        val viewer = call.uidOrNull()
        val filter = call.query("filter_config")?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val me = viewer?.let { call.state.users[it] }
        val lat = call.query("latitude")?.toDoubleOrNull() ?: me?.str("latitude")?.toDoubleOrNull()
        val lng = call.query("longitude")?.toDoubleOrNull() ?: me?.str("longitude")?.toDoubleOrNull()
        val sex = when (filter.str("gender")) { "male" -> 1; "female" -> 2; else -> null }
        call.state.users.values.filter { it.long("uid") != viewer && (sex == null || it.int("sex") == sex) }
            .map { user ->
                val distance = if (lat != null && lng != null && user.has("latitude") && user.has("longitude")) {
                    kilometres(lat, lng, user.str("latitude")!!.toDouble(), user.str("longitude")!!.toDouble())
                } else 0.0
                user to distance
            }
            .filter { (_, distance) -> filter.int("max_distance")?.let { distance <= it } ?: true }
            .sortedBy { it.second }
            .take(filter.int("show_count") ?: 20)
            .map { (user, distance) ->
                JsonObject().apply {
                    for (key in listOf("uid", "uname", "intro", "sex", "tyid", "latitude", "longitude")) user[key]?.let { add(key, it) }
                    addProperty("avatar", user.str("avatar") ?: "")
                    addProperty("distance", distance)
                }
            }
    }

    get("api/v1/ai/home/public/group-recommendations") { call ->
        val viewer = call.uidOrNull()
        call.state.home().groups.filter { (it.int("is_enabled") ?: 1) == 1 }
            .sortedWith(compareByDescending<JsonObject> { it.int("is_featured") ?: 0 }.thenByDescending { it.int("priority") ?: 0 })
            .map { group ->
                val members = group.getAsJsonArray("members")?.map { it.asLong } ?: emptyList()
                group.deepCopy().apply {
                    remove("members")
                    addProperty("member_count", members.size)
                    addProperty("is_joined", viewer != null && viewer in members)
                }
            }
    }

    get("api/v1/ai/home/public/vehicle-tools") { call ->
        call.state.home().vehicleTools.filter { (it.int("is_enabled") ?: 1) == 1 }.sortedByDescending { it.int("priority") ?: 0 }
    }

    // The slot as configured, less the items this user dismissed; an item's badge shows until the user clears it.
    get("api/v1/ai/home/public/custom-content-slot") { call ->
        val key = call.need("slot_key")
        // A slot that the administrator switched off is not served.
        val slot = call.state.home().slots[key]?.takeIf { (it.int("is_enabled") ?: 1) != 0 }
            ?: return@get mapOf("success" to false, "message" to "未配置", "data" to null)
        val viewer = call.uidOrNull()
        val dismissed = viewer?.let { call.state.home().dismissed[it] }.orEmpty()
        val read = viewer?.let { call.state.home().badgesRead[it] }.orEmpty()
        val payload = slot.deepCopy().apply { addProperty("slot_key", key) }
        payload.getAsJsonArray("components")?.forEach { element ->
            val component = element.asJsonObject
            val componentId = component.int("id") ?: 0
            val items = JsonArray()
            component.getAsJsonArray("items")?.map { it.asJsonObject }
                ?.filter { "$key|$componentId|${it.str("id")}" !in dismissed }
                ?.forEach { item ->
                    val badge = (item.int("show_badge") ?: 0) == 1 && "$key|$componentId|${item.str("id")}" !in read
                    items.add(item.apply { addProperty("badge_visible", if (badge) 1 else 0) })
                }
            component.add("items", items)
            component.addProperty("item_count", items.size())
        }
        mapOf("success" to true, "data" to payload)
    }

    post("api/v1/ai/home/public/custom-content-dismiss") { call ->
        call.state.home().dismissed.getOrPut(call.uid()) { mutableSetOf() } += contentKey(call)
        mapOf("success" to true)
    }

    post("api/v1/ai/home/public/custom-content-clear-badge") { call ->
        call.state.home().badgesRead.getOrPut(call.uid()) { mutableSetOf() } += contentKey(call)
        mapOf("success" to true)
    }

    // The number of lines in the user's cart.
    get("api/v1/prd/cart/count") { call -> mapOf("count" to call.state.carts().lines[call.uid()].orEmpty().size) }
}

/** The "slot|component|item" key of a dismiss or clear-badge request for an item that exists. */
private fun contentKey(call: Call): String {
    val slot = call.need("slot_key")
    val componentId = call.need("component_id")
    val itemId = call.need("item_id")
    val exists = call.state.home().slots[slot]?.getAsJsonArray("components")?.map { it.asJsonObject }
        ?.firstOrNull { it.str("id") == componentId }?.getAsJsonArray("items")?.any { it.asJsonObject.str("id") == itemId } == true
    if (!exists) throw ApiError(404, "内容不存在")
    return "$slot|$componentId|$itemId"
}

/** One page of [items]; pages count from 1. */
private fun <T> page(items: List<T>, page: String?, size: String?, defaultSize: Int): List<T> {
    val n = size?.toIntOrNull()?.takeIf { it > 0 } ?: defaultSize
    val p = page?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    return items.drop((p - 1) * n).take(n)
}

/** A post as the app's Post: the record with its author's name and avatar, its like count and the viewer's like. */
internal fun postJson(state: BackendState, post: JsonObject, viewer: Long?): JsonObject {
    val pid = post.long("pid")
    val author = state.users[post.long("uid")]
    return post.deepCopy().apply {
        addProperty("uname", author?.str("uname") ?: "")
        addProperty("avatar", author?.str("avatar") ?: "")
        if (!has("imgsrc")) addProperty("imgsrc", "")
        addProperty("likenum", state.postLikes.count { it.second == pid })
        addProperty("islike", if (viewer != null && (viewer to pid) in state.postLikes) 1 else 0)
    }
}

internal fun kilometres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val rad = Math.PI / 180
    val a = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
