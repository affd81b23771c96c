// Stand-in for the app's backend: the one in-memory state that every route reads and changes, loaded from
// seed.json. Records keep the JSON names the app reads, so a route answers them as they are or copies of them.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLConnection
import java.security.SecureRandom

/** [fileUrl]: where uploaded files are served from (the CDN domain of the upload host). */
class BackendState(private val seed: JsonObject, val fileUrl: String, loadFile: (String) -> ByteArray) {
    class SmsCode(val code: String, val sentAt: Long, var used: Boolean = false)
    class AuthCode(val platform: String, val openid: String)
    class StoredFile(val bytes: ByteArray, val contentType: String)

    /** Accounts by uid, under UserInfo's JSON names; not sent to the app: "wx_openid", "invite_code". */
    val users = linkedMapOf<Long, JsonObject>()
    /** Session token -> uid. */
    val sessions = mutableMapOf<String, Long>()
    /** The last code sent to each phone number. */
    val smsCodes = mutableMapOf<String, SmsCode>()
    /** WeChat / Douyin authorisation codes issued by [BackendServer.issueAuthCode], not yet used. */
    val authCodes = mutableMapOf<String, AuthCode>()
    /** Posts under the Post JSON names (pid, uid, content, imgsrc, isvio, ctime ...). */
    val posts = mutableListOf<JsonObject>()
    /** (uid, pid) of each like of a post. */
    val postLikes = mutableSetOf<Pair<Long, Long>>()
    /** (follower uid, followed uid). */
    val follows = mutableSetOf<Pair<Long, Long>>()
    /** (uid, blocked uid): the first no longer chats with the second. */
    val blocks = mutableSetOf<Pair<Long, Long>>()
    /** Post ids ("123", "wrap_45") each user has seen. */
    val viewedPosts = mutableMapOf<Long, MutableSet<String>>()
    /** {inviter, invitee, atime} of each accepted invitation. */
    val invites = mutableListOf<JsonObject>()
    /** Push devices: the saveDevice fields plus the owner's uid. */
    val devices = mutableListOf<JsonObject>()
    /** uid -> {is_active, time} of the last app-state report. */
    val appStates = mutableMapOf<Long, JsonObject>()
    val heartbeats = mutableListOf<JsonObject>()
    val behaviorEvents = mutableListOf<JsonObject>()
    var launchScreenEnabled = 1
    /** Launch screens under AdminLaunchConfigRequest's JSON names plus "id". */
    val launchConfigs = mutableListOf<JsonObject>()
    /** project_code -> {base_enabled, rules: [SimplifiedModeRule]}. */
    val simplifiedModes = mutableMapOf<String, JsonObject>()
    /** App versions under AdminVersionUpdate's JSON names. */
    val appVersions = mutableListOf<JsonObject>()
    val uploadTokens = mutableSetOf<String>()
    /** Uploaded files by key. */
    val files = mutableMapOf<String, StoredFile>()
    /** The chat WebSockets open to this server, for pushing events to a user. */
    val sockets = ChatSockets(this)

    private val parts = mutableMapOf<String, Any>()
    private var lastId = 10_000L
    private val random = SecureRandom()

    init {
        seed.getAsJsonArray("users")?.forEach { users[it.asJsonObject["uid"].asLong] = it.asJsonObject }
        seed.getAsJsonArray("posts")?.forEach { posts += it.asJsonObject }
        seed.getAsJsonArray("post_likes")?.forEach { postLikes += it.asJsonArray[0].asLong to it.asJsonArray[1].asLong }
        seed.getAsJsonArray("follows")?.forEach { follows += it.asJsonArray[0].asLong to it.asJsonArray[1].asLong }
        seed["launch_screen_enabled"]?.let { launchScreenEnabled = it.asInt }
        seed.getAsJsonArray("launch_configs")?.forEach { launchConfigs += it.asJsonObject }
        seed.getAsJsonObject("simplified_modes")?.entrySet()?.forEach { (code, mode) -> simplifiedModes[code] = mode.asJsonObject }
        seed.getAsJsonArray("app_versions")?.forEach { appVersions += it.asJsonObject }
        seed.getAsJsonArray("files")?.forEach {
            files[it.asString] = StoredFile(loadFile(it.asString), contentTypeOf(it.asString))
        }
    }

    fun contentTypeOf(key: String): String = URLConnection.guessContentTypeFromName(key) ?: "application/octet-stream"

    /** A new id for any record; seeded ids stay below 10000. */
    fun nextId(): Long = ++lastId

    fun randomToken(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

    fun newSession(uid: Long): String = randomToken().also { sessions[it] = uid }

    /**
     * The state of an area that keeps its own tables: made once from the seed's section [key] (null if the
     * seed has none), e.g. `state.part("cart") { CartState(it) }`.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(key: String, create: (JsonElement?) -> T): T = parts.getOrPut(key) { create(seed[key]) } as T

    /** A user as UserInfo, with the counts computed from the state; another user's phone and balance are left out. */
    fun userInfo(uid: Long, self: Boolean): JsonObject {
        val info = users.getValue(uid).deepCopy()
        info.addProperty("isWxapp", info.has("wx_openid"))
        info.addProperty("isDouyin", info.has("douyin_openid"))
        info.remove("wx_openid")
        info.remove("invite_code")
        if (!self) {
            info.remove("mobile")
            info.remove("balance")
        }
        val own = posts.filter { it.long("uid") == uid }.mapNotNull { it.long("pid") }.toSet()
        info.addProperty("posts", own.size)
        info.addProperty("likes", postLikes.count { it.second in own })
        info.addProperty("fans", follows.count { it.second == uid })
        info.addProperty("follows", follows.count { it.first == uid })
        return info
    }
}

/** A record's field, or null when it is absent or JSON null. */
fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt

fun JsonObject.long(key: String): Long? = get(key)?.takeUnless { it.isJsonNull }?.asLong
