// Stand-in for the app's backend: group buy (issue 13). The products are the publishing area's group buys (seed
// "publish"."groupbuys", GroupBuyProduct's JSON names with their "specs" and "stocks"); the seed's "groupbuy" section
// holds the categories, the merchants (GroupBuyMerchant's JSON names plus the owner's "uid") and the reviews
// (GroupBuyProductReview's JSON names). Orders and use codes are kept here. As a billing stand-in it never takes a
// payment: an order stays unpaid (pay_stat 11) until a test's own call marks it paid ([GroupBuyState.markPaid]);
// only an order with nothing to pay is paid at once.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class GroupBuyState(seed: JsonElement?) {
    val categories = mutableListOf<JsonObject>()
    val merchants = mutableListOf<JsonObject>()
    val reviews = mutableListOf<JsonObject>()
    /** GroupBuyOrder's JSON names. */
    val orders = mutableListOf<JsonObject>()
    /** gokey -> UseCodeInfo's JSON names (code, status 0 unused / 1 used, expire_time, use_time). */
    val useCodes = linkedMapOf<String, JsonObject>()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("categories")?.forEach { categories += it.asJsonObject }
        section?.getAsJsonArray("merchants")?.forEach { merchants += it.asJsonObject }
        section?.getAsJsonArray("reviews")?.forEach { reviews += it.asJsonObject }
    }

    /** What the payment provider's notice would do: the order is paid and waits to be used. Tests only. */
    fun markPaid(gokey: String) {
        val order = orders.first { it.str("gokey") == gokey }
        order.addProperty("pay_stat", 12)
        order.addProperty("order_stat", 21)
        order.addProperty("pay_time", System.currentTimeMillis() / 1000)
    }
}

fun BackendState.groupBuy(): GroupBuyState = part("groupbuy") { GroupBuyState(it) }

private fun <T> List<T>.page(idx: Int, size: Int): List<T> = drop((idx.coerceAtLeast(1) - 1) * size.coerceAtLeast(1)).take(size.coerceAtLeast(1))

private fun Call.int(name: String, default: Int): Int = query(name)?.toIntOrNull() ?: default

private fun Call.merchant(mid: Int?): JsonObject? = state.groupBuy().merchants.firstOrNull { it.int("mid") == mid }

private fun Call.product(gpid: Int): JsonObject =
    publish.groupBuys.firstOrNull { it.int("gpid") == gpid } ?: throw ApiError(404, "团购商品不存在")

/** A product with its merchant, as the detail reads it. */
private fun Call.productView(product: JsonObject): JsonObject = product.deepCopy().apply {
    merchant(product.int("mid"))?.let { add("merchant", it.deepCopy().apply { remove("uid") }) }
}

/** The signed-in user's own order. */
private fun Call.ownOrder(gokey: String?): JsonObject =
    state.groupBuy().orders.firstOrNull { it.str("gokey") == gokey && it.long("uid") == uid() } ?: throw ApiError(404, "订单不存在")

/** The merchant the signed-in user runs. */
private fun Call.ownMerchant(): JsonObject {
    val uid = uid()
    return state.groupBuy().merchants.firstOrNull { it.long("uid") == uid } ?: throw ApiError(403, "不是商家")
}

