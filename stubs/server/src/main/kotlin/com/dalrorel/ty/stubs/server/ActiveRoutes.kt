// Stand-in for the app's backend: activities. The activities themselves are the publishing area's
// (PublishState.activities, seeded in its section); this area stores the joins (orders) and their use codes.
// Joining checks the spec and the participant limits; a free join is joined at once, a paid one stays unpaid: as
// a billing stand-in nothing here pays an order, only a test's own call of markActiveJoinPaid does.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Serves activity detail, joining, a user's join list, activity deletion and the use codes of paid
 * joins as JSON. The data lives in two shared lists: the joins and use codes in the ActiveState
 * reached through state.part("active"), and the activity records of the publishing area. Every
 * handler reads and writes these lists in place, so a join added by the join route shows at once
 * in the detail, list and code routes. The code routes run in order: a join must be paid (paystat
 * 1) before generate, and generate must run before status or verify can find a code.
 */
class ActiveState(@Suppress("UNUSED_PARAMETER") seed: JsonElement?) {
    /** MyActiveJoinListItem's JSON names (jid, aid, uid, qty, asid, sname, sprice, payamt, joinstat, paystat, atime). */
    val joins = mutableListOf<JsonObject>()
    /** ActiveJoinUseCodeInfo's JSON names (code, status, expire_time, use_time, verify_uid) plus the jid. */
    val useCodes = mutableListOf<JsonObject>()
}

/**
 * Both getters go through state.part by name, and the activities getter returns the list inside
 * the publishing area's PublishState itself, not a copy.
 */
private val Call.active: ActiveState get() = state.part("active") { ActiveState(it) }
private val Call.activities: MutableList<JsonObject> get() = state.part("publish") { PublishState(it) }.activities

/**
 * Whole seconds since the epoch, the unit of atime, expire_time and use_time.
 */
private fun nowSeconds() = System.currentTimeMillis() / 1000

/**
 * Returns the first activity whose aid equals the parsed id, else 404. An id that fails to parse
 * arrives as null.
 */
private fun Call.activity(aid: Long?): JsonObject =
    activities.firstOrNull { it.long("aid") == aid } ?: throw ApiError(404, "活动不存在")

/**
 * Matches jid and owner together, so another user's jid gets the same 404 as a missing one.
 */
private fun Call.myJoin(jid: Long?, uid: Long): JsonObject =
    active.joins.firstOrNull { it.long("jid") == jid && it.long("uid") == uid } ?: throw ApiError(404, "报名记录不存在")

/** Quantity joined (paid or free) of an activity, or of one of its specs. */
private fun ActiveState.joinedQty(aid: Long, asid: Long? = null): Int =
    joins.filter { it.long("aid") == aid && it.int("paystat") == 1 && (asid == null || it.long("asid") == asid) }.sumOf { it.int("qty") ?: 0 }

/**
 * An activity without a "specs" array yields an empty list, which the join route treats as an
 * activity without specs.
 */
private fun JsonObject.specs(): List<JsonObject> = getAsJsonArray("specs")?.map { it.asJsonObject }.orEmpty()

/**
 * The text follows paystat alone, so it has to be refreshed after paystat changes.
 */
private fun joinStatText(join: JsonObject) = if (join.int("paystat") == 1) "已报名" else "待支付"

/** Marks an order paid, as the payment provider's callback would; only tests call it. */
fun BackendState.markActiveJoinPaid(jid: Long) {
    // first throws NoSuchElementException when no join has this jid. Both status fields become 1
    // before the text is refreshed, because joinStatText reads paystat.
    val join = part("active") { ActiveState(it) }.joins.first { it.long("jid") == jid }
    join.addProperty("paystat", 1)
    join.addProperty("joinstat", 1)
    join.addProperty("joinstatTxt", joinStatText(join))
}

