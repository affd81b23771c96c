// Stand-in for the app's backend: the car-wrap endpoints (WrapApiService): the vehicle models with their
// template masks, the community designs (list by model or parent model, upload, like, download count), their
// comments and replies, and the AI wrap generator with its history, free count and price in the user's coins
// ("balance"). The generator is a stand-in for an image model: it draws a picture whose colour comes from the prompt.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * The wrap area's tables, from the seed's "wrap" section: "models" under WrapModel's JSON names, "ai_free_count"
 * (free generations per user) and "ai_price" (coins per generation after those). Designs keep "model_id" beside
 * WrapDesign's stored names; comments keep WrapComment's.
 */
class WrapState(seed: JsonElement?) {
    private val section = seed?.asJsonObject ?: JsonObject()
    val models = section.getAsJsonArray("models")?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
    val aiFreeCount = section.get("ai_free_count")?.asInt ?: 0
    val aiPrice = section.get("ai_price")?.asInt ?: 2
    /** {id, uid, model_id, image_url, thumbnail_url, title, description, created_at}. */
    val designs = mutableListOf<JsonObject>()
    /** (uid, design id) of each like. */
    val likes = mutableSetOf<Pair<Long, Int>>()
    /** {uid (absent for a guest), design_id} of each download. */
    val downloads = mutableListOf<JsonObject>()
    val comments = mutableListOf<JsonObject>()
    /** {uid, image_url, prompt, model, cost, created_at} of each AI generation. */
    val aiHistory = mutableListOf<JsonObject>()
}

fun BackendState.wrap(): WrapState = part("wrap") { WrapState(it) }

