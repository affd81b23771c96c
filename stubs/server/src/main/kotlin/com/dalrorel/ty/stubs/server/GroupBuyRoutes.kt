// Stand-in for the app's backend: group buy. The products are the publishing area's group buys (seed
// "publish"."groupbuys", GroupBuyProduct's JSON names with their "specs" and "stocks"); the seed's "groupbuy" section
// holds the categories, the merchants (GroupBuyMerchant's JSON names plus the owner's "uid") and the reviews
// (GroupBuyProductReview's JSON names) and the car models a product may be for ("car_models": id, code, name, icon).
// Orders and use codes are kept here; the merchant's bills are summed from its paid orders. As a billing stand-in it never takes a
// payment: an order stays unpaid (pay_stat 11) until a test's own call marks it paid ([GroupBuyState.markPaid]);
// only an order with nothing to pay is paid at once.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class GroupBuyState(seed: JsonElement?) {
    val categories = mutableListOf<JsonObject>()
    val merchants = mutableListOf<JsonObject>()
    val reviews = mutableListOf<JsonObject>()
    val carModels = mutableListOf<JsonObject>()
    /** GroupBuyOrder's JSON names. */
    val orders = mutableListOf<JsonObject>()
    /** gokey -> UseCodeInfo's JSON names (code, status 0 unused / 1 used, expire_time, use_time). */
    val useCodes = linkedMapOf<String, JsonObject>()

    init {
        val section = seed?.asJsonObject
        section?.getAsJsonArray("categories")?.forEach { categories += it.asJsonObject }
        section?.getAsJsonArray("merchants")?.forEach { merchants += it.asJsonObject }
        section?.getAsJsonArray("reviews")?.forEach { reviews += it.asJsonObject }
        section?.getAsJsonArray("car_models")?.forEach { carModels += it.asJsonObject }
    }

    /** What the payment provider's notice would do: the order is paid ([method]: wechat, alipay) and waits to be used. Tests only. */
    fun markPaid(gokey: String, method: String = "wechat") {
        val order = orders.first { it.str("gokey") == gokey }
        order.addProperty("pay_method", method)
        order.addProperty("pay_stat", 12)
        order.addProperty("order_stat", 21)
        order.addProperty("pay_time", System.currentTimeMillis() / 1000)
    }
}

fun BackendState.groupBuy(): GroupBuyState = part("groupbuy") { GroupBuyState(it) }

private val channelNames = mapOf("wechat" to "微信", "alipay" to "支付宝", "tycoin" to "特友币")

private fun JsonObject.paidAt(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(long("pay_time") ?: 0), ZoneId.systemDefault())

/** The signed-in merchant's paid orders, newest first; `channel` keeps one payment method. */
private fun Call.paidOrders(): List<JsonObject> {
    val mid = ownMerchant().int("mid")
    val channel = query("channel")?.takeIf { it.isNotBlank() }
    return state.groupBuy().orders.filter { it.int("mid") == mid && it.int("pay_stat") == 12 && (channel == null || it.str("pay_method") == channel) }
        .sortedByDescending { it.long("pay_time") }
}

