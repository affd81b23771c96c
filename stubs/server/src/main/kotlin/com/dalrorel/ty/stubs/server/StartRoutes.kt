// Stand-in for the app's backend: the endpoints of the app's start: launch screen, simplified mode and
// update check; SMS login, WeChat / Douyin login and binding, the user's info, invitations; push devices, app state,
// heartbeat, behaviour tracking and viewed posts; the AI avatars of the profile setup after login (name and avatar
// are saved through ProfileRoutes' mine/update). AI image generation can't be had here: generate-avatar draws plain
// squares in colours taken from the prompt.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

private const val SMS_INTERVAL_MS = 60_000L
private const val SMS_VALID_MS = 5 * 60_000L

fun Router.startRoutes() {
    get("api/v1/ai/system/launch-screen-enabled") { call -> mapOf("enabled" to call.state.launchScreenEnabled) }

    // Strategy "priority": the enabled launch screen within its time window with the highest priority.
    get("api/v1/ai/system/launch-active") { call ->
        val now = System.currentTimeMillis() / 1000
        call.state.launchConfigs.filter {
            it.int("enabled") == 1 && (it.long("start_time") ?: 0) <= now && (it.long("end_time") ?: 0).let { end -> end == 0L || end >= now }
        }.maxWithOrNull(compareBy({ it.int("priority") ?: 0 }, { it.long("id") })) ?: JsonNull.INSTANCE
    }

    // A rule for the platform ("all" or the same) and the exact app version decides; else the project's base switch.
    get("api/v1/ai/system/simplified-mode-enabled") { call ->
        val project = call.need("project_code")
        val mode = call.state.simplifiedModes[project]
        val rule = mode?.getAsJsonArray("rules")?.map { it.asJsonObject }?.firstOrNull {
            (it.str("platform") ?: "all") in listOf("all", call.query("platform")) && it.str("version") == call.query("app_version")
        }
        mapOf("enabled" to (rule?.int("enabled") ?: mode?.int("base_enabled") ?: 0), "project_code" to project)
    }

    post("api/v1/ai/user-public/checkAppUpdate") { call ->
        val current = call.need("current_version_code").toInt()
        val platform = call.need("platform")
        val uid = call.uidOrNull()
        val latest = call.state.appVersions.filter {
            it.int("is_enabled") != 0 && (it.str("platform") ?: "all") in listOf("all", platform) &&
                (it.int("version_code") ?: 0) > current && rolloutReaches(it, uid)
        }.maxByOrNull { it.int("version_code") ?: 0 }
        if (latest == null) mapOf("success" to true, "has_update" to false, "message" to "已是最新版本")
        else mapOf("success" to true, "has_update" to true, "message" to latest.str("title"), "update_info" to updateInfo(latest, current))
    }

    post("api/v1/user/login/smscode") { call ->
        val mobile = mobileOf(call)
        val now = System.currentTimeMillis()
        val last = call.state.smsCodes[mobile]
        if (last != null && now - last.sentAt < SMS_INTERVAL_MS) throw ApiError(429, "发送过于频繁，请稍后再试")
        // The code is only stored with its send time and is never sent to the phone by SMS, unlike
        // a real SMS login service.
        call.state.smsCodes[mobile] = BackendState.SmsCode(call.state.randomDigits(6), now)
        JsonObject()
    }

    // login and loginWithBinding: the reply carries LoginResponse's fields and ThirdPartyLoginResponse's.
    post("api/v1/user/login/mobile") { call ->
        val state = call.state
        val mobile = mobileOf(call)
        val wechat = call.form("wx_login_code")?.takeIf { it.isNotBlank() }?.let { authCode(state, it, "wechat") }
        val douyin = call.form("douyin_login_code")?.takeIf { it.isNotBlank() }?.let { authCode(state, it, "douyin") }
        val code = call.form("smscode")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "请输入验证码")
        val sent = state.smsCodes[mobile]?.takeIf { !it.used && it.code == code } ?: throw ApiError(400, "验证码错误")
        if (System.currentTimeMillis() - sent.sentAt > SMS_VALID_MS) throw ApiError(400, "验证码已过期，请重新获取")
        sent.used = true
        val existing = state.users.values.firstOrNull { it.str("mobile") == mobile }
        val user = existing ?: newUser(state, mobile)
        for ((key, auth) in listOf("wx_openid" to wechat, "douyin_openid" to douyin)) {
            if (auth == null) continue
            user.addProperty(key, auth.openid)
            state.authCodes.values.remove(auth)
        }
        loginReply(state, user, registered = existing == null)
    }

    post("api/v1/user/login/byWxApp") { call -> thirdPartyLogin(call, "wechat", "wx_openid", "wx_login_code") }

    post("api/v1/user/login/byDouyin") { call -> thirdPartyLogin(call, "douyin", "douyin_openid", "douyin_login_code") }

    get("api/v1/user/mine/info") { call -> call.state.userInfo(call.uid(), self = true) }

    // Four avatars for the description in "uname", stored as files of the signed-in user.
    post("api/v1/ai/user/generate-avatar") { call ->
        val uid = call.uid()
        val prompt = call.need("uname")
        (0 until 4).map { i ->
            val key = "avatar/$uid/${call.state.randomToken()}.png"
            call.state.files[key] = BackendState.StoredFile(squarePng((prompt + i).hashCode()), "image/png")
            call.state.fileUrl + key
        }
    }

    get("api/v1/user/info/index") { call ->
        val uid = call.need("uid").toLong()
        if (uid !in call.state.users) throw ApiError(404, "用户不存在")
        call.uidOrNull()?.takeIf { it != uid }?.let { recordVisit(call.state, it, uid) }
        call.state.userInfo(uid, self = uid == call.uidOrNull())
            .apply { addProperty("isblock", if (call.uidOrNull()?.let { (it to uid) in call.state.blocks } == true) 1 else 0) }
    }

    // The signed-in user accepts the invitation of the user whose invite code this is.
    get("api/v1/user/invite/act") { call ->
        val uid = call.uid()
        val code = call.need("code")
        val inviter = call.state.users.values.firstOrNull { it.str("invite_code").equals(code, ignoreCase = true) }?.long("uid")
        when {
            inviter == null -> mapOf("result" to false, "message" to "邀请码无效")
            inviter == uid -> mapOf("result" to false, "message" to "不能邀请自己")
            call.state.invites.any { it.long("invitee") == uid } -> mapOf("result" to false, "message" to "已接受过邀请")
            else -> {
                call.state.invites += JsonObject().apply {
                    addProperty("inviter", inviter)
                    addProperty("invitee", uid)
                    addProperty("atime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                }
                mapOf("result" to true, "message" to "邀请成功")
            }
        }
    }

    post("api/v1/user/mine/saveDevice") { call ->
        val uid = call.uid()
        val cid = call.need("cid")
        call.state.devices.removeAll { it.long("uid") == uid && it.str("cid") == cid }
        call.state.devices += JsonObject().apply {
            call.forms().forEach { (key, value) -> addProperty(key, value) }
            addProperty("uid", uid)
        }
        mapOf("result" to true)
    }

    post("api/v1/user/mine/removeDevice") { call ->
        val uid = call.uid()
        val cid = call.need("cid")
        mapOf("result" to call.state.devices.removeAll { it.long("uid") == uid && it.str("cid") == cid })
    }

    post("api/v1/ai/messages/report-app-state") { call ->
        val uid = call.uid()
        call.state.appStates[uid] = JsonObject().apply {
            addProperty("is_active", call.need("is_active").toInt())
            addProperty("time", System.currentTimeMillis() / 1000)
        }
        mapOf("success" to true)
    }

    post("api/v1/ai/user-public/heartbeat") { call ->
        call.state.heartbeats += JsonObject().apply {
            call.forms().forEach { (key, value) -> addProperty(key, value) }
            remove("uid")
            call.uidOrNull()?.let { addProperty("uid", it) }
            addProperty("time", System.currentTimeMillis() / 1000)
        }
        JsonObject()
    }

    post("api/v1/behavior/track") { call ->
        call.need("event_type")
        val event = JsonObject()
        call.forms().forEach { (key, value) ->
            event.add(key, if (value.startsWith("{") || value.startsWith("[")) JsonParser.parseString(value) else JsonPrimitive(value))
        }
        val id = storeEvent(call.state, call.uidOrNull(), event)
        mapOf("event_id" to id, "timestamp" to System.currentTimeMillis() / 1000)
    }

    // "events" is the JSON text {"events": [event, ...]}.
    post("api/v1/behavior/track/batch") { call ->
        val events = JsonParser.parseString(call.need("events")).asJsonObject.getAsJsonArray("events") ?: JsonArray()
        val stored = events.map { it.asJsonObject }.filter { it.str("event_type") != null }
        stored.forEach { storeEvent(call.state, call.uidOrNull(), it) }
        mapOf("success_count" to stored.size, "timestamp" to System.currentTimeMillis() / 1000)
    }

    post("api/v1/cms/posts/mark-viewed") { call ->
        val uid = call.uid()
        val ids = call.json().asJsonObject.getAsJsonArray("post_ids") ?: throw ApiError(400, "缺少参数: post_ids")
        val seen = call.state.viewedPosts.getOrPut(uid) { mutableSetOf() }
        mapOf("marked" to ids.count { seen.add(it.asString) })
    }
}

/** A 64x64 PNG of one colour (RGB, no filter). */
private fun squarePng(rgb: Int): ByteArray {
    val row = ByteArray(1 + 64 * 3).also { for (x in 0 until 64) for (c in 0..2) it[1 + x * 3 + c] = (rgb shr (16 - 8 * c)).toByte() }
    val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(64) { z.write(row) } } }.toByteArray()
    val bytes = ByteArrayOutputStream()
    val png = DataOutputStream(bytes)
    fun chunk(type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        png.writeInt(data.size); png.write(type.toByteArray()); png.write(data); png.writeInt(crc.value.toInt())
    }
    png.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(byteArrayOf(8, 2, 0, 0, 0)).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return bytes.toByteArray()
}