fun Router.wrapRoutes() {
    get("api/v1/ai/wrap/models") { call -> call.state.wrap().models.filter { (it.int("status") ?: 1) == 1 } }

    // Newest first; model_id picks one model, parent_id every model under a top-level one.
    get("api/v1/ai/wrap/list") { call ->
        val wrap = call.state.wrap()
        val modelId = call.query("model_id")?.toIntOrNull()
        val parentId = call.query("parent_id")?.toIntOrNull()
        val found = wrap.designs.filter { d ->
            val model = wrap.models.firstOrNull { it.int("id") == d.int("model_id") }
            (modelId == null || d.int("model_id") == modelId) && (parentId == null || model?.int("parent_id") == parentId)
        }.sortedByDescending { it.int("id") }
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.query("size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val uid = call.uidOrNull()
        mapOf(
            "data" to found.drop((page - 1) * size).take(size).map { designJson(call.state, it, uid) },
            "total" to found.size,
            "hasMore" to (page * size < found.size),
        )
    }

    post("api/v1/ai/wrap/upload") { call ->
        val uid = call.uid()
        val modelId = call.need("model_id").toInt()
        val model = call.state.wrap().models.firstOrNull { it.int("id") == modelId } ?: throw ApiError(404, "车型不存在")
        if ((model.int("parent_id") ?: 0) == 0) throw ApiError(400, "请选择具体车型")
        val id = call.state.nextId().toInt()
        call.state.wrap().designs += JsonObject().apply {
            addProperty("id", id)
            addProperty("uid", uid)
            addProperty("model_id", modelId)
            addProperty("image_url", call.need("image_url"))
            addProperty("thumbnail_url", call.form("thumbnail_url"))
            addProperty("title", call.form("title"))
            addProperty("description", call.form("description"))
            addProperty("created_at", System.currentTimeMillis() / 1000)
        }
        mapOf("id" to id)
    }

    // Likes a design, or takes the like back.
    post("api/v1/ai/wrap/like") { call ->
        val uid = call.uid()
        val id = design(call).int("id")!!
        val likes = call.state.wrap().likes
        val liked = if (likes.remove(uid to id)) 0 else 1.also { likes += uid to id }
        mapOf("is_liked" to liked, "like_count" to likes.count { it.second == id })
    }

    post("api/v1/ai/wrap/download") { call ->
        val id = design(call).int("id")!!
        call.state.wrap().downloads += JsonObject().apply {
            call.uidOrNull()?.let { addProperty("uid", it) }
            addProperty("design_id", id)
        }
        JsonObject()
    }

    // Oldest first, comments and replies in one list.
    get("api/v1/ai/wrap/comment/list") { call ->
        val id = design(call).int("id")!!
        val all = call.state.wrap().comments.filter { it.int("design_id") == id }
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.query("size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        mapOf(
            "data" to all.drop((page - 1) * size).take(size).map { commentJson(call.state, it) },
            "total" to all.size,
            "hasMore" to (page * size < all.size),
        )
    }

    // A reply names its top-level comment as parent_id.
    post("api/v1/ai/wrap/comment/post") { call ->
        val uid = call.uid()
        val id = design(call).int("id")!!
        val content = call.need("content").trim()
        val parentId = call.form("parent_id")?.toIntOrNull()
        val comments = call.state.wrap().comments
        if (parentId != null && comments.none { it.int("id") == parentId && it.int("design_id") == id }) throw ApiError(404, "评论不存在")
        comments += JsonObject().apply {
            addProperty("id", call.state.nextId().toInt())
            addProperty("design_id", id)
            addProperty("uid", uid)
            addProperty("content", content)
            addProperty("parent_id", parentId)
            addProperty("created_at", System.currentTimeMillis() / 1000)
        }
        JsonObject()
    }

    // The user's free generations come first; after them each costs ai_price coins.
    post("api/v1/ai/wrap/generate") { call ->
        val uid = call.uid()
        val prompt = call.need("prompt").trim()
        val wrap = call.state.wrap()
        val user = call.state.users.getValue(uid)
        val free = remainingFree(wrap, uid)
        val cost = if (free > 0) 0 else wrap.aiPrice
        val balance = (user.int("balance") ?: 0) - cost
        if (balance < 0) throw ApiError(402, "特友币不足")
        user.addProperty("balance", balance)
        val key = "wrap-ai/${call.state.nextId()}.png"
        call.state.files[key] = BackendState.StoredFile(drawWrap(prompt), "image/png")
        val url = call.state.fileUrl + key
        wrap.aiHistory += JsonObject().apply {
            addProperty("uid", uid)
            addProperty("image_url", url)
            addProperty("prompt", prompt)
            addProperty("model", "stand-in")
            addProperty("cost", cost)
            addProperty("created_at", System.currentTimeMillis() / 1000)
        }
        mapOf(
            "image_url" to url, "remaining_free" to remainingFree(wrap, uid), "integral_balance" to balance,
            "cost" to cost, "price" to wrap.aiPrice, "model" to "stand-in",
        )
    }

    get("api/v1/ai/wrap/history") { call ->
        val uid = call.uid()
        val wrap = call.state.wrap()
        val size = (call.query("size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        mapOf(
            "items" to wrap.aiHistory.filter { it.long("uid") == uid }.reversed().take(size),
            "remaining_free" to remainingFree(wrap, uid),
            "integral_balance" to (call.state.users.getValue(uid).int("balance") ?: 0),
            "price" to wrap.aiPrice,
            "model" to "stand-in",
        )
    }
}

/** The designs as wrap cards of the home feed (Post's JSON names with item_type "wrap_design"). */
fun wrapFeedPosts(state: BackendState, viewer: Long?): List<JsonObject> = state.wrap().designs.map { d ->
    val json = designJson(state, d, viewer)
    JsonObject().apply {
        addProperty("pid", json.int("id"))
        addProperty("item_type", "wrap_design")
        addProperty("wrap_id", json.int("id"))
        addProperty("uid", json.long("uid"))
        addProperty("uname", json.str("uname"))
        addProperty("avatar", json.str("avatar") ?: "")
        addProperty("imgsrc", json.str("image_url"))
        for (key in listOf("model_name", "title", "image_url", "thumbnail_url", "download_count", "is_liked")) add(key, json.get(key))
        addProperty("likenum", json.int("like_count"))
        addProperty("ctime", json.long("created_at"))
    }
}

private fun design(call: Call): JsonObject {
    val id = call.need("design_id").toInt()
    return call.state.wrap().designs.firstOrNull { it.int("id") == id } ?: throw ApiError(404, "设计不存在")
}

private fun remainingFree(wrap: WrapState, uid: Long): Int =
    (wrap.aiFreeCount - wrap.aiHistory.count { it.long("uid") == uid && it.int("cost") == 0 }).coerceAtLeast(0)

private fun designJson(state: BackendState, d: JsonObject, viewer: Long?): JsonObject {
    val wrap = state.wrap()
    val id = d.int("id")
    val author = state.users[d.long("uid")]
    return d.deepCopy().apply {
        addProperty("model_name", wrap.models.firstOrNull { it.int("id") == d.int("model_id") }?.str("name") ?: "")
        addProperty("like_count", wrap.likes.count { it.second == id })
        addProperty("comment_count", wrap.comments.count { it.int("design_id") == id })
        addProperty("download_count", wrap.downloads.count { it.int("design_id") == id })
        addProperty("is_liked", if (viewer != null && (viewer to id) in wrap.likes) 1 else 0)
        addProperty("uname", author?.str("uname") ?: "")
        addProperty("avatar", author?.str("avatar"))
    }
}

private fun commentJson(state: BackendState, c: JsonObject): JsonObject {
    val author = state.users[c.long("uid")]
    return c.deepCopy().apply {
        addProperty("uname", author?.str("uname") ?: "")
        addProperty("avatar", author?.str("avatar"))
    }
}

/** A 256×256 PNG in a colour taken from the prompt. */
private fun drawWrap(prompt: String): ByteArray {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(prompt.hashCode() and 0xFFFFFF)
    g.fillRect(0, 0, 256, 256)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