fun Router.activeRoutes() {
    get("api/v1/acv2/active/info") { call ->
        val activity = call.activity(call.need("id").toLongOrNull())
        val aid = activity.long("aid")!!
        val viewer = call.uidOrNull()
        // Only paid joins fill the participant list, while the viewer's unpaid orders show up
        // below as my_pending_qty.
        val paidJoins = call.active.joins.filter { it.long("aid") == aid && it.int("paystat") == 1 }
        // A deep copy, so the owner, counts and spec counts added below never reach the stored
        // activity.
        val data = activity.deepCopy().apply {
            call.state.users[activity.long("uid")]?.let { owner ->
                add("user", JsonObject().apply { addProperty("uid", activity.long("uid")); addProperty("uname", owner.str("uname")); addProperty("avatar", owner.str("avatar")) })
            }
            // Total paid quantity over all specs: paid joins of qty 2 and 3 give 5.
            addProperty("joins", call.active.joinedQty(aid))
            add("joinData", JsonArray().apply {
                // One entry per paying user, however many joins that user has.
                paidJoins.map { it.long("uid")!! }.distinct().forEach { uid ->
                    add(JsonObject().apply { addProperty("uid", uid); addProperty("uname", call.state.users[uid]?.str("uname")) })
                }
            })
            add("specs", JsonArray().apply {
                activity.specs().forEach { spec -> add(spec.deepCopy().apply { addProperty("joins", call.active.joinedQty(aid, spec.long("asid"))) }) }
            })
        }
        // The viewer's joins of this activity in the order they were added. A caller without a uid
        // matches none, since every stored join has one.
        val mine = call.active.joins.filter { it.long("aid") == aid && it.long("uid") == viewer }
        // needPay holds when the activity price or any spec price is above 0. join is the viewer's
        // latest join, or null.
        mapOf(
            "active" to data,
            "needPay" to ((activity.get("acvprice")?.asDouble ?: 0.0) > 0 || activity.specs().any { (it.get("price")?.asDouble ?: 0.0) > 0 }),
            "my_join_qty" to mine.filter { it.int("paystat") == 1 }.sumOf { it.int("qty") ?: 0 },
            "my_pending_qty" to mine.filter { it.int("paystat") != 1 }.sumOf { it.int("qty") ?: 0 },
            "join" to mine.lastOrNull(),
        )
    }

    post("api/v1/acv2/active/join") { call ->
        val uid = call.uid()
        val activity = call.activity(call.need("id").toLongOrNull())
        val aid = activity.long("aid")!!
        // A missing, unparseable, zero or negative qty is refused with 400.
        val qty = call.need("qty").toIntOrNull()?.takeIf { it > 0 } ?: throw ApiError(400, "报名数量无效")
        val specs = activity.specs()
        // An sid naming no spec of this activity is refused, while one that does not parse counts
        // as absent.
        val spec = call.form("sid")?.toLongOrNull()?.let { sid -> specs.firstOrNull { it.long("asid") == sid } ?: throw ApiError(400, "规格不存在") }
        // An activity with specs needs a spec; one without specs is joined as a whole.
        if (spec == null && specs.isNotEmpty()) throw ApiError(400, "请选择规格")
        // The chosen spec's limit applies, else the activity's, and a missing limit or one of 0 or
        // below means no cap. Example: limit 10, 8 paid, qty 3 gives 11 > 10 and a 400.
        val limit = (spec ?: activity).int("limit_num")?.takeIf { it > 0 }
        // Only paid joins take places; unpaid orders hold none.
        if (limit != null && call.active.joinedQty(aid, spec?.long("asid")) + qty > limit) throw ApiError(400, "名额不足")
        val perUser = (spec ?: activity).int("limit_num_p")?.takeIf { it > 0 }
        // The user's paid quantity over the whole activity, across all its specs.
        val mine = call.active.joins.filter { it.long("aid") == aid && it.long("uid") == uid && it.int("paystat") == 1 }.sumOf { it.int("qty") ?: 0 }
        if (perUser != null && mine + qty > perUser) throw ApiError(400, "超出每人报名上限")
        // The spec's price if it has one, else the activity's acvprice, else 0.
        val price = spec?.get("price")?.asDouble ?: activity.get("acvprice")?.asDouble ?: 0.0
        val join = JsonObject().apply {
            addProperty("jid", call.state.nextId())
            addProperty("aid", aid)
            addProperty("uid", uid)
            addProperty("qty", qty)
            spec?.let { addProperty("asid", it.long("asid")); addProperty("sname", it.str("name")); addProperty("sprice", price) }
            // Price 50 and qty 2 give 100 and an unpaid order. A total of 0 or less is paid and
            // joined at once.
            addProperty("payamt", price * qty)
            addProperty("paychn", call.form("paychn"))
            addProperty("paystat", if (price * qty <= 0) 1 else 0)
            addProperty("joinstat", if (price * qty <= 0) 1 else 0)
            addProperty("atime", nowSeconds())
        }
        // Set after paystat, which it reads.
        join.addProperty("joinstatTxt", joinStatText(join))
        call.active.joins += join
        // payParam is null for a join already paid. For an unpaid one, prepayid carries the jid
        // (jid 42 gives prepay_42) and noncestr is a fresh random token.
        mapOf(
            "jid" to join.long("jid"), "stat" to (join.int("paystat") == 1), "statTxt" to join.str("joinstatTxt"),
            "asid" to join.long("asid"), "sname" to join.str("sname"), "sprice" to join.get("sprice")?.asDouble,
            "payParam" to if (join.int("paystat") == 1) null else mapOf(
                "appid" to "wx-stand-in", "partnerid" to "stand-in", "prepayid" to "prepay_${join.long("jid")}",
                "package" to "Sign=WXPay", "noncestr" to call.state.randomToken(), "timestamp" to nowSeconds().toString(), "sign" to "stand-in",
            ),
        )
    }

    get("api/v1/acv2/active/joininfo") { call ->
        val uid = call.uid()
        // The copy returns jid as a string, while the stored join keeps it numeric.
        call.myJoin(call.need("id").toLongOrNull(), uid).deepCopy().apply { addProperty("jid", long("jid").toString()) }
    }

    get("api/v1/acv2/active/mlist") { call ->
        val uid = call.uid()
        // Paging starts at idx 1. Values below 1 become 1, and a missing or unparseable one takes
        // the default.
        val idx = call.query("idx")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = call.query("size")?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        // Newest first, since joins are appended in order: idx 2 with size 20 skips 20 and returns
        // the next 20.
        call.active.joins.filter { it.long("uid") == uid }.reversed().drop((idx - 1) * size).take(size).map { join ->
            join.deepCopy().apply {
                // The activity summary is added only while the activity exists; after deletion the
                // join has no "active" key.
                call.activities.firstOrNull { it.long("aid") == join.long("aid") }?.let { activity ->
                    add("active", JsonObject().apply { listOf("aid", "title", "imgsrc", "location", "acvtime", "acvprice").forEach { key -> activity.get(key)?.let { add(key, it) } } })
                }
            }
        }
    }

    post("api/v1/acv2/active/delete") { call ->
        val uid = call.uid()
        val activity = call.activity(call.need("id").toLongOrNull())
        // Only the activity's owner may delete it.
        if (activity.long("uid") != uid) throw ApiError(403, "无权删除该活动")
        // Only the activity record goes; its joins and use codes stay in the active area.
        call.activities.remove(activity)
        mapOf("result" to true)
    }

    // The use code of a paid join: generated once by its owner, verified once by the activity's organizer.
    post("api/v1/acv2/active/join-use-code/generate") { call ->
        val join = call.myJoin(call.need("id").toLongOrNull(), call.uid())
        // Only a paid join gets a code.
        if (join.int("paystat") != 1) throw ApiError(400, "订单未支付")
        // An existing code for this jid comes back unchanged, so repeated calls give the same
        // code; only a newly made one is appended.
        call.active.useCodes.firstOrNull { it.long("jid") == join.long("jid") } ?: JsonObject().apply {
            addProperty("jid", join.long("jid"))
            addProperty("code", call.state.randomDigits(8))
            addProperty("status", 0)
            // Seven days ahead: 7 * 24 * 3600 = 604800 seconds.
            addProperty("expire_time", nowSeconds() + 7 * 24 * 3600)
            addProperty("use_time", 0)
            addProperty("verify_uid", 0)
        }.also { call.active.useCodes += it }
    }

    get("api/v1/acv2/active/join-use-code/status") { call ->
        val join = call.myJoin(call.need("id").toLongOrNull(), call.uid())
        // Gives 404 until generate has run for this join.
        call.active.useCodes.firstOrNull { it.long("jid") == join.long("jid") } ?: throw ApiError(404, "尚未生成核销码")
    }

    post("api/v1/acv2/active/join-use-code/verify") { call ->
        val uid = call.uid()
        // The submitted code is trimmed before comparing, and the first stored code with that text
        // wins.
        val code = call.active.useCodes.firstOrNull { it.str("code") == call.need("code").trim() } ?: throw ApiError(404, "核销码无效")
        val join = call.active.joins.first { it.long("jid") == code.long("jid") }
        // Only the owner of the join's activity may verify, and a deleted activity gives 404.
        if (call.activity(join.long("aid")).long("uid") != uid) throw ApiError(403, "无权核销该活动")
        // A code already at status 1 is refused, so each code verifies once. Verifying records the
        // time and the verifier's uid.
        if (code.int("status") == 1) throw ApiError(400, "核销码已使用")
        code.addProperty("status", 1)
        code.addProperty("use_time", nowSeconds())
        code.addProperty("verify_uid", uid)
        mapOf("success" to true, "message" to "核销成功")
    }
}
