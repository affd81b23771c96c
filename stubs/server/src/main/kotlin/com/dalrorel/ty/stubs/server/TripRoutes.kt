// Stand-in for the app's backend: trip plans. Plans with their places, each save kept as a version that can be
// restored, public and recommended lists, copies of public plans, collaborators (edit requests handled by the
// owner, invite links), and trip imports: pasted text is split into places by day; a screenshot or a link to a
// web page cannot be read here, so those give no places. Activities published from a plan join the publishing
// area's activities; the map place search searches the place list that the AMap search stand-in ships
// (amap-places.json on the class path). The seed's "trip" section holds plans, members and edit requests.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.cos
import kotlin.math.sqrt

class TripState(seed: JsonElement?, private val state: BackendState) {
    /** Plans under TripPlanDetail's JSON names, their places (TripPlanPlaceItem's names) under "items". */
    val plans = linkedMapOf<Long, JsonObject>()
    /** {plan_id, uid, role, joined_at} of each collaborator besides the owner. */
    val members = mutableListOf<JsonObject>()
    /** {id, plan_id, editor_uid, summary, created_at, plan (the plan without items), items}. */
    val versions = mutableListOf<JsonObject>()
    /** {id, plan_id, owner_uid, requester_uid, status, created_at, updated_at, expires_at}. */
    val editRequests = mutableListOf<JsonObject>()
    /** {token, plan_id, inviter_uid, created_at, expires_at}. */
    val invites = mutableListOf<JsonObject>()
    /** {uid, kind (text, screenshot, link), source_url, raw_text or bytes, place_count} of each import. */
    val imports = mutableListOf<JsonObject>()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("plans")?.forEach { plans[it.asJsonObject.long("id")!!] = it.asJsonObject }
        section?.getAsJsonArray("members")?.forEach { members += it.asJsonObject }
        section?.getAsJsonArray("edit_requests")?.forEach { editRequests += it.asJsonObject }
        plans.values.forEach { addVersion(it, it.long("uid")!!, "初始版本") }
    }

    fun addVersion(plan: JsonObject, editor: Long, summary: String) {
        val snapshot = plan.deepCopy().apply { remove("items") }
        versions += JsonObject().apply {
            addProperty("id", state.nextId())
            addProperty("plan_id", plan.long("id"))
            addProperty("editor_uid", editor)
            addProperty("summary", summary)
            addProperty("created_at", now())
            add("plan", snapshot)
            add("items", plan.getAsJsonArray("items").deepCopy())
        }
    }

    fun role(planId: Long, uid: Long?): String? = when {
        uid == null -> null
        plans[planId]?.long("uid") == uid -> "owner"
        else -> members.firstOrNull { it.long("plan_id") == planId && it.long("uid") == uid }?.str("role")
    }

    fun memberCount(planId: Long) = 1 + members.count { it.long("plan_id") == planId }
}

private const val MAX_MEMBERS = 10
private const val INVITE_SECONDS = 7 * 24 * 3600L

private val Call.trip: TripState get() = state.part("trip") { TripState(it, state) }

private fun now() = System.currentTimeMillis() / 1000

private fun Call.int(name: String, default: Int): Int = (form(name) ?: query(name))?.toIntOrNull() ?: default

private fun Call.planOrThrow(id: Long?): JsonObject = trip.plans[id ?: -1] ?: throw ApiError(404, "行程不存在")

/** The plan of [id] for a member; others are refused. */
private fun Call.memberPlan(id: Long?): JsonObject {
    val plan = planOrThrow(id)
    trip.role(plan.long("id")!!, uid()) ?: throw ApiError(403, "无权访问该行程")
    return plan
}

/** The plan of [id] for its owner or an editor; others are refused. */
private fun Call.editablePlan(id: Long?): JsonObject {
    val plan = planOrThrow(id)
    if (trip.role(plan.long("id")!!, uid()) !in listOf("owner", "editor")) throw ApiError(403, "无权编辑该行程")
    return plan
}

