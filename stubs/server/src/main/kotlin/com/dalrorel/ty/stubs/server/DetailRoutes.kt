// Stand-in for the app's backend: the endpoints of a post's detail: the detail, likes, comments and
// replies, reports, edit info, edits and deletes, an author's download setting and the short share words of
// products and group buys. Comments live in the "detail" section's table; a post record keeps its "comments"
// count (comments and replies) in step, so every list that copies the record shows it.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The detail area's tables, from the seed's "detail" section: "comments" under Comment's JSON names plus "tid" (the
 * post); a reply also has "pcid", "tpcid" (its top-level comment), "tcid" (the comment or reply it answers) and
 * "pctype" (1: to a comment, 2: to a reply).
 */
class DetailState(seed: JsonElement?) {
    val comments = mutableListOf<JsonObject>()
    /** {uid, tuid, pid, ctype, content, cid, time} of each report. */
    val reports = mutableListOf<JsonObject>()
    /** Short share word -> (type, id) it stands for. */
    val shortWords = linkedMapOf<String, Pair<Int, Long>>()

    init {
        seed?.asJsonObject?.getAsJsonArray("comments")?.forEach { comments += it.asJsonObject }
    }
}

fun BackendState.detail(): DetailState = part("detail") { DetailState(it) }

fun Router.detailRoutes() {
    get("api/v1/cms/post/detail") { call ->
        val post = visiblePost(call, call.need("pid").toLong())
        mapOf("data" to detailPostJson(call.state, post, call.uidOrNull()))
    }

    // Likes a post, or takes the like back when the user already likes it.
    get("api/v1/cms/like/act") { call ->
        val uid = call.uid()
        val pid = visiblePost(call, call.need("tid").toLong()).long("pid")!!
        val like = uid to pid
        if (!call.state.postLikes.remove(like)) call.state.postLikes += like
        JsonObject()
    }

    // Top-level comments, newest first; each carries its reply count and its two oldest replies.
    get("api/v1/cms/comment/pager") { call ->
        val pid = visiblePost(call, call.need("tid").toLong()).long("pid")!!
        val comments = call.state.detail().comments
        val top = comments.filter { it.long("tid") == pid && (it.long("tpcid") ?: 0L) == 0L }.sortedByDescending { it.long("cid") }
        page(top, call.query("idx"), call.query("size")).map { comment ->
            val replies = repliesOf(comments, comment.long("cid")!!)
            commentJson(call.state, comment).apply {
                addProperty("reply", replies.size)
                add("replys", Router.gson.toJsonTree(replies.take(2).map { commentJson(call.state, it) }))
            }
        }
    }

    // The replies of a comment, oldest first, after reply "dcid" (0: from the first).
    get("api/v1/cms/comment/replys") { call ->
        val cid = call.need("cid").toLong()
        val after = call.query("dcid")?.toLongOrNull() ?: 0L
        val comments = call.state.detail().comments
        if (comments.none { it.long("cid") == cid }) throw ApiError(404, "评论不存在")
        page(repliesOf(comments, cid).filter { it.long("cid")!! > after }, call.query("idx"), call.query("size"))
            .map { commentJson(call.state, it) }
    }

    post("api/v1/cms/comment/save") { call ->
        val uid = call.uid()
        val post = visiblePost(call, call.need("tid").toLong())
        addComment(call, post, uid, JsonObject())
        JsonObject()
    }

    post("api/v1/cms/comment/reply") { call ->
        val uid = call.uid()
        val post = visiblePost(call, call.need("tid").toLong())
        val comments = call.state.detail().comments
        val threadId = call.need("tpcid").toLong()
        val thread = comments.firstOrNull { it.long("cid") == threadId && it.long("tid") == post.long("pid") && (it.long("tpcid") ?: 0L) == 0L }
            ?: throw ApiError(404, "评论不存在")
        val targetId = call.need("tcid").toLong()
        if (targetId != threadId && repliesOf(comments, threadId).none { it.long("cid") == targetId }) throw ApiError(404, "回复不存在")
        addComment(call, post, uid, JsonObject().apply {
            addProperty("pcid", thread.long("cid"))
            addProperty("tpcid", threadId)
            addProperty("tcid", targetId)
            addProperty("pctype", call.form("pctype")?.toIntOrNull() ?: 1)
        })
        JsonObject()
    }

    post("api/v1/cms/post/report") { call ->
        val uid = call.uid()
        val post = visiblePost(call, call.need("pid").toLong())
        val ctype = call.need("ctype").toInt()
        if (ctype !in 1..6) throw ApiError(400, "举报类型无效")
        call.state.detail().reports += JsonObject().apply {
            addProperty("uid", uid)
            addProperty("tuid", post.long("uid"))
            addProperty("pid", post.long("pid"))
            addProperty("ctype", ctype)
            addProperty("content", call.form("content") ?: "")
            call.form("cid")?.toLongOrNull()?.let { addProperty("cid", it) }
            addProperty("time", System.currentTimeMillis() / 1000)
        }
        JsonObject()
    }

    // PostEditInfoResponse of the user's own post.
    get("api/v1/cms/post/einfo") { call ->
        val post = ownPost(call, call.need("pid").toLong())
        JsonObject().apply {
            addProperty("pid", post.long("pid"))
            for (key in EDIT_FIELDS) {
                val value = post[key]?.takeUnless { it.isJsonNull }
                when {
                    value != null && key in LINK_FIELDS -> addProperty(key, value.toString())
                    value != null -> add(key, value)
                    key in NUMBER_FIELDS -> addProperty(key, 0)
                    key != "vioinfo" -> addProperty(key, if (key == "imgpack") "[]" else "")
                }
            }
        }
    }

    // Stores every edited field on the user's own post; a JSON text field (imgpack, vioinfo) is kept as JSON, the
    // linked products and group buys as the release stores them.
    post("api/v1/cms/post/edit") { call ->
        val post = ownPost(call, call.need("pid").toLong())
        for (key in EDIT_FIELDS) {
            val value = call.form(key) ?: continue
            when {
                key in listOf("imgpack", "vioinfo") && value.isNotBlank() -> post.add(key, JsonParser.parseString(value))
                key == "prds" -> post.add(key, linked(value, call.publish.products, "pid"))
                key == "gbprds" -> post.add(key, linked(value, call.publish.groupBuys, "gpid"))
                key in NUMBER_FIELDS -> post.addProperty(key, value.toBigDecimalOrNull() ?: 0)
                else -> post.addProperty(key, value)
            }
        }
        JsonObject()
    }

    // Deletes the user's own post with its likes and comments.
    get("api/v1/cms/post/del") { call ->
        val post = ownPost(call, call.need("pid").toLong())
        val pid = post.long("pid")!!
        call.state.posts.remove(post)
        call.state.postLikes.removeAll { it.second == pid }
        call.state.detail().comments.removeAll { it.long("tid") == pid }
        JsonObject()
    }

    // UserDownloadSettingResponse: whether the user lets others save their images (a user's "is_down", 1 unless set).
    get("api/v1/ai/user-setting/get-by-uid/{uid}") { call ->
        val uid = call.param("uid").toLong()
        val user = call.state.users[uid] ?: throw ApiError(404, "用户不存在")
        mapOf(
            "success" to true,
            "message" to "ok",
            "data" to mapOf("uid" to uid, "is_down" to (user.int("is_down") ?: 1), "is_watermark" to (user.int("is_watermark") ?: 1))
        )
    }

    // A short share word for a product or group buy; the same item keeps its word.
    get("api/v1/user/market/share") { call ->
        val type = call.need("type").toInt()
        val id = call.need("id").toLong()
        val words = call.state.detail().shortWords
        val word = words.entries.firstOrNull { it.value == type to id }?.key
            ?: "￥${call.state.randomToken().take(10)}￥".also { words[it] = type to id }
        mapOf("result" to word)
    }
}