fun Router.groupBuyRoutes() {
    get("api/v1/ai/groupbuy/public/categories") { call -> call.state.groupBuy().categories }

    get("api/v1/ai/groupbuy/public/product/{gpid}") { call -> call.productView(call.product(call.param("gpid").toInt())) }

    get("api/v1/ai/groupbuy/public/product/review/list") { call ->
        val gpid = call.need("gpid").toInt()
        call.state.groupBuy().reviews.filter { it.int("gpid") == gpid }.page(call.int("page", 1), call.int("size", 10))
    }

    get("api/v1/ai/groupbuy/public/merchant/{mid}") { call ->
        call.merchant(call.param("mid").toInt())?.deepCopy()?.apply { remove("uid") } ?: throw ApiError(404, "商家不存在")
    }

    get("api/v1/ai/groupbuy/public/merchant/{mid}/products") { call ->
        val mid = call.param("mid").toInt()
        call.publish.groupBuys.filter { it.int("mid") == mid }.page(call.int("page", 1), call.int("size", 20))
    }

    get("api/v1/ai/groupbuy/public/merchant/product/review/list") { call ->
        val mid = call.need("mid").toInt()
        val gpids = call.publish.groupBuys.filter { it.int("mid") == mid }.mapNotNull { it.int("gpid") }.toSet()
        call.state.groupBuy().reviews.filter { it.int("gpid") in gpids }.page(call.int("page", 1), call.int("size", 10))
    }

    // An order of one stock at its group price, less the points used (10 points a yuan, at most the user's
    // balance and the price); nothing left to pay makes it paid at once.
    post("api/v1/ai/groupbuy/order/create") { call ->
        val uid = call.uid()
        val body = call.json().asJsonObject
        val product = call.product(body.get("gpid").asInt)
        val gsids = body.get("gsids")?.asString.orEmpty()
        val stock = product.getAsJsonArray("stocks")?.map { it.asJsonObject }?.firstOrNull { it.str("gsids") == gsids }
            ?: throw ApiError(400, "规格不存在")
        val price = stock.get("group_price").asDouble
        val balance = call.state.users.getValue(uid).get("balance")?.asInt ?: 0
        val integral = minOf(body.get("integral")?.asInt ?: 0, balance, (price * 10).toInt()).coerceAtLeast(0)
        val payAmount = price - integral / 10.0
        val now = System.currentTimeMillis() / 1000
        val order = JsonObject().apply {
            addProperty("goid", call.state.nextId())
            addProperty("gokey", "GB" + call.state.randomDigits(16))
            addProperty("uid", uid)
            addProperty("mid", product.int("mid"))
            addProperty("gpid", product.int("gpid"))
            addProperty("gsids", gsids)
            addProperty("gname", product.str("gname"))
            addProperty("imgsrc", product.str("imgsrc"))
            addProperty("original_price", stock.get("original_price")?.asDouble ?: price)
            addProperty("group_price", price)
            addProperty("integral", integral)
            addProperty("pay_amount", payAmount)
            addProperty("quantity", 1)
            addProperty("order_stat", if (payAmount <= 0) 21 else 11)
            addProperty("pay_stat", if (payAmount <= 0) 12 else 11)
            addProperty("order_time", now)
            addProperty("expire_time", now + (product.int("valid_days") ?: 30) * 86400L)
        }
        call.state.groupBuy().orders += order
        mapOf("gokey" to order.str("gokey"), "success" to true)
    }

    // The payment parameters the WeChat / Alipay SDK would take; the payment itself never happens here.
    post("api/v1/ai/groupbuy/order/pay") { call ->
        val order = call.ownOrder(call.json().asJsonObject.get("gokey")?.asString)
        if (order.int("pay_stat") != 11) throw ApiError(400, "订单无需支付")
        val param = JsonObject().apply {
            addProperty("appid", "wx-stand-in")
            addProperty("partnerid", "stand-in")
            addProperty("prepayid", "prepay-" + order.str("gokey"))
            addProperty("package", "Sign=WXPay")
            addProperty("noncestr", call.state.randomToken())
            addProperty("timestamp", (System.currentTimeMillis() / 1000).toString())
            addProperty("sign", "unsigned")
        }
        mapOf("gokey" to order.str("gokey"), "param" to param)
    }

    get("api/v1/ai/groupbuy/order/paystatus") { call ->
        val order = call.ownOrder(call.query("gokey"))
        mapOf("status" to order.int("pay_stat"), "gokey" to order.str("gokey"))
    }

    // order_stat 0 (or none) lists every order, newest first.
    get("api/v1/ai/groupbuy/my-orders") { call ->
        val uid = call.uid()
        val stat = call.query("order_stat")?.toIntOrNull() ?: 0
        call.state.groupBuy().orders.filter { it.long("uid") == uid && (stat == 0 || it.int("order_stat") == stat) }
            .reversed().page(call.int("page", 1), call.int("size", 10))
    }

    get("api/v1/ai/groupbuy/order/detail") { call -> call.ownOrder(call.query("gokey")) }

    // A paid order waiting to be used gets a new 12-digit code, valid until the order expires.
    post("api/v1/ai/groupbuy/order/use-code/generate") { call ->
        val order = call.ownOrder(call.form("gokey"))
        if (order.int("order_stat") != 21) throw ApiError(400, "订单当前不可使用")
        val code = JsonObject().apply {
            addProperty("code", call.state.randomDigits(12))
            addProperty("status", 0)
            addProperty("expire_time", order.long("expire_time"))
        }
        call.state.groupBuy().useCodes[order.str("gokey")!!] = code
        mapOf("code" to code.str("code"), "qrcode_url" to null, "expire_time" to code.long("expire_time"))
    }

    get("api/v1/ai/groupbuy/order/use-code/status") { call ->
        val order = call.ownOrder(call.query("gokey"))
        (call.state.groupBuy().useCodes[order.str("gokey")]?.deepCopy() ?: JsonObject()).apply { add("order", order) }
    }

    // The merchant verifies a customer's use code, or an order of the shop by its key: a paid order waiting to be
    // used (21) becomes used (22) and its code spent.
    post("api/v1/ai/groupbuy/order/use-code/verify") { call ->
        val merchant = call.ownMerchant()
        val code = call.need("code")
        val gb = call.state.groupBuy()
        val gokey = gb.useCodes.entries.firstOrNull { it.value.str("code") == code && it.value.int("status") == 0 }?.key ?: code
        val order = gb.orders.firstOrNull { it.str("gokey") == gokey && it.int("order_stat") == 21 } ?: throw ApiError(404, "核销码无效")
        if (order.int("mid") != merchant.int("mid")) throw ApiError(403, "不是本店订单")
        val now = System.currentTimeMillis() / 1000
        gb.useCodes[gokey]?.apply { addProperty("status", 1); addProperty("use_time", now) }
        order.addProperty("order_stat", 22)
        order.addProperty("use_stat", 1)
        order.addProperty("use_time", now)
        mapOf("success" to true, "order" to order)
    }

    // The merchant the signed-in user runs (is_verified, status), or none.
    get("api/v1/groupbuy/merchant/info") { call ->
        val uid = call.uid()
        mapOf("data" to call.state.groupBuy().merchants.firstOrNull { it.long("uid") == uid }?.deepCopy()?.apply { remove("uid") })
    }

    // The shop's orders, newest first, with the buyer's name; status filters by order_stat.
    get("api/v1/groupbuy/merchant/orders") { call ->
        val mid = call.ownMerchant().int("mid")
        val status = call.query("status")?.toIntOrNull()
        val size = call.int("size", 20)
        val all = call.state.groupBuy().orders.filter { it.int("mid") == mid && (status == null || it.int("order_stat") == status) }.reversed()
        val orders = all.page(call.int("page", 1), size).map { it.deepCopy().apply { addProperty("uname", call.state.users[it.long("uid")]?.str("uname")) } }
        mapOf("success" to true, "orders" to orders, "total" to all.size, "total_pages" to (all.size + size - 1) / size)
    }

    get("api/v1/groupbuy/merchant/orders/detail") { call ->
        val mid = call.ownMerchant().int("mid")
        val order = call.state.groupBuy().orders.firstOrNull { it.str("gokey") == call.query("gokey") && it.int("mid") == mid }
            ?: throw ApiError(404, "订单不存在")
        val buyer = call.state.users[order.long("uid")]
        val data = order.deepCopy().apply {
            addProperty("uname", buyer?.str("uname"))
            addProperty("uphone", buyer?.str("mobile"))
        }
        mapOf("success" to true, "data" to data)
    }
}