private fun userCard(state: BackendState, uid: Long?): JsonObject = JsonObject().apply {
    val user = state.users[uid]
    addProperty("uid", uid ?: 0L)
    addProperty("uname", user?.str("uname").orEmpty())
    addProperty("avatar", user?.str("avatar").orEmpty())
    addProperty("tyid", user?.str("tyid").orEmpty())
    addProperty("intro", user?.str("intro").orEmpty())
}

private fun collaborator(state: BackendState, uid: Long, role: String, joinedAt: Long?) = userCard(state, uid).apply {
    addProperty("role", role)
    addProperty("joined_at", joinedAt ?: 0L)
}

private fun collaborators(call: Call, plan: JsonObject): JsonArray = JsonArray().apply {
    val planId = plan.long("id")
    add(collaborator(call.state, plan.long("uid")!!, "owner", plan.long("created_at")))
    call.trip.members.filter { it.long("plan_id") == planId }.forEach {
        add(collaborator(call.state, it.long("uid")!!, it.str("role") ?: "editor", it.long("joined_at")))
    }
}

/** A plan as TripPlanSummary reads it: without places, with its owner. */
private fun summary(call: Call, plan: JsonObject): JsonObject = plan.deepCopy().apply {
    remove("items")
    add("user", userCard(call.state, plan.long("uid")))
}

/** A plan as TripPlanDetail reads it: its places in day order, its owner and what [viewer] may do with it. */
private fun detail(call: Call, plan: JsonObject, viewer: Long?): JsonObject = summary(call, plan).apply {
    val planId = plan.long("id")!!
    val role = call.trip.role(planId, viewer)
    add("items", JsonArray().apply {
        plan.getAsJsonArray("items").map { it.asJsonObject }
            .sortedWith(compareBy({ it.int("day_no") ?: 1 }, { it.int("sort_order") ?: 0 }))
            .forEach { add(it) }
    })
    add("collaboration", JsonObject().apply {
        addProperty("is_owner", role == "owner")
        addProperty("can_edit", role == "owner" || role == "editor")
        addProperty("role", role.orEmpty())
        addProperty("max_members", MAX_MEMBERS)
        addProperty("active_member_count", call.trip.memberCount(planId))
        add("members_preview", collaborators(call, plan))
    })
}

private fun page(call: Call, plans: List<JsonObject>): JsonObject {
    val page = call.int("page", 1).coerceAtLeast(1)
    val size = call.int("size", 20).coerceIn(1, 100)
    val slice = plans.sortedByDescending { it.long("updated_at") ?: 0L }.drop((page - 1) * size).take(size)
    return JsonObject().apply {
        add("list", JsonArray().apply { slice.forEach { add(summary(call, it)) } })
        addProperty("total", plans.size)
        addProperty("page", page)
        addProperty("size", size)
        addProperty("has_more", page * size < plans.size)
    }
}

/** The card of a plan inside requests and invites (TripPlanInvitePlanCard). */
private fun planCard(call: Call, plan: JsonObject): JsonObject = JsonObject().apply {
    listOf("id", "uid", "title", "cover_image_url", "day_count", "night_count", "place_count").forEach { key -> plan[key]?.let { add(key, it) } }
    add("user", userCard(call.state, plan.long("uid")))
}