/** The PostEditInfoResponse fields a post record holds and an edit may change. */
private val EDIT_FIELDS = listOf(
    "content", "tool", "privacy", "aite", "imgsrc", "imgpack", "viosrc", "vioinfo", "isvio", "music", "location",
    "latitude", "longitude", "prds", "gbprds", "active_id", "trip_plan_id", "relation_type", "xiaohongshu_user_id",
    "douyin_openid"
)

/** The linked lists a post stores as JSON and its edit info hands out as text. */
private val LINK_FIELDS = listOf("prds", "gbprds")

private val NUMBER_FIELDS = listOf("tool", "privacy", "isvio", "music", "latitude", "longitude", "active_id", "trip_plan_id")

/** A post the caller may see: another user's private post (2) is hidden, a friends-only one (1) needs mutual follows. */
private fun visiblePost(call: Call, pid: Long): JsonObject {
    val post = call.state.posts.firstOrNull { it.long("pid") == pid } ?: throw ApiError(404, "动态不存在或已删除")
    val viewer = call.uidOrNull()
    val author = post.long("uid")!!
    val visible = when (post.int("privacy") ?: 0) {
        2 -> viewer == author
        1 -> viewer == author || (viewer != null && (viewer to author) in call.state.follows && (author to viewer) in call.state.follows)
        else -> true
    }
    if (!visible) throw ApiError(404, "动态不存在或已删除")
    return post
}