/** The admin consoles' group-buy endpoints serve an administrator only. */
private fun Call.requireAdmin() {
    if (state.users[uid()]?.int("isAdmin") != 1) throw ApiError(403, "无权限")
}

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

    // The shop's own products, newest first; status keeps one prdstat.
    get("api/v1/groupbuy/merchant/products") { call ->
        val mid = call.ownMerchant().int("mid")
        val status = call.query("status")?.takeIf { it.isNotBlank() }
        val size = call.int("size", 20)
        val all = call.publish.groupBuys.filter { it.int("mid") == mid && (status == null || it.str("prdstat") == status) }.sortedByDescending { it.int("gpid") }
        val products = all.page(call.int("page", 1), size).map { it.deepCopy().apply { addProperty("id", int("gpid")) } }
        mapOf("success" to true, "products" to products, "total_pages" to (all.size + size - 1) / size)
    }

    // The shop's takings by day (summary_type daily) or month: the group price of each paid order.
    get("api/v1/groupbuy/merchant/bills") { call ->
        val monthly = call.query("summary_type") == "monthly"
        val bills = call.paidOrders().groupBy { it.paidAt().toLocalDate().toString().take(if (monthly) 7 else 10) }.map { (date, orders) ->
            val day = orders[0].paidAt()
            mapOf("date" to date, "year" to day.year, "month" to day.monthValue, "total_amount" to orders.sumOf { it.get("group_price").asDouble }, "total_count" to orders.size)
        }
        mapOf("success" to true, "bills" to bills)
    }

    // One month's paid orders as income, each with its cash and points parts; no commission is taken here.
    get("api/v1/groupbuy/merchant/bills/detail") { call ->
        val year = call.need("year").toInt()
        val month = call.need("month").toInt()
        val details = call.paidOrders().filter { it.paidAt().year == year && it.paidAt().monthValue == month }.map { order ->
            val amount = order.get("group_price").asDouble
            val integral = order.int("integral") ?: 0
            mapOf(
                "id" to order.str("gokey"), "transaction_type" to "income", "order_number" to order.str("gokey"), "amount" to amount,
                "time_string" to order.paidAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                "payment_method" to order.str("pay_method"), "payment_display" to channelNames[order.str("pay_method")],
                "integral_points" to integral, "integral_amount" to integral / 10.0, "cash_amount" to order.get("pay_amount").asDouble,
                "order_id" to order.long("goid"), "product_id" to order.int("gpid"), "product_name" to order.str("gname"), "product_image" to order.str("imgsrc"),
                "commission_base" to amount, "actual_payment" to amount, "commission" to 0, "order_time" to order.long("order_time"), "settlement_time" to order.long("use_time"),
            )
        }
        val total = details.sumOf { it["amount"] as Double }
        mapOf("success" to true, "summary" to mapOf("total_amount" to total, "total_count" to details.size, "income_amount" to total, "expenditure_amount" to 0), "details" to details)
    }

    get("api/v1/admin/groupbuy/merchants") { call ->
        call.requireAdmin()
        call.state.groupBuy().merchants.map { mapOf("id" to it.int("mid"), "name" to it.str("mname"), "logo" to it.str("logo"), "address" to it.str("address")) }
    }

    get("api/v1/admin/groupbuy/car-model-list") { call ->
        call.requireAdmin()
        call.state.groupBuy().carModels
    }

    get("api/v1/admin/groupbuy/groupbuy-detail") { call ->
        call.requireAdmin()
        call.product(call.need("id").toInt()).deepCopy().apply { addProperty("id", int("gpid")) }
    }

    // Saves the edit form into the product (id 0: a new one). The JSON-valued fields are stored as JSON; the car
    // models chosen by id are stored whole.
    post("api/v1/admin/groupbuy/groupbuy-update") { call ->
        call.requireAdmin()
        val form = call.forms()
        val id = form["id"]?.toIntOrNull() ?: 0
        val product = if (id == 0) JsonObject().also {
            it.addProperty("gpid", (call.publish.groupBuys.maxOfOrNull { p -> p.int("gpid") ?: 0 } ?: 0) + 1)
            call.publish.groupBuys += it
        } else call.product(id)
        val json = setOf("imgpack", "content", "notices", "items", "carModels")
        val numbers = setOf("original_price", "group_price", "stock_number", "limit_count", "valid_days", "mid", "prdstat", "sort")
        form.filterKeys { it != "id" }.forEach { (key, value) ->
            when (key) {
                in json -> product.add(key, JsonParser.parseString(value.ifBlank { "[]" }))
                in numbers -> product.addProperty(key, value.toDoubleOrNull()?.let { if (it % 1.0 == 0.0) it.toInt() else it } ?: 0)
                else -> product.addProperty(key, value)
            }
        }
        product.getAsJsonArray("items")?.forEachIndexed { i, item -> item.asJsonObject.addProperty("id", i + 1) }
        val chosen = product.getAsJsonArray("carModels")?.mapNotNull { it.asJsonObject.int("id") }.orEmpty()
        product.add("carModels", JsonArray().apply { call.state.groupBuy().carModels.filter { it.int("id") in chosen }.forEach { add(it) } })
        call.merchant(product.int("mid"))?.let { product.addProperty("mname", it.str("mname")) }
        Router.envelope(200, "保存成功", Router.gson.toJsonTree(mapOf("id" to product.int("gpid"))))
    }
}