/** A plan's fields and places from the create/update form; places get new ids and their day as day_no. */
private fun applyForm(call: Call, plan: JsonObject) {
    val form = call.forms()
    listOf(
        "title", "source_url", "cover_image_url", "raw_text", "import_model", "import_model_version", "preferred_long_transport_mode",
        "preferred_short_transport_mode", "schedule_mode", "schedule_start_date", "schedule_end_date"
    ).forEach { key -> form[key]?.let { plan.addProperty(key, it) } }
    form["import_confidence"]?.toDoubleOrNull()?.let { plan.addProperty("import_confidence", it) }
    form["visibility"]?.toIntOrNull()?.let { plan.addProperty("visibility", it.coerceIn(0, 2)) }
    form["auto_map_start_point"]?.let { plan.addProperty("auto_map_start_point", it == "1") }
    form["day_notes_json"]?.let { raw -> runCatching { JsonParser.parseString(raw) }.getOrNull()?.takeIf { it.isJsonObject }?.let { plan.add("day_notes_json", it) } }
    val places = form["places_json"]?.let { raw -> runCatching { JsonParser.parseString(raw).asJsonArray }.getOrNull() ?: throw ApiError(400, "地点格式错误") }
    if (places != null) {
        plan.add("items", JsonArray().apply {
            places.forEachIndexed { index, element ->
                val place = element.asJsonObject.deepCopy()
                val day = (place.int("day") ?: 1).coerceAtLeast(1)
                place.remove("day")
                place.addProperty("id", call.state.nextId())
                place.addProperty("plan_id", plan.long("id"))
                place.addProperty("day_no", day)
                if (place.int("sort_order") == null) place.addProperty("sort_order", index)
                add(place)
            }
        })
    }
    val items = plan.getAsJsonArray("items") ?: JsonArray().also { plan.add("items", it) }
    val maxDay = items.maxOfOrNull { it.asJsonObject.int("day_no") ?: 1 } ?: 1
    val dayCount = maxOf(form["schedule_day_count"]?.toIntOrNull() ?: plan.int("schedule_day_count") ?: 1, maxDay, 1)
    plan.addProperty("schedule_day_count", dayCount)
    plan.addProperty("day_count", dayCount)
    plan.addProperty("night_count", dayCount - 1)
    plan.addProperty("place_count", items.size())
    plan.addProperty("updated_at", now())
}

/** A copy of [plan] for [uid]: a new id, new place ids, private. */
private fun copyPlan(call: Call, plan: JsonObject, uid: Long): JsonObject {
    val id = call.state.nextId()
    return plan.deepCopy().apply {
        addProperty("id", id)
        addProperty("uid", uid)
        addProperty("visibility", 0)
        addProperty("is_recommended", false)
        addProperty("created_at", now())
        addProperty("updated_at", now())
        getAsJsonArray("items").forEach {
            it.asJsonObject.addProperty("id", call.state.nextId())
            it.asJsonObject.addProperty("plan_id", id)
        }
    }
}

private fun requestView(call: Call, request: JsonObject): JsonObject = request.deepCopy().apply {
    val planId = request.long("plan_id")!!
    val count = call.trip.memberCount(planId)
    addProperty("member_count", count)
    addProperty("max_members", MAX_MEMBERS)
    addProperty("is_full", request.str("status") == "pending" && count >= MAX_MEMBERS)
    call.trip.plans[planId]?.let { add("plan", planCard(call, it)) }
    add("requester", userCard(call.state, request.long("requester_uid")))
}

private fun inviteView(call: Call, invite: JsonObject, viewer: Long?): JsonObject {
    val plan = call.planOrThrow(invite.long("plan_id"))
    val planId = plan.long("id")!!
    val count = call.trip.memberCount(planId)
    return JsonObject().apply {
        addProperty("token", invite.str("token"))
        addProperty("invite_url", "https://app.example/journey/collab/${invite.str("token")}")
        addProperty("expires_at", invite.long("expires_at"))
        addProperty("max_members", MAX_MEMBERS)
        addProperty("member_count", count)
        add("members_preview", collaborators(call, plan))
        add("plan", planCard(call, plan))
        addProperty(
            "status", when {
                call.trip.role(planId, viewer) != null -> "joined"
                (invite.long("expires_at") ?: 0L) < now() -> "expired"
                count >= MAX_MEMBERS -> "full"
                else -> "active"
            }
        )
    }
}

private fun addMember(call: Call, planId: Long, uid: Long) {
    if (call.trip.role(planId, uid) != null) return
    if (call.trip.memberCount(planId) >= MAX_MEMBERS) throw ApiError(409, "协作成员已满")
    call.trip.members += JsonObject().apply {
        addProperty("plan_id", planId)
        addProperty("uid", uid)
        addProperty("role", "editor")
        addProperty("joined_at", now())
    }
}

private val dayHeader = Regex("""^(?:Day\s*(\d+)|D(\d+)|第([一二三四五六七八九十\d]+)天)[:：\s]*""", RegexOption.IGNORE_CASE)
private val placeDelimiters = Regex("""[、，,；;|/\n]|->|→|—|-""")
private const val chineseDigits = "一二三四五六七八九十"
private val links = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)

