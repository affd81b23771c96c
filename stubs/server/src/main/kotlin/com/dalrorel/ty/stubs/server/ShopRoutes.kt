// Stand-in for the app's backend: the shop. Products are the seed's "products" (Product's JSON names plus
// their main and sub category "cid" / "subcid" and "banner": true for the carousel), shared with the car area's wheel
// order; carts are the home area's cart part (uid -> {cid, pid, apids, number}); orders and addresses are the
// "orders" and "addresses" parts. As a billing stand-in it never takes a payment: an order stays unpaid (odrstat 11)
// until a test's own call marks it paid ([markShopOrderPaid]); an order with nothing left to pay is paid at once.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

/** A part that is a plain list of records, seeded from the seed section of the same name. */
private fun BackendState.records(key: String): MutableList<JsonObject> =
    part(key) { seed -> seed?.asJsonArray?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf<JsonObject>() }

private val statusTexts = mapOf(11 to "待付款", 21 to "待发货", 22 to "待收货", 31 to "已完成", 41 to "已取消")

/** What the payment provider's notice would do: the unpaid order is paid and waits for shipment. Tests only. */
fun BackendState.markShopOrderPaid(okey: String) {
    val order = records("orders").first { it.str("okey") == okey }
    check(order.int("odrstat") == 11) { "order $okey is not unpaid" }
    order.addProperty("odrstat", 21)
}

fun BackendState.shopOrders(): List<JsonObject> = records("orders")

fun BackendState.shopProducts(): MutableList<JsonObject> = records("products")

fun BackendState.shopAddresses(): List<JsonObject> = records("addresses")

private fun Call.product(pid: String?): JsonObject =
    state.records("products").firstOrNull { it.str("pid") == pid } ?: throw ApiError(404, "商品不存在")

private fun JsonObject.stocks(): List<JsonObject> = getAsJsonArray("stock_product")?.map { it.asJsonObject }.orEmpty()

/** The stock of [apids]; a product with stocks refuses apids that name none of them. */
private fun JsonObject.stockOf(apids: String): JsonObject? {
    val stocks = stocks()
    return stocks.firstOrNull { it.str("apids") == apids } ?: if (stocks.isNotEmpty()) throw ApiError(400, "请选择规格") else null
}

/** The values of [apids] as the spec text, e.g. "黑色 标准版". */
private fun JsonObject.specText(apids: String): String {
    val ids = apids.split(',').map { it.trim() }.toSet()
    return getAsJsonArray("atts")?.flatMap { att -> att.asJsonObject.getAsJsonArray("res").map { it.asJsonObject } }
        ?.filter { it.str("apid") in ids }?.joinToString(" ") { it.str("apvalue").orEmpty() }.orEmpty()
}

/** One line to buy: the product, its apids, stock, unit price and number, plus the cart line's cid when from the cart. */
private class Line(val product: JsonObject, val apids: String, val stock: JsonObject?, val number: Int, val cid: String?) {
    val price: Double get() = (stock?.get("price") ?: product.get("price")).asDouble
}

private fun Call.cartLines(): MutableList<JsonObject> = state.carts().lines.getOrPut(uid()) { mutableListOf() }

private fun Call.cartLine(line: JsonObject): Line {
    val product = product(line.str("pid"))
    val apids = line.str("apids").orEmpty()
    return Line(product, apids, product.stocks().firstOrNull { it.str("apids") == apids }, line.int("number") ?: 1, line.str("cid"))
}

/** Type 1: the cart lines of "cids"; otherwise the product "pid" with "apids" and "number" (buy now). */
private fun Call.orderLines(): List<Line> {
    if (need("type") == "1") {
        val cids = need("cids").split(',').map { it.trim() }.toSet()
        return cartLines().filter { it.str("cid") in cids }.map { cartLine(it) }.ifEmpty { throw ApiError(400, "请选择商品") }
    }
    val product = product(need("pid"))
    val apids = form("apids").orEmpty()
    val number = need("number").toInt().takeIf { it > 0 } ?: throw ApiError(400, "数量错误")
    return listOf(Line(product, apids, product.stockOf(apids), number, null))
}

private fun Call.defaultAddress(): JsonObject? {
    val mine = state.records("addresses").filter { it.str("uid") == uid().toString() }
    return mine.firstOrNull { it.str("isdef") == "1" } ?: mine.firstOrNull()
}

private fun Call.ownOrder(): JsonObject =
    state.records("orders").firstOrNull { it.str("okey") == need("okey") && it.long("uid") == uid() } ?: throw ApiError(404, "订单不存在")