/** The phone number of a login request; a mainland number (area code 86) has 11 digits starting with 1. */
private fun mobileOf(call: Call): String {
    val mobile = call.need("mobile")
    if ((call.form("acode") ?: "86") == "86" && !Regex("1\\d{10}").matches(mobile)) throw ApiError(400, "手机号格式不正确")
    return mobile
}

/**
 * The code is only looked up among codes already held in the state for that platform; real WeChat
 * and Douyin logins exchange the code with the platform's server for the openid.
 */
private fun authCode(state: BackendState, code: String, platform: String): BackendState.AuthCode =
    state.authCodes[code]?.takeIf { it.platform == platform } ?: throw ApiError(400, "授权码无效或已过期，请重新授权")

/** Exchanges an issued code: a bound account signs in; an unbound one is asked to bind a phone with that code. */
private fun thirdPartyLogin(call: Call, platform: String, openidKey: String, codeKey: String): Any {
    val code = call.need("code")
    val auth = authCode(call.state, code, platform)
    val user = call.state.users.values.firstOrNull { it.str(openidKey) == auth.openid }
        ?: return mapOf("needBind" to 1, codeKey to code)
    call.state.authCodes.remove(code)
    return loginReply(call.state, user, registered = false)
}

private fun newUser(state: BackendState, mobile: String): JsonObject {
    val uid = state.nextId()
    var inviteCode: String
    do {
        inviteCode = String(CharArray(5) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() })
    } while (state.users.values.any { it.str("invite_code") == inviteCode })
    return JsonObject().apply {
        addProperty("uid", uid)
        addProperty("uname", "用户${mobile.takeLast(4)}")
        addProperty("mobile", mobile)
        addProperty("tyid", uid.toString())
        addProperty("sex", 0)
        addProperty("balance", 0)
        addProperty("isAdmin", 0)
        addProperty("invite_code", inviteCode)
        state.users[uid] = this
    }
}

