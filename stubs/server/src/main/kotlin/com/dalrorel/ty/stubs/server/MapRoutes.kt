// Stand-in for the app's backend: the map and nearby area: location reports (kept where the messages
// area keeps where users were last seen), nearby users, posts and teams, the vehicle map's users in a box, the trip
// POI library in a box, and teams: a team is a group chat at a place that expires; it is created, joined, left
// and cancelled here, its chat is the messages area's group.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The map area's tables, from the seed's "map" section: "teams" (the team fields of the group of the same id:
 * uid, title, description, latitude, longitude, notify_radius, atime, mtime (expiry), status, is_pinned),
 * "trip_pois" (TripPOILibraryMapItem's names) and "vehicles" (uid -> {vehicle_id, model}).
 */
class MapState(seed: JsonElement?) {
    private val section = seed?.asJsonObject ?: JsonObject()
    val teams = section.getAsJsonArray("teams")?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
    val tripPois = section.getAsJsonArray("trip_pois")?.map { it.asJsonObject } ?: emptyList()
    val vehicles: JsonObject = section.getAsJsonObject("vehicles") ?: JsonObject()
    /** Users who report themselves invisible. */
    val invisible = mutableSetOf<Long>()
}

fun BackendState.map(): MapState = part("map") { MapState(it) }

fun Router.mapRoutes() {
    post("api/v1/ai/nearby/report-location") { call ->
        val uid = call.uid()
        val lat = call.need("latitude").toDouble()
        val lng = call.need("longitude").toDouble()
        call.messages().locations[uid] = lat to lng
        if (call.form("invisible") == "1") call.state.map().invisible += uid else call.state.map().invisible -= uid
        mapOf("success" to true, "message" to "ok")
    }

    // Users within "km" (10 by default) of the point, nearest first; sex 1/2 filters.
    get("api/v1/user/info/nearby") { call ->
        val sex = call.query("sex")?.toIntOrNull() ?: 0
        val users = call.located(call.point(), call.query("km")?.toDoubleOrNull() ?: 10.0)
            .filter { (uid, _) -> sex == 0 || call.state.users[uid]?.int("sex") == sex }
            .map { (uid, km) ->
                val user = call.state.users.getValue(uid)
                JsonObject().apply {
                    for (key in listOf("uid", "uname", "intro", "sex", "tyid", "age")) user[key]?.let { add(key, it) }
                    addProperty("avatar", user.str("avatar") ?: "")
                    addLocation(call, uid, km)
                }
            }
        mapOf("code" to 200, "data" to mapOf("users" to page(users, call)))
    }

    get("api/v1/ai/map/embedded-users") { call ->
        val users = call.located(call.point(), call.query("radius")?.toDoubleOrNull() ?: 5.0).map { (uid, km) ->
            val loc = call.messages().locations.getValue(uid)
            mapOf(
                "id" to uid, "uname" to call.state.users[uid]?.str("uname"), "avatar" to (call.state.users[uid]?.str("avatar") ?: ""),
                "latitude" to loc.first, "longitude" to loc.second, "distance" to km, "hasCar" to call.state.map().vehicles.has("$uid")
            )
        }
        mapOf("users" to users)
    }

    // The visible users inside the box centred on (latitude, longitude), at most "limit".
    get("api/v1/ai/map/vehicle-user-display") { call ->
        val (lat, lng) = call.point()
        val latSpan = call.need("latSpan").toDouble()
        val lonSpan = call.need("lonSpan").toDouble()
        val map = call.state.map()
        val users = call.messages().locations.filter { (uid, loc) ->
            uid in call.state.users && uid !in map.invisible &&
                loc.first in (lat - latSpan / 2)..(lat + latSpan / 2) && loc.second in (lng - lonSpan / 2)..(lng + lonSpan / 2)
        }.map { (uid, loc) ->
            val vehicle = map.vehicles.getAsJsonObject("$uid")
            mapOf(
                "uid" to uid, "uname" to call.state.users[uid]?.str("uname"), "avatar" to (call.state.users[uid]?.str("avatar") ?: ""),
                "latitude" to loc.first, "longitude" to loc.second, "vehicle_id" to vehicle?.long("vehicle_id"), "model" to vehicle?.str("model")
            )
        }
        mapOf("users" to users.take(call.query("limit")?.toIntOrNull() ?: 50))
    }

    get("api/v1/ai/trip/poi/map") { call ->
        val latRange = call.need("min_lat").toDouble()..call.need("max_lat").toDouble()
        val lonRange = call.need("min_lon").toDouble()..call.need("max_lon").toDouble()
        val category = call.query("category_key").orEmpty()
        val items = call.state.map().tripPois.filter {
            it["latitude"].asDouble in latRange && it["longitude"].asDouble in lonRange && (category.isEmpty() || it.str("category_key") == category)
        }
        mapOf("items" to items.take(call.query("limit")?.toIntOrNull() ?: 100))
    }

    get("api/v1/ai/nearby/geo-posts") { call -> call.uid(); nearbyPosts(call) }
    get("api/v1/ai/nearby/public/posts") { call -> nearbyPosts(call) }
    get("api/v1/ai/nearby/nearby-teams") { call -> call.uid(); page(nearbyTeams(call), call) }
    get("api/v1/ai/nearby/public/teams") { call -> page(nearbyTeams(call), call) }

    get("api/v1/ai/nearby/public/public-pinned-teams") { call ->
        call.state.map().teams.filter { call.isOpen(it) && it.int("is_pinned") == 1 }
            .take(call.query("size")?.toIntOrNull() ?: 5).map { call.teamJson(it, null) }
    }

    // A team needs a title; its group chat is made with the creator as owner.
    post("api/v1/ai/nearby/create-team") { call ->
        val uid = call.uid()
        val body = call.json().asJsonObject
        val title = body.str("title").orEmpty().trim()
        if (title.isEmpty()) throw ApiError(400, "请输入组队标题")
        val now = System.currentTimeMillis() / 1000
        val id = call.state.nextId()
        call.messages().groups += record(
            "id" to id, "title" to title, "description" to body.str("description"), "announcement" to null,
            "avatar" to (call.state.users[uid]?.str("avatar") ?: ""), "owner_id" to uid, "create_time" to timeText(now), "require_approval" to 0
        )
        call.messages().members += record("team_id" to id, "uid" to uid, "role" to 2, "join_time" to timeText(now))
        call.state.map().teams += record(
            "id" to id, "uid" to uid, "title" to title, "description" to body.str("description"),
            "latitude" to body["latitude"].asDouble, "longitude" to body["longitude"].asDouble,
            "notify_radius" to (body.int("notify_radius") ?: 10), "atime" to now,
            "mtime" to now + 3600L * (body.int("expires_in") ?: 24), "status" to "active"
        )
        mapOf("id" to id, "title" to title, "atime" to now)
    }

    // "accept" joins the team's group (or asks to, when the group wants approval); refusals come back in the data.
    post("api/v1/ai/nearby/respond-team") { call ->
        val uid = call.uid()
        val team = call.state.map().teams.firstOrNull { it.long("id") == call.need("team_id").toLong() && call.isOpen(it) }
            ?: return@post mapOf("success" to false, "message" to "组队不存在或已结束")
        val teamId = team.long("id")!!
        val m = call.messages()
        val group = m.group(teamId) ?: return@post mapOf("success" to false, "message" to "群聊已解散")
        when {
            call.form("action") != "accept" -> mapOf("success" to true, "message" to "已忽略")
            m.member(teamId, uid) != null -> mapOf("success" to true, "message" to "你已在组队中")
            group.int("require_approval") == 1 -> {
                m.joinRequests += record("id" to call.state.nextId(), "team_id" to teamId, "uid" to uid, "status" to 0, "atime" to System.currentTimeMillis() / 1000)
                mapOf("success" to false, "needs_approval" to true, "message" to "已提交申请，等待群主审核")
            }
            else -> {
                call.join(teamId, uid)
                mapOf("success" to true, "message" to "已加入组队")
            }
        }
    }

    get("api/v1/ai/nearby/my-teams") { call ->
        val uid = call.uid()
        call.state.map().teams.filter { it.long("uid") == uid && it.str("status") != "cancelled" }
            .sortedByDescending { it.long("atime") }.map { call.teamJson(it, uid) }
    }

    get("api/v1/ai/nearby/joined-teams") { call ->
        val uid = call.uid()
        call.state.map().teams.filter { it.long("uid") != uid && it.str("status") != "cancelled" && call.messages().member(it.long("id")!!, uid) != null }
            .map { team ->
                call.teamJson(team, uid).apply {
                    add("members", Router.gson.toJsonTree(call.messages().membersOf(team.long("id")!!).map { member ->
                        val mid = member.long("uid")!!
                        mapOf("uid" to mid, "uname" to (call.state.users[mid]?.str("uname") ?: ""), "avatar" to (call.state.users[mid]?.str("avatar") ?: ""))
                    }))
                }
            }
    }

    // Only the creator cancels; the team leaves every list, its group chat stays.
    post("api/v1/ai/nearby/cancel-team") { call ->
        val uid = call.uid()
        val team = call.state.map().teams.firstOrNull { it.long("id") == call.need("team_id").toLong() }
            ?: return@post mapOf("success" to false, "message" to "组队不存在")
        if (team.long("uid") != uid) return@post mapOf("success" to false, "message" to "只有发起人可以取消组队")
        team.addProperty("status", "cancelled")
        mapOf("success" to true, "message" to "已取消组队")
    }

    post("api/v1/ai/nearby/leave-team") { call ->
        val uid = call.uid()
        val teamId = call.need("team_id").toLong()
        val team = call.state.map().teams.firstOrNull { it.long("id") == teamId }
        if (team == null || call.messages().member(teamId, uid) == null) return@post mapOf("success" to false, "message" to "你不在该组队中")
        if (team.long("uid") == uid) return@post mapOf("success" to false, "message" to "发起人请取消组队")
        call.leave(teamId, uid, 0)
        mapOf("success" to true, "message" to "已退出组队")
    }
}

private fun timeText(seconds: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(seconds * 1000))

private fun Call.point(): Pair<Double, Double> = need("latitude").toDouble() to need("longitude").toDouble()

/** The other visible users with a known place within [radiusKm] of [point], nearest first, with their distance. */
private fun Call.located(point: Pair<Double, Double>, radiusKm: Double): List<Pair<Long, Double>> {
    val viewer = uidOrNull()
    return messages().locations.filter { (uid, _) -> uid != viewer && uid in state.users && uid !in state.map().invisible }
        .map { (uid, loc) -> uid to kilometres(point.first, point.second, loc.first, loc.second) }
        .filter { it.second <= radiusKm }.sortedBy { it.second }
}

private fun JsonObject.addLocation(call: Call, uid: Long, km: Double) {
    val loc = call.messages().locations.getValue(uid)
    addProperty("latitude", loc.first)
    addProperty("longitude", loc.second)
    addProperty("distance", km)
    call.state.map().vehicles.getAsJsonObject("$uid")?.str("model")?.let { addProperty("model", it) }
}

private fun <T> page(items: List<T>, call: Call): List<T> {
    val size = (call.query("size") ?: call.query("pageSize"))?.toIntOrNull()?.takeIf { it > 0 } ?: 20
    val p = call.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    return items.drop((p - 1) * size).take(size)
}

/** Posts with a place within "radius" km, newest first; another user's restricted posts are left out. */
private fun nearbyPosts(call: Call): Map<String, Any> {
    val (lat, lng) = call.point()
    val radius = call.query("radius")?.toDoubleOrNull() ?: 10.0
    val viewer = call.uidOrNull()
    val posts = call.state.posts.filter {
        ((it.int("privacy") ?: 0) == 0 || it.long("uid") == viewer) && it.str("latitude") != null && it.str("longitude") != null &&
            kilometres(lat, lng, it.str("latitude")!!.toDouble(), it.str("longitude")!!.toDouble()) <= radius
    }.sortedByDescending { it.long("ctime") ?: 0 }
    return mapOf("posts" to page(posts, call).map { postJson(call.state, it, viewer) })
}

/** Open teams within "radius" km, nearest first. */
private fun nearbyTeams(call: Call): List<JsonObject> {
    val (lat, lng) = call.point()
    val radius = call.query("radius")?.toDoubleOrNull() ?: 10.0
    val viewer = call.uidOrNull()
    return call.state.map().teams.filter { call.isOpen(it) }
        .map { it to kilometres(lat, lng, it["latitude"].asDouble, it["longitude"].asDouble) }
        .filter { it.second <= radius }.sortedBy { it.second }
        .map { (team, km) -> call.teamJson(team, viewer).apply { addProperty("distance", km) } }
}

/** Active, not yet expired, and its group still there. */
private fun Call.isOpen(team: JsonObject): Boolean =
    team.str("status") == "active" && (team.long("mtime") ?: 0) > System.currentTimeMillis() / 1000 && messages().group(team.long("id")!!) != null

/** A team under NearbyTeam's / MyTeam's names: the creator, the member count and avatars, the viewer's answer. */
private fun Call.teamJson(team: JsonObject, viewer: Long?): JsonObject {
    val teamId = team.long("id")!!
    val owner = team.long("uid")!!
    val members = messages().membersOf(teamId)
    return team.copyWith(
        "uname" to (state.users[owner]?.str("uname") ?: ""), "avatar" to (state.users[owner]?.str("avatar") ?: ""),
        "distance" to 0.0, "member_count" to members.size,
        "members" to Router.gson.toJsonTree(members.map { state.users[it.long("uid")]?.str("avatar") ?: "" }),
        "user_response" to if (viewer != null && members.any { it.long("uid") == viewer }) "accept" else null
    )
}
