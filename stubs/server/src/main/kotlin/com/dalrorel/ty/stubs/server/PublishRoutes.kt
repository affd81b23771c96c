// Stand-in for the app's backend: publishing. Releasing a post adds it to the shared posts (a #topic in its text
// joins that topic or starts it); topics (hot list, search), drafts (save, page, delete), the lists a post links to
// (products, group buys, activities) and the posts linked to an activity. The seed's "publish"
// section holds the topics, products, group buys and activities.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PublishState(seed: JsonElement?) {
    /** TopicItem's JSON names (tid, title, join). */
    val topics = mutableListOf<JsonObject>()
    /** ProductItem's JSON names (pid, pname, imgsrc, price). */
    val products = mutableListOf<JsonObject>()
    /** GroupBuyProduct's JSON names (gpid, mid, gname, group_price, original_price, mname, category). */
    val groupBuys = mutableListOf<JsonObject>()
    /** ActiveListItem's JSON names (aid, uid, title, imgsrc, acvtime, location). */
    val activities = mutableListOf<JsonObject>()
    /** Draft's JSON names (did, content, atime, imgsrc, isvio, width, height, ptype) plus the owner's uid. */
    val drafts = mutableListOf<JsonObject>()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("topics")?.forEach { topics += it.asJsonObject }
        section?.getAsJsonArray("products")?.forEach { products += it.asJsonObject }
        section?.getAsJsonArray("groupbuys")?.forEach { groupBuys += it.asJsonObject }
        section?.getAsJsonArray("activities")?.forEach { activities += it.asJsonObject }
    }
}

internal val Call.publish: PublishState get() = state.part("publish") { PublishState(it) }

/** Page [idx] (from 1) of [size] records. */
private fun <T> List<T>.page(idx: Int, size: Int): List<T> = drop((idx.coerceAtLeast(1) - 1) * size.coerceAtLeast(1)).take(size.coerceAtLeast(1))

private fun Call.int(name: String, default: Int): Int = (form(name) ?: query(name))?.toIntOrNull() ?: default

private fun jsonArray(raw: String?): JsonArray =
    runCatching { JsonParser.parseString(raw.orEmpty()).asJsonArray }.getOrDefault(JsonArray())

/** A post as the app reads it: the record with its author's name and avatar and its like count. */
private fun postView(state: BackendState, post: JsonObject): JsonObject = post.deepCopy().apply {
    val author = state.users[post.long("uid")]
    addProperty("uname", author?.str("uname").orEmpty())
    addProperty("avatar", author?.str("avatar").orEmpty())
    addProperty("likenum", state.postLikes.count { it.second == post.long("pid") })
    addProperty("comments", state.detail().comments.count { it.long("tid") == post.long("pid") })
    if (!has("imgsrc")) addProperty("imgsrc", "")
}

/** Whether [uid] may see [post]: private posts (privacy 2) only their author. */
private fun visible(post: JsonObject, uid: Long?): Boolean = post.int("privacy") != 2 || post.long("uid") == uid

/** The linked records of a release: each entry's id ("id", "pid" or "gpid") looked up in [records] by [key]. */
internal fun linked(raw: String?, records: List<JsonObject>, key: String): JsonArray = JsonArray().apply {
    jsonArray(raw).forEach { entry ->
        val id = if (entry.isJsonObject) listOf("id", "pid", "gpid").firstNotNullOfOrNull { entry.asJsonObject.str(it) } else entry.asString
        records.firstOrNull { it.str(key) == id }?.let { add(it.deepCopy()) }
    }
}