/** A new session for [user]: ThirdPartyUserInfo with the token, also flat for LoginResponse, and needBind 0. */
private fun loginReply(state: BackendState, user: JsonObject, registered: Boolean): JsonObject {
    val info = JsonObject()
    for (key in listOf("uid", "uname", "rname", "tyid", "istla", "is_company", "mobile", "avatar", "sex", "intro")) {
        user[key]?.let { info.add(key, it) }
    }
    info.addProperty("register", if (registered) 1 else 0)
    info.addProperty("token", state.newSession(user.long("uid")!!))
    return info.deepCopy().apply {
        addProperty("needBind", 0)
        add("userInfo", info)
    }
}

/** Full rollout, a listed gray uid, or a uid inside the rollout percentage. */
private fun rolloutReaches(version: JsonObject, uid: Long?): Boolean {
    val percent = version.int("rollout_percent") ?: 100
    val grayUids = version.str("gray_uids")?.split(',')?.map { it.trim() } ?: emptyList()
    return percent >= 100 || (uid != null && (uid.toString() in grayUids || uid % 100 < percent))
}

/** AppUpdateInfo of a version: a patch when it applies to [current], the full APK, and the mode that follows. */
private fun updateInfo(v: JsonObject, current: Int): JsonObject {
    val code = v.int("version_code") ?: 0
    fun artifact(prefix: String, base: Int) = v.str("${prefix}_url")?.let { url ->
        JsonObject().apply {
            addProperty("url", url)
            addProperty("sha256", v.str("${prefix}_sha256") ?: "")
            addProperty("size", v.long("${prefix}_size") ?: 0)
            addProperty("base_version_code", base)
            addProperty("target_version_code", code)
            v.str("android_patch_type")?.takeIf { prefix == "android_patch" }?.let { addProperty("patch_type", it) }
        }
    }
    val patch = artifact("android_patch", current).takeIf { v.int("android_patch_base_code") == current }
    val apk = artifact("android_apk", 0)
    return JsonObject().apply {
        for (key in listOf("id", "version", "version_code", "title", "app_store_url", "is_force", "platform", "android_silent", "rollout_percent", "package_name")) {
            v[key]?.takeUnless { it.isJsonNull }?.let { add(key, it) }
        }
        add("update_items", v["update_items"] ?: JsonArray())
        addProperty("update_mode", if (patch == null) "full" else if (apk == null) "patch" else "patch_then_full")
        patch?.let { add("patch", it) }
        apk?.let { add("apk", it) }
        if (patch != null) apk?.let { add("fallback_apk", it) }
    }
}

private fun storeEvent(state: BackendState, uid: Long?, event: JsonObject): Long {
    val id = state.nextId()
    state.behaviorEvents += event.deepCopy().apply {
        addProperty("id", id)
        remove("uid")
        uid?.let { addProperty("uid", it) }
    }
    return id
}