/** An order under OrderListItem's / OrderDetail's JSON names; a wheel order (no goods) lists its one product. */
private fun Call.orderJson(order: JsonObject): JsonObject = order.deepCopy().apply {
    val status = order.int("odrstat") ?: 11
    addProperty("odrstattext", statusTexts[status].orEmpty())
    if (!has("goods")) {
        val product = state.records("products").firstOrNull { it.str("pid") == order.str("pid") }
        add("goods", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("gid", order.str("okey")); addProperty("pid", order.str("pid"))
                addProperty("pname", product?.str("pname")); addProperty("imgsrc", product?.str("imgsrc"))
                addProperty("price", order.get("pamt").asString); addProperty("number", order.str("number")?.toIntOrNull() ?: 1)
                addProperty("atts", order.str("specs"))
            })
        })
        addProperty("qty", order.str("number")?.toIntOrNull() ?: 1)
    }
    addProperty("pamt", order.get("pamt").asDouble)
    addProperty("payamt", order.get("payamt").asString)
    addProperty("integral", order.get("integral")?.asString ?: "0")
    addProperty("otype", order.int("otype") ?: 1)
    addProperty("uid", order.long("uid").toString())
}

private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

fun Router.shopRoutes() {
    // ===== Products =====
    get("api/v1/prd/info/banners") { call ->
        call.state.records("products").filter { it.get("banner")?.asBoolean == true }.map { product ->
            mapOf(
                "pid" to product.int("pid"), "pname" to product.str("pname"), "bimgsrc" to (product.str("bimgsrc") ?: product.str("imgsrc")),
                "imgsrc" to product.str("imgsrc"), "price" to product.str("price"), "sprice" to product.str("sprice"),
            )
        }
    }

    // Main category "0" is every product; a sub category narrows the main one.
    get("api/v1/prd/info/getProductsByCategoryWithDeposit") { call ->
        val cid = call.query("cid") ?: "0"
        val subcid = call.query("subcid")
        val found = call.state.records("products")
            .filter { cid == "0" || it.str("cid") == cid }
            .filter { subcid.isNullOrBlank() || it.str("subcid") == subcid }
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val items = found.drop((page - 1) * size).take(size).map { product ->
            mapOf("pid" to product.str("pid"), "pname" to product.str("pname"), "imgsrc" to product.str("imgsrc"),
                "price" to product.get("price").asDouble, "subtxt" to product.str("subtxt"))
        }
        mapOf("items" to items, "total" to found.size, "hasMore" to (page * size < found.size))
    }

    // The accessories shop: its categories (seed "accessory_categories", AccessoryCategory's JSON names) and the products
    // that carry an "accessory_cid" (and "accessory_subcid"); main category "0" is all of them, newest first.
    get("api/v1/prd/info/getAccessoriesCategories") { call -> call.state.records("accessory_categories") }

    get("api/v1/prd/info/getAccessoriesProductsWithDeposit") { call ->
        val main = call.query("mainCategoryId") ?: "0"
        val sub = call.query("subCategoryId") ?: "0"
        val found = call.state.records("products").filter { it.has("accessory_cid") }
            .filter { main == "0" || it.str("accessory_cid") == main }
            .filter { sub == "0" || it.str("accessory_subcid") == sub }
            .sortedByDescending { it.int("pid") }
        val page = call.query("page")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        val items = found.drop((page - 1) * size).take(size).map { product ->
            mapOf("pid" to product.str("pid"), "pname" to product.str("pname"), "imgsrc" to product.str("imgsrc"),
                "price" to product.get("price").asDouble, "subtxt" to product.str("subtxt"))
        }
        mapOf("items" to items, "total" to found.size, "hasMore" to (page * size < found.size))
    }

    // ===== Cart =====
    get("api/v1/prd/cart/list") { call ->
        val uid = call.uid()
        val prds = call.cartLines().map { line ->
            val item = call.cartLine(line)
            mapOf(
                "cid" to item.cid, "pid" to item.product.int("pid"), "apids" to item.apids, "uid" to uid, "number" to item.number,
                "pname" to item.product.str("pname"), "imgsrc" to item.product.str("imgsrc"), "atts" to item.product.specText(item.apids),
                "stock" to mapOf("sid" to item.stock?.int("sid"), "pid" to item.product.int("pid"), "apids" to item.apids, "price" to item.price),
                "acvtype" to 0, "price" to item.price,
            )
        }
        mapOf("prds" to prds, "acv_prds" to emptyList<Any>(), "balance" to (call.state.users[uid]?.int("balance") ?: 0))
    }

    // The same product and spec again adds to its line.
    post("api/v1/prd/cart/add") { call ->
        val product = call.product(call.need("pid"))
        val apids = call.form("apids").orEmpty()
        product.stockOf(apids)
        val number = call.need("number").toInt().takeIf { it > 0 } ?: throw ApiError(400, "数量错误")
        val lines = call.cartLines()
        val line = lines.firstOrNull { it.str("pid") == product.str("pid") && it.str("apids").orEmpty() == apids }
        if (line != null) {
            line.addProperty("number", (line.int("number") ?: 0) + number)
        } else {
            lines += JsonObject().apply {
                addProperty("cid", call.state.nextId().toString()); addProperty("pid", product.int("pid"))
                addProperty("apids", apids); addProperty("number", number)
            }
        }
        mapOf("cid" to (line ?: lines.last()).str("cid"))
    }

    post("api/v1/prd/cart/updnumber") { call ->
        val line = call.cartLines().firstOrNull { it.str("cid") == call.need("cid") } ?: throw ApiError(404, "购物车商品不存在")
        val number = call.need("number").toInt().takeIf { it > 0 } ?: throw ApiError(400, "数量错误")
        line.addProperty("number", number)
        mapOf("result" to true)
    }

    post("api/v1/prd/cart/del") { call ->
        val cids = call.need("cids").split(',').map { it.trim() }.toSet()
        mapOf("result" to call.cartLines().removeIf { it.str("cid") in cids })
    }

    // ===== Orders =====
    // The form of an order to place: its lines, the default address, the user's points and the amounts.
    post("api/v1/odr/info/form") { call ->
        val lines = call.orderLines()
        val price = lines.sumOf { it.price * it.number }
        mapOf(
            "carts" to lines.map { line ->
                mapOf(
                    "cid" to (line.cid ?: ""), "pid" to line.product.int("pid"), "apids" to line.apids, "number" to line.number,
                    "pname" to line.product.str("pname"), "imgsrc" to line.product.str("imgsrc"), "atts" to line.product.specText(line.apids),
                    "acvtype" to 0,
                    "stock" to mapOf("sid" to (line.stock?.int("sid") ?: 0), "pid" to line.product.int("pid"), "apids" to line.apids,
                        "number" to line.number, "price" to line.price, "car_price" to line.price, "imgsrc" to line.product.str("imgsrc")),
                )
            },
            "balance" to (call.state.users[call.uid()]?.int("balance") ?: 0), "address" to call.defaultAddress(),
            "payamt" to price, "price" to price, "expfee" to 0.0, "discount" to 0.0, "abCoupons" to emptyList<Any>(),
            "hasDepositProduct" to false, "depositAmount" to 0.0,
        )
    }

    // Points (10 = ¥1) lower the amount to pay; the ordered cart lines leave the cart.
    post("api/v1/odr/info/submit") { call ->
        val uid = call.uid()
        val lines = call.orderLines()
        val recver = call.form("recver").orEmpty()
        val rectel = call.form("rectel").orEmpty()
        val recdtl = call.form("recdtl").orEmpty()
        if (recver.isBlank() || rectel.isBlank() || recdtl.isBlank()) throw ApiError(400, "请选择收货地址")
        val user = call.state.users.getValue(uid)
        val integral = call.form("integral")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        if (integral > (user.int("balance") ?: 0)) throw ApiError(400, "特友币余额不足")
        val amount = lines.sumOf { it.price * it.number }
        val payamt = (amount - integral / 10.0).coerceAtLeast(0.0)
        user.addProperty("balance", (user.int("balance") ?: 0) - integral)
        val okey = "S" + call.state.nextId()
        call.state.records("orders") += JsonObject().apply {
            addProperty("okey", okey); addProperty("uid", uid); addProperty("odrstat", if (payamt > 0) 11 else 21)
            addProperty("otype", call.form("otype")?.toIntOrNull() ?: 1)
            addProperty("pamt", amount); addProperty("payamt", payamt); addProperty("integral", integral); addProperty("otime11", now())
            addProperty("recver", recver); addProperty("rectel", rectel); addProperty("recdtl", recdtl)
            addProperty("qty", lines.sumOf { it.number })
            add("goods", JsonArray().apply {
                lines.forEachIndexed { index, line ->
                    add(JsonObject().apply {
                        addProperty("gid", "$okey-$index"); addProperty("pid", line.product.str("pid")); addProperty("pname", line.product.str("pname"))
                        addProperty("imgsrc", line.product.str("imgsrc")); addProperty("price", line.price.toString())
                        addProperty("number", line.number); addProperty("atts", line.product.specText(line.apids))
                    })
                }
            })
        }
        val ordered = lines.mapNotNull { it.cid }.toSet()
        call.cartLines().removeIf { it.str("cid") in ordered }
        mapOf("okey" to okey, "needPay" to if (payamt > 0) 1 else 0)
    }

    // The pay parameters of an unpaid order: WeChat (11) gets a PayReq's fields, Alipay (12) an order string.
    post("api/v1/odr/info/pay") { call ->
        val order = call.ownOrder()
        if (order.int("odrstat") != 11) throw ApiError(400, "订单状态不可支付")
        val paytype = call.need("paytype").toInt()
        // The prepay id is made up from a random token here; with the real WeChat Pay it comes
        // back from WeChat's server when the order is placed there.
        val prepayId = "wx" + call.state.randomToken()
        order.addProperty("paytype", paytype)
        order.addProperty("prepayid", prepayId)
        val param: Any = when (paytype) {
            // These WeChat fields are fixed or random, and "sign" is a random token rather than
            // the signature that WeChat Pay computes over the other fields with the merchant key,
            // so the WeChat SDK could not really pay with them.
            11 -> mapOf(
                "appid" to "wx_app", "partnerid" to "1900000109", "prepayid" to prepayId, "package" to "Sign=WXPay",
                "noncestr" to call.state.randomToken(), "timestamp" to (System.currentTimeMillis() / 1000).toString(), "sign" to call.state.randomToken(),
            )
            // The Alipay order string carries only the order key and amount, with a random token
            // as "sign" instead of the signature Alipay checks over the parameters.
            12 -> "app_id=alipay_app&biz_content={\"out_trade_no\":\"${order.str("okey")}\",\"total_amount\":\"${order.str("payamt")}\"}&sign=${call.state.randomToken()}"
            else -> throw ApiError(400, "不支持的支付方式")
        }
        mapOf("okey" to order.str("okey"), "param" to param)
    }

    // 12 once the order is paid, else 11.
    get("api/v1/odr/info/paystatus") { call ->
        mapOf("status" to if ((call.ownOrder().int("odrstat") ?: 11) in 21..31) 12 else 11)
    }

    // State 0 is every order, newest first.
    get("api/v1/odr/info/pager") { call ->
        val state = call.query("state")?.toIntOrNull() ?: 0
        val idx = call.query("idx")?.toIntOrNull() ?: 1
        val size = call.query("size")?.toIntOrNull() ?: 20
        call.state.records("orders").filter { it.long("uid") == call.uid() && (state == 0 || it.int("odrstat") == state) }
            .reversed().drop((idx - 1) * size).take(size).map { call.orderJson(it) }
    }

    get("api/v1/odr/info/index") { call -> call.orderJson(call.ownOrder()) }

    // Only an unpaid order is cancelled; its points go back.
    get("api/v1/odr/info/cannel") { call ->
        val order = call.ownOrder()
        if (order.int("odrstat") != 11) throw ApiError(400, "订单不可取消")
        order.addProperty("odrstat", 41)
        val user = call.state.users.getValue(call.uid())
        user.addProperty("balance", (user.int("balance") ?: 0) + (order.int("integral") ?: 0))
        mapOf("result" to true)
    }

    // ===== Addresses =====
    // aid "0" adds one; a default address makes the others not default.
    post("api/v1/user/address/save") { call ->
        val uid = call.uid().toString()
        val recver = call.need("recver")
        val rectel = call.need("rectel")
        val mine = call.state.records("addresses").filter { it.str("uid") == uid }
        val aid = call.form("aid").orEmpty()
        val address = if (aid.isBlank() || aid == "0") {
            JsonObject().apply { addProperty("aid", call.state.nextId().toString()); addProperty("uid", uid) }
                .also { call.state.records("addresses") += it }
        } else {
            mine.firstOrNull { it.str("aid") == aid } ?: throw ApiError(404, "地址不存在")
        }
        val isDefault = call.form("def") == "1"
        if (isDefault) mine.forEach { it.addProperty("isdef", "0") }
        address.addProperty("recver", recver); address.addProperty("rectel", rectel)
        address.addProperty("recdtl", call.form("recdtl").orEmpty()); address.addProperty("recreg", call.form("recreg").orEmpty())
        address.addProperty("reclabel", call.form("reclabel").orEmpty()); address.addProperty("isdef", if (isDefault) "1" else "0")
        mapOf("result" to true)
    }

    get("api/v1/user/address/delete") { call ->
        val uid = call.uid().toString()
        val aid = call.need("aid")
        mapOf("result" to call.state.records("addresses").removeIf { it.str("uid") == uid && it.str("aid") == aid })
    }

    get("api/v1/user/address/deft") { call ->
        val uid = call.uid().toString()
        val mine = call.state.records("addresses").filter { it.str("uid") == uid }
        val address = mine.firstOrNull { it.str("aid") == call.need("aid") } ?: throw ApiError(404, "地址不存在")
        mine.forEach { it.addProperty("isdef", "0") }
        address.addProperty("isdef", "1")
        mapOf("result" to "true")
    }
}