fun Router.publishRoutes() {
    post("api/v1/cms/post/release") { call ->
        val uid = call.uid()
        val content = call.form("content").orEmpty()
        val imgsrc = call.form("imgsrc").orEmpty()
        val viosrc = call.form("viosrc").orEmpty()
        if (content.isBlank() && imgsrc.isBlank() && viosrc.isBlank()) throw ApiError(400, "内容不能为空")
        val imgpack = jsonArray(call.form("imgpack"))
        val vioinfo = jsonArray(call.form("vioinfo"))
        val size = (vioinfo.firstOrNull() ?: imgpack.firstOrNull())?.asJsonObject
        val pid = call.state.nextId()
        val post = JsonObject().apply {
            addProperty("pid", pid)
            addProperty("uid", uid)
            addProperty("ptype", call.int("ptype", 1))
            addProperty("isvio", if (call.int("ptype", 1) == 2) 1 else 0)
            addProperty("content", content)
            addProperty("imgsrc", imgsrc)
            add("imgpack", imgpack)
            addProperty("viosrc", viosrc)
            size?.str("width")?.let { addProperty("width", it) }
            size?.str("height")?.let { addProperty("height", it) }
            addProperty("privacy", call.int("privacy", 0))
            addProperty("location", call.form("location").orEmpty())
            call.form("latitude")?.toDoubleOrNull()?.let { addProperty("latitude", it) }
            call.form("longitude")?.toDoubleOrNull()?.let { addProperty("longitude", it) }
            add("prds", linked(call.form("prds"), call.publish.products, "pid"))
            add("gbprds", linked(call.form("gbprds"), call.publish.groupBuys, "gpid"))
            addProperty("active_id", call.form("active_id")?.toLongOrNull() ?: 0L)
            addProperty("trip_plan_id", call.form("trip_plan_id")?.toLongOrNull() ?: 0L)
            addProperty("relation_type", call.form("relation_type").orEmpty())
            addProperty("ctime", System.currentTimeMillis() / 1000)
        }
        call.state.posts += post
        Regex("#([^#\\s]+)").findAll(content).map { it.groupValues[1] }.distinct().forEach { title ->
            val topic = call.publish.topics.firstOrNull { it.str("title") == title }
                ?: JsonObject().apply {
                    addProperty("tid", call.state.nextId())
                    addProperty("title", title)
                    addProperty("join", 0)
                }.also { call.publish.topics += it }
            topic.addProperty("join", (topic.int("join") ?: 0) + 1)
        }
        mapOf("pid" to pid)
    }

    get("api/v1/activity/posts") { call ->
        val uid = call.uidOrNull()
        val activeId = call.need("active_id").toLongOrNull() ?: throw ApiError(400, "活动不存在")
        call.state.posts.filter { it.long("active_id") == activeId && visible(it, uid) }
            .sortedByDescending { it.long("ctime") ?: 0L }
            .map { postView(call.state, it) }
    }

    get("api/v1/cms/topic/hot") { call ->
        call.publish.topics.sortedByDescending { it.int("join") ?: 0 }.take(call.int("size", 20))
    }

    get("api/v1/cms/topic/pager") { call ->
        val word = call.query("word").orEmpty().trim()
        call.publish.topics.filter { it.str("title").orEmpty().contains(word) }
            .sortedByDescending { it.int("join") ?: 0 }
            .page(call.int("idx", 1), call.int("size", 20))
    }

    post("api/v1/cms/draft/release") { call ->
        val uid = call.uid()
        val raw = call.form("content").orEmpty()
        val body = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
        val did = call.form("did")?.toLongOrNull()
        val existing = did?.let { id -> call.publish.drafts.firstOrNull { it.long("did") == id && it.long("uid") == uid } }
        val draft = JsonObject().apply {
            addProperty("did", existing?.long("did") ?: call.state.nextId())
            addProperty("uid", uid)
            addProperty("content", body?.str("content") ?: raw)
            addProperty("imgsrc", body?.str("imgsrc").orEmpty())
            addProperty("isvio", body?.int("isvio") ?: 0)
            addProperty("ptype", body?.int("ptype") ?: 1)
            body?.str("width")?.let { addProperty("width", it) }
            body?.str("height")?.let { addProperty("height", it) }
            addProperty("atime", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date()))
        }
        if (existing != null) call.publish.drafts.remove(existing)
        call.publish.drafts += draft
        mapOf("did" to draft.long("did"))
    }

    get("api/v1/cms/draft/pager") { call ->
        val uid = call.uid()
        call.publish.drafts.filter { it.long("uid") == uid }.reversed().page(call.int("idx", 1), call.int("size", 9))
    }

    post("api/v1/cms/draft/delete") { call ->
        val uid = call.uid()
        val did = call.need("did").toLongOrNull()
        val removed = call.publish.drafts.removeIf { it.long("did") == did && it.long("uid") == uid }
        if (!removed) throw ApiError(404, "草稿不存在")
        mapOf("result" to true)
    }

    get("api/v1/prd/info/search") { call ->
        val word = call.query("word").orEmpty().trim()
        call.publish.products.filter { it.str("pname").orEmpty().contains(word) }.page(call.int("idx", 1), call.int("size", 20))
    }

    get("api/v1/ai/groupbuy/public/home") { call ->
        val category = call.query("category").orEmpty()
        call.publish.groupBuys.filter { category.isBlank() || category == "全部" || it.str("category") == category }
            .page(call.int("page", 1), call.int("size", 20))
    }

    get("api/v1/acv2/active/list") { call ->
        call.publish.activities.page(call.int("idx", 1), call.int("size", 12)).map { activity ->
            activity.deepCopy().apply {
                val organizer = call.state.users[activity.long("uid")]
                addProperty("uname", organizer?.str("uname").orEmpty())
                addProperty("avatar", organizer?.str("avatar").orEmpty())
            }
        }
    }
}