/**
 * Splits an itinerary text into places: links are dropped first, "Day 2" / "第二天" lines start a day, the rest is split
 * at delimiters.
 */
private fun parseItinerary(raw: String): JsonArray {
    val places = JsonArray()
    var day = 1
    raw.replace("\r", "").lines().forEach { line ->
        var text = line.replace(links, " ").trim()
        dayHeader.find(text)?.let { match ->
            val number = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty()
            day = number.toIntOrNull() ?: (chineseDigits.indexOf(number.last()) + 1 + if (number.length > 1) 10 else 0).coerceAtLeast(1)
            text = text.substring(match.range.last + 1)
        }
        text.split(placeDelimiters).map { it.trim().trimStart { c -> c.isDigit() || c == '.' || c == '、' }.trim() }
            .filter { it.length in 2..20 && !it.contains("http") }
            .forEach { name ->
                places.add(JsonObject().apply {
                    addProperty("name", name)
                    addProperty("day", day)
                    addProperty("category", "景点")
                    addProperty("sort_order", places.size())
                })
            }
    }
    return places
}

/** The place list of the AMap search stand-in, or none when it is not on the class path. */
private val mapPlaces: List<JsonObject> by lazy {
    TripState::class.java.getResourceAsStream("/amap-places.json")?.use { stream ->
        JsonParser.parseString(stream.readBytes().toString(Charsets.UTF_8)).asJsonArray.map { it.asJsonObject }
    }.orEmpty()
}

/** Metres between two points (equirectangular, enough for ranking nearby places). */
private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
    val x = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2))
    val y = Math.toRadians(lat2 - lat1)
    return (sqrt(x * x + y * y) * 6_371_000).toInt()
}