private fun ownPost(call: Call, pid: Long): JsonObject {
    val uid = call.uid()
    val post = call.state.posts.firstOrNull { it.long("pid") == pid } ?: throw ApiError(404, "动态不存在或已删除")
    if (post.long("uid") != uid) throw ApiError(403, "只能操作自己的动态")
    return post
}

private fun detailPostJson(state: BackendState, post: JsonObject, viewer: Long?): JsonObject {
    val pid = post.long("pid")
    val author = state.users[post.long("uid")]
    return post.deepCopy().apply {
        addProperty("uname", author?.str("uname") ?: "")
        addProperty("avatar", author?.str("avatar") ?: "")
        author?.get("istla")?.let { add("istla", it) }
        author?.get("is_company")?.let { add("is_company", it) }
        if (!has("imgsrc")) addProperty("imgsrc", "")
        addProperty("likenum", state.postLikes.count { it.second == pid })
        addProperty("islike", if (viewer != null && (viewer to pid) in state.postLikes) 1 else 0)
        addProperty("comments", state.detail().comments.count { it.long("tid") == pid })
    }
}

private fun repliesOf(comments: List<JsonObject>, cid: Long): List<JsonObject> =
    comments.filter { it.long("tpcid") == cid }.sortedBy { it.long("cid") }

/** A comment or reply as the app reads it: the author's name and avatar added, "atime" as text. */
private fun commentJson(state: BackendState, comment: JsonObject): JsonObject {
    val author = state.users[comment.long("uid")]
    return comment.deepCopy().apply {
        addProperty("uname", author?.str("uname") ?: "")
        addProperty("avatar", author?.str("avatar") ?: "")
        addProperty("atime", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date((comment.long("atime") ?: 0L) * 1000)))
    }
}

/** Stores the request's content as a comment of [post] by [uid]; blank content is refused. */
private fun addComment(call: Call, post: JsonObject, uid: Long, fields: JsonObject) {
    val content = call.form("content")?.trim().orEmpty()
    if (content.isEmpty()) throw ApiError(400, "评论内容不能为空")
    val pid = post.long("pid")!!
    val comments = call.state.detail().comments
    comments += fields.apply {
        addProperty("cid", call.state.nextId())
        addProperty("tid", pid)
        addProperty("uid", uid)
        addProperty("content", content)
        addProperty("atime", System.currentTimeMillis() / 1000)
    }
    post.addProperty("comments", comments.count { it.long("tid") == pid })
}

private fun <T> page(items: List<T>, page: String?, size: String?): List<T> {
    val perPage = size?.toIntOrNull()?.takeIf { it > 0 } ?: 20
    val index = page?.toIntOrNull()?.takeIf { it > 0 } ?: 1
    return items.drop((index - 1) * perPage).take(perPage)
}