fun Router.tripRoutes() {
    // The map place search: places whose name, address or type holds the keyword, in the city when one is given,
    // nearest first when a position is given; answered inside a second envelope as the AMap proxy does.
    post("pub/amapPoiSearchV2") { call ->
        val keyword = call.need("keyword").trim()
        val city = call.form("city").orEmpty().trim()
        val lat = call.form("latitude")?.toDoubleOrNull()
        val lng = call.form("longitude")?.toDoubleOrNull()
        val found = mapPlaces.filter { place ->
            listOf("name", "address", "type").any { place.str(it).orEmpty().contains(keyword) } &&
                (city.isEmpty() || listOf("province", "city", "district").any { place.str(it).orEmpty().contains(city.removeSuffix("市")) })
        }.map { place ->
            place.deepCopy().apply {
                val distance = if (lat != null && lng != null) distanceMeters(lat, lng, place.get("latitude").asDouble, place.get("longitude").asDouble) else 0
                addProperty("distance", distance)
            }
        }.sortedBy { it.int("distance") ?: 0 }
        val page = call.int("page", 1).coerceAtLeast(1)
        val size = call.int("size", 10).coerceIn(1, 50)
        mapOf("status" to 200, "message" to "ok", "data" to found.drop((page - 1) * size).take(size))
    }

    // An activity published from a trip plan joins the activities of the publishing area.
    post("api/v1/acv2/active/publish") { call ->
        val uid = call.uid()
        val title = call.need("title")
        val activity = JsonObject().apply {
            addProperty("aid", call.state.nextId())
            addProperty("uid", uid)
            addProperty("title", title)
            listOf("content", "imgsrc", "location", "location_name", "trip_plan_json").forEach { key -> addProperty(key, call.form(key).orEmpty()) }
            listOf("latitude", "longitude").forEach { key -> call.form(key)?.toDoubleOrNull()?.let { addProperty(key, it) } }
            addProperty("trip_plan_id", call.form("trip_plan_id")?.toLongOrNull() ?: 0L)
            listOf("imgpack", "detail_images", "specs", "detail_modules").forEach { key ->
                add(key, runCatching { JsonParser.parseString(call.form(key).orEmpty()) }.getOrNull()?.takeIf { it.isJsonArray } ?: JsonArray())
            }
            addProperty("atime", now())
        }
        call.state.part("publish") { PublishState(it) }.activities += activity
        mapOf("id" to activity.long("aid"))
    }

    get("api/v1/ai/trip/plans") { call ->
        val uid = call.uid()
        page(call, call.trip.plans.values.filter { call.trip.role(it.long("id")!!, uid) != null })
    }

    get("api/v1/ai/trip/plans/public-list") { call -> page(call, call.trip.plans.values.filter { it.int("visibility") == 1 }) }

    get("api/v1/ai/trip/plans/recommended") { call ->
        page(call, call.trip.plans.values.filter { it.int("visibility") == 1 && it.get("is_recommended")?.asBoolean == true })
    }

    get("api/v1/ai/trip/plans/detail") { call ->
        detail(call, call.memberPlan(call.need("id").toLongOrNull()), call.uid())
    }

    get("api/v1/ai/trip/plans/public-detail") { call ->
        val plan = call.planOrThrow(call.need("id").toLongOrNull())
        val viewer = call.uidOrNull()
        if (plan.int("visibility") != 1 && call.trip.role(plan.long("id")!!, viewer) == null) throw ApiError(403, "该行程未公开")
        detail(call, plan, viewer)
    }

    post("api/v1/ai/trip/plans/create") { call ->
        val uid = call.uid()
        val plan = JsonObject().apply {
            addProperty("id", call.state.nextId())
            addProperty("uid", uid)
            addProperty("visibility", 1)
            addProperty("is_recommended", false)
            addProperty("created_at", now())
            add("items", JsonArray())
        }
        applyForm(call, plan)
        call.trip.plans[plan.long("id")!!] = plan
        call.trip.addVersion(plan, uid, "创建行程")
        detail(call, plan, uid)
    }

    post("api/v1/ai/trip/plans/update") { call ->
        val plan = call.editablePlan(call.need("id").toLongOrNull())
        applyForm(call, plan)
        call.trip.addVersion(plan, call.uid(), "编辑行程")
        detail(call, plan, call.uid())
    }

    post("api/v1/ai/trip/plans/delete") { call ->
        val plan = call.planOrThrow(call.need("id").toLongOrNull())
        if (call.trip.role(plan.long("id")!!, call.uid()) != "owner") throw ApiError(403, "只有行程发布者可以删除")
        val planId = plan.long("id")!!
        call.trip.plans.remove(planId)
        call.trip.members.removeAll { it.long("plan_id") == planId }
        call.trip.invites.removeAll { it.long("plan_id") == planId }
        mapOf("success" to true)
    }

    post("api/v1/ai/trip/plans/copy-public") { call ->
        val uid = call.uid()
        val plan = call.planOrThrow(call.need("id").toLongOrNull())
        if (plan.int("visibility") != 1 && call.trip.role(plan.long("id")!!, uid) == null) throw ApiError(403, "该行程未公开")
        val copy = copyPlan(call, plan, uid)
        call.trip.plans[copy.long("id")!!] = copy
        call.trip.addVersion(copy, uid, "复制行程")
        detail(call, copy, uid)
    }

    get("api/v1/ai/trip/plans/versions") { call ->
        val plan = call.memberPlan(call.need("id").toLongOrNull())
        val planId = plan.long("id")
        mapOf("plan_id" to planId, "list" to call.trip.versions.filter { it.long("plan_id") == planId }.reversed().map { version ->
            JsonObject().apply {
                listOf("id", "plan_id", "editor_uid", "summary", "created_at").forEach { add(it, version[it]) }
                add("editor", userCard(call.state, version.long("editor_uid")))
            }
        })
    }

    get("api/v1/ai/trip/plans/version-detail") { call ->
        val version = call.trip.versions.firstOrNull { it.long("id") == call.need("version_id").toLongOrNull() } ?: throw ApiError(404, "版本不存在")
        call.memberPlan(version.long("plan_id"))
        version
    }

    post("api/v1/ai/trip/plans/version-restore") { call ->
        val version = call.trip.versions.firstOrNull { it.long("id") == call.need("version_id").toLongOrNull() } ?: throw ApiError(404, "版本不存在")
        val plan = call.editablePlan(version.long("plan_id"))
        val snapshot = version.getAsJsonObject("plan")
        snapshot.entrySet().filter { it.key !in listOf("id", "uid", "created_at") }.forEach { (key, value) -> plan.add(key, value.deepCopy()) }
        plan.add("items", JsonArray().apply {
            version.getAsJsonArray("items").forEach { add(it.asJsonObject.deepCopy().apply { addProperty("id", call.state.nextId()) }) }
        })
        plan.addProperty("updated_at", now())
        call.trip.addVersion(plan, call.uid(), "恢复历史版本")
        detail(call, plan, call.uid())
    }

    get("api/v1/ai/trip/plans/collab/members") { call ->
        val plan = call.memberPlan(call.need("id").toLongOrNull())
        mapOf("plan_id" to plan.long("id"), "owner_uid" to plan.long("uid"), "max_members" to MAX_MEMBERS, "list" to collaborators(call, plan))
    }

    post("api/v1/ai/trip/plans/collab/remove-member") { call ->
        val plan = call.planOrThrow(call.need("id").toLongOrNull())
        val planId = plan.long("id")!!
        if (call.trip.role(planId, call.uid()) != "owner") throw ApiError(403, "只有行程发布者可以移除成员")
        val member = call.need("member_uid").toLongOrNull()
        if (!call.trip.members.removeAll { it.long("plan_id") == planId && it.long("uid") == member }) throw ApiError(404, "成员不存在")
        mapOf("plan_id" to planId, "owner_uid" to plan.long("uid"), "max_members" to MAX_MEMBERS, "list" to collaborators(call, plan))
    }

    post("api/v1/ai/trip/plans/collab/invite/create") { call ->
        val plan = call.editablePlan(call.need("id").toLongOrNull())
        val invite = JsonObject().apply {
            addProperty("token", call.state.randomToken())
            addProperty("plan_id", plan.long("id"))
            addProperty("inviter_uid", call.uid())
            addProperty("created_at", now())
            addProperty("expires_at", now() + INVITE_SECONDS)
        }
        call.trip.invites += invite
        inviteView(call, invite, null)
    }

    get("api/v1/ai/trip/plans/collab/invite-detail") { call ->
        val invite = call.trip.invites.firstOrNull { it.str("token") == call.need("token") } ?: throw ApiError(404, "邀请不存在")
        inviteView(call, invite, call.uidOrNull())
    }

    post("api/v1/ai/trip/plans/collab/invite/accept") { call ->
        val uid = call.uid()
        val invite = call.trip.invites.firstOrNull { it.str("token") == call.need("token") } ?: throw ApiError(404, "邀请不存在")
        if ((invite.long("expires_at") ?: 0L) < now()) throw ApiError(410, "邀请已过期")
        val plan = call.planOrThrow(invite.long("plan_id"))
        addMember(call, plan.long("id")!!, uid)
        detail(call, plan, uid)
    }

    post("api/v1/ai/trip/plans/collab/edit-request") { call ->
        val uid = call.uid()
        val plan = call.planOrThrow(call.need("id").toLongOrNull())
        val planId = plan.long("id")!!
        val role = call.trip.role(planId, uid)
        val existing = call.trip.editRequests.lastOrNull { it.long("plan_id") == planId && it.long("requester_uid") == uid }
        when {
            role != null -> JsonObject().apply {
                addProperty("plan_id", planId)
                addProperty("status", if (role == "owner") "owner" else "joined")
            }
            existing != null && existing.str("status") == "pending" -> requestView(call, existing)
            call.trip.memberCount(planId) >= MAX_MEMBERS -> throw ApiError(409, "协作成员已满")
            else -> JsonObject().apply {
                addProperty("id", call.state.nextId())
                addProperty("plan_id", planId)
                addProperty("owner_uid", plan.long("uid"))
                addProperty("requester_uid", uid)
                addProperty("status", "pending")
                addProperty("created_at", now())
                addProperty("updated_at", now())
                addProperty("expires_at", now() + INVITE_SECONDS)
            }.also { call.trip.editRequests += it }.let { requestView(call, it) }
        }
    }

    get("api/v1/ai/trip/plans/collab/edit-request/status") { call ->
        val uid = call.uid()
        val planId = call.planOrThrow(call.need("plan_id").toLongOrNull()).long("id")!!
        val status = when (call.trip.role(planId, uid)) {
            "owner" -> "owner"
            null -> call.trip.editRequests.lastOrNull { it.long("plan_id") == planId && it.long("requester_uid") == uid }?.str("status") ?: "none"
            else -> "joined"
        }
        mapOf("status" to status)
    }

    get("api/v1/ai/trip/plans/collab/edit-requests") { call ->
        val uid = call.uid()
        val status = call.query("status") ?: "pending"
        val mine = call.trip.editRequests.filter { it.long("owner_uid") == uid && (status == "all" || it.str("status") == status) }
            .sortedByDescending { it.long("created_at") ?: 0L }
        val page = call.int("page", 1).coerceAtLeast(1)
        val size = call.int("size", 20).coerceIn(1, 100)
        mapOf(
            "list" to mine.drop((page - 1) * size).take(size).map { requestView(call, it) },
            "total" to mine.size, "page" to page, "size" to size, "has_more" to (page * size < mine.size)
        )
    }

    post("api/v1/ai/trip/plans/collab/edit-request/handle") { call ->
        val request = call.trip.editRequests.firstOrNull { it.long("id") == call.need("request_id").toLongOrNull() } ?: throw ApiError(404, "申请不存在")
        if (request.long("owner_uid") != call.uid()) throw ApiError(403, "只有行程发布者可以处理申请")
        if (request.str("status") != "pending") throw ApiError(409, "申请已处理")
        when (call.need("action")) {
            "accept" -> {
                addMember(call, request.long("plan_id")!!, request.long("requester_uid")!!)
                request.addProperty("status", "accepted")
            }
            "reject" -> request.addProperty("status", "rejected")
            else -> throw ApiError(400, "未知操作")
        }
        request.addProperty("updated_at", now())
        requestView(call, request)
    }

    post("api/v1/ai/trip/parse-import") { call ->
        val raw = call.form("raw_text").orEmpty()
        val places = parseItinerary(raw)
        call.trip.imports += JsonObject().apply {
            addProperty("uid", call.uidOrNull() ?: 0L)
            addProperty("kind", "text")
            addProperty("source_url", call.form("source_url").orEmpty())
            addProperty("raw_text", raw)
            addProperty("place_count", places.size())
        }
        JsonObject().apply {
            addProperty("title", call.form("title").orEmpty())
            addProperty("source_url", call.form("source_url").orEmpty())
            addProperty("raw_text", raw)
            addProperty("import_model", "stand-in-parser")
            addProperty("import_model_version", "1")
            addProperty("import_confidence", if (places.size() > 0) 0.6 else 0.0)
            addProperty("schedule_mode", "days")
            addProperty("schedule_day_count", places.maxOfOrNull { it.asJsonObject.int("day") ?: 1 } ?: 1)
            add("places", places)
        }
    }

    post("api/v1/ai/trip/parse-import-screenshot") { call ->
        val body = call.json().asJsonObject
        val bytes = body.str("image_base64").orEmpty().length * 3 / 4
        if (bytes == 0) throw ApiError(400, "缺少截图")
        call.trip.imports += JsonObject().apply {
            addProperty("uid", call.uidOrNull() ?: 0L)
            addProperty("kind", "screenshot")
            addProperty("bytes", bytes)
            addProperty("place_count", 0)
        }
        JsonObject().apply {
            addProperty("title", body.str("title").orEmpty().ifBlank { "截图行程" })
            addProperty("source_url", body.str("source_url").orEmpty())
            add("places", JsonArray())
        }
    }

    post("api/v1/ai/user/xhs-capture-test") { call ->
        val url = call.json().asJsonObject.str("source_url").orEmpty()
        call.trip.imports += JsonObject().apply {
            addProperty("uid", call.uidOrNull() ?: 0L)
            addProperty("kind", "link")
            addProperty("source_url", url)
            addProperty("place_count", 0)
        }
        mapOf("recognized" to false, "source_count" to 0, "sources" to JsonArray(), "all_images" to JsonArray(), "all_text" to "", "message" to "无法访问来源链接")
    }
}
