/*
 * Drives the shop's list, product detail, cart, checkout, payment, orders and address flows
 * through the Compose UI against the stub backend. Each test seeds or reads server state under its
 * lock, launches or routes into a shop page and checks results both on screen and in the stored
 * carts, orders and addresses. The click helpers send the click semantics action to the last or
 * first matching clickable node. waitInList scrolls the last scrollable container until a text is
 * loaded into it. Orders are placed straight through the API with placeOrder when a test needs
 * them to exist before launch.
 */
package com.dalrorel.ty.shop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.carts
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.markShopOrderPaid
import com.dalrorel.ty.stubs.server.shopAddresses
import com.dalrorel.ty.stubs.server.shopOrders
import com.dalrorel.ty.stubs.server.shopProducts
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest : AppTest() {
    /**
     * The last node with a vertical scroll range is the list drawn last, for example a detail
     * opened over the shop.
     */
    private fun list() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

    /**
     * performScrollToNode throws until a matching item exists, so the attempt is repeated until
     * the text has loaded into the list.
     */
    private fun waitInList(text: String) = waitUntil { runCatching { list().performScrollToNode(hasText(text)) }.isSuccess }

    /** Clicks the last node showing [text] through its click action, wherever it lies on the screen. */
    private fun click(text: String) {
        waitForText(text)
        // The last match is taken so that, for example, a dialog's button wins over the same text
        // on the page beneath it.
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Clicks the first node showing [text] (a status tab comes before the cards that show the same status). */
    private fun tab(text: String) {
        waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun openShop() {
        launch()
        compose.onAllNodes(hasText("商城")).onFirst().performClick()
        waitInList("全景天幕遮阳帘")
    }

    /**
     * Reads user 2's cart lines under the lock and deep-copies them, so the test never sees rows
     * the server later changes; a user with no lines gives an empty list.
     */
    private val cart get() = synchronized(server.state) { server.state.carts().lines[2].orEmpty().map { it.deepCopy() } }

    /** An unpaid order of user 2 for one 联名钥匙扣 (¥59), placed through the API. */
    private fun placeOrder(): String = runBlocking {
        // The API call suspends, so runBlocking waits for it; the !! fails the test if the answer
        // has no data, otherwise the order key is returned.
        DalrorelApplication.apiService.submitOrder("", 2, 1, 0, "小明", "13800000002", "文三路 100 号", "", 3, 1, 0)
    }.data!!.okey

    // Job 1: the shop page lists products, pages on at the end and narrows by category.
    @Test
    fun shopListsProductsLoadsMoreAndFiltersByCategory() {
        // Adds 25 products, pids 10 to 34, in category 4, so reaching the last of them needs the
        // list to load more at its end.
        synchronized(server.state) {
            (10..34).forEach { i ->
                server.state.shopProducts() += JsonObject().apply {
                    addProperty("pid", i); addProperty("pname", "配件$i"); addProperty("imgsrc", ""); addProperty("price", 10.0); addProperty("cid", "4")
                }
            }
        }
        openShop()
        waitInList("配件34")
        waitInList("MODEL Y")
        click("MODEL Y")
        // The category holds only when the fridge shows and the sunshade is gone.
        waitUntil { "车载冰箱" in screenTexts() && "全景天幕遮阳帘" !in screenTexts() }
    }

    // Job 2: the detail shows the specs; the chosen spec goes to the cart; sharing copies the product's short word.
    @Test
    fun productDetailAddsTheChosenSpecToTheCartAndShares() {
        signIn(2)
        openShop()
        waitInList("车载冰箱")
        click("车载冰箱")
        waitInList("25L")
        click("25L")
        waitForText("¥1099")
        click("加入购物车")
        // pid and apids are compared as strings; picking the 25L spec stores spec id 22 on the
        // line.
        waitUntil { cart.any { it.str("pid") == "2" && it.str("apids") == "22" } }
        // Back closes the detail over the shop page, which stays.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The detail is closed once its add-to-cart button has left the tree.
        waitUntil { compose.onAllNodesWithText("加入购物车").fetchSemanticsNodes().isEmpty() }
        click("车载冰箱")
        waitForText("加入购物车")
        compose.onNodeWithContentDescription("分享").performClick()
        click("复制链接")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only checks that some text was copied, not its value.
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.isNotBlank() == true }
    }

    // Job 3 and 4: the cart changes a quantity, deletes a line and checks out the rest into an unpaid order.
    @Test
    fun cartEditsAndChecksOutIntoAnOrder() {
        synchronized(server.state) {
            // getValue throws if user 2 has no cart list; a second line, cid 7 for pid 3, is added
            // so that one line remains after cid 1 is deleted.
            server.state.carts().lines.getValue(2) += JsonObject().apply { addProperty("cid", "7"); addProperty("pid", 3); addProperty("number", 1) }
        }
        signIn(2)
        openShop()
        compose.onNodeWithContentDescription("购物车").performClick()
        waitForText("联名钥匙扣")
        compose.onAllNodes(hasText("+")).onFirst().performClick()
        // The wait expects 3, one more than the quantity line cid 1 starts with.
        waitUntil { cart.first { it.str("cid") == "1" }.int("number") == 3 }
        click("编辑")
        // Clicks the second node described as selected in edit mode.
        compose.onAllNodes(hasContentDescription("已选中"))[1].performClick()
        click("删除")
        waitForText("确认删除")
        // The second delete confirms the dialog, whose button is the last match.
        click("删除")
        waitUntil { cart.none { it.str("cid") == "1" } }
        click("全选")
        click("结算")
        waitForText("小明  13800000002")
        click("提交订单")
        waitForText("立即支付")
        // single() also proves that the checkout created exactly one order.
        val order = synchronized(server.state) { server.state.shopOrders().single() }
        assertEquals(11, order.int("odrstat"))
        // The amount is the 59 of the one remaining line, and the cart is emptied by the checkout.
        assertEquals(59.0, order.get("payamt").asDouble, 0.0)
        assertEquals(emptyList<JsonObject>(), cart)
    }

    // Job 5: the payment sheet hands the order to WeChat Pay; it can't start here, so the order stays unpaid.
    @Test
    fun payingWithoutWechatLeavesTheOrderUnpaid() {
        signIn(2)
        val okey = placeOrder()
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("order_list"))
        click("立即支付")
        waitForText("选择支付方式")
        // The first pay button is on the order card and this one is in the payment sheet, which
        // the last-match click reaches.
        click("立即支付")
        waitForText("请先安装微信应用", substring = true)
        waitForText("支付未完成")
        // Status 11 is the same value a newly placed unpaid order has in the checkout test, so the
        // failed payment left the order unchanged.
        assertEquals(11, synchronized(server.state) { server.state.shopOrders().first { it.str("okey") == okey }.int("odrstat") })
    }

    // Job 6: my orders (from the shop page) by state; an unpaid order is cancelled; a paid one (marked by the test)
    // shows in its detail, whose back leads to the list again.
    @Test
    fun ordersListByStateCancelAndShowTheDetail() {
        signIn(2)
        val cancelled = placeOrder()
        val paid = placeOrder()
        // Only the second order is marked paid, so each status tab below has one of the two.
        synchronized(server.state) { server.state.markShopOrderPaid(paid) }
        openShop()
        waitInList("我的订单")
        click("我的订单")
        tab("待付款")
        waitForText("订单号 $cancelled")
        click("取消订单")
        // Cancelling moves the order's status from 11 to 41.
        waitUntil { synchronized(server.state) { server.state.shopOrders().first { it.str("okey") == cancelled }.int("odrstat") } == 41 }
        // The cancel reloads the list; a tab picked before that answer would get the old tab's list.
        waitUntil { compose.onAllNodesWithText("订单号 $cancelled").fetchSemanticsNodes().isEmpty() }
        tab("待发货")
        click("订单号 $paid")
        waitForText("订单详情")
        waitForText("文三路 100 号", substring = true)
        click("返回")
        waitUntil { "订单详情" !in screenTexts() }
        waitForText("订单号 $paid")
    }

    // A push's product and order routes open the product detail and the order detail over the home tab.
    @Test
    fun pushedProductAndOrderRoutesOpenTheirPages() {
        signIn(2)
        val order = placeOrder()
        launch()
        // Product 2 is the one whose detail shows the fridge, as in the detail test.
        PushRouter.openRoute(PushRoute.OpenProduct(2))
        waitForText("车载冰箱")
        waitForText("加入购物车")
        PushRouter.openRoute(PushRoute.OpenOrder(order))
        waitForText("订单详情")
        waitForText("文三路 100 号", substring = true)
    }

    /**
     * Goes from the cart to checkout, taps the current address row to open the picker and then
     * opens the add form.
     */
    private fun openAddressFormAtCheckout() {
        signIn(2)
        openShop()
        compose.onNodeWithContentDescription("购物车").performClick()
        click("结算")
        click("小明  13800000002")
        compose.onNodeWithContentDescription("添加地址").performClick()
    }

    // Job 7: at checkout a new address is refused without a name, then saved and picked.
    @Test
    fun checkoutAddsAnAddressAndPicksIt() {
        openAddressFormAtCheckout()
        // Saving the empty form raises a notice dialog instead of a request.
        click("保存")
        waitForText("提示")
        click("确定")
        // The first text field takes the name, the second the phone and the last the street
        // detail.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("小红")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("13800000003")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("天目山路 1 号")
        click("保存")
        waitUntil { synchronized(server.state) { server.state.shopAddresses().any { it.str("recver") == "小红" } } }
        // The form's own field shows 小红 too (and takes clicks): wait for the picker's row, which is no text field.
        val row = hasText("小红") and hasClickAction() and !hasSetTextAction()
        waitUntil { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("小红  13800000003")
    }

    // Job 7: smart fill takes name, phone, region and detail from the clipboard; the detail keeps all its characters.
    @Test
    fun checkoutAddsAnAddressBySmartFill() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("address", "小红 13800000003 浙江省杭州市西湖区人民路1号"))
        openAddressFormAtCheckout()
        click("一键智能填充")
        click("保存")
        // The lambda reads the server again on every call, so the wait and the assert both see the
        // latest rows.
        val saved = { synchronized(server.state) { server.state.shopAddresses().firstOrNull { it.str("recver") == "小红" } } }
        waitUntil { saved() != null }
        // The region part of the pasted text is left out of recdtl, and the rest keeps every
        // character.
        assertEquals("人民路1号", saved()!!.str("recdtl"))
    }

    // Job 1: the accessories shop (opened by its route) narrows by category; a product goes to the cart with its
    // default spec, its quantity is raised, and the cart bar follows.
    @Test
    fun accessoriesAddTheDefaultSpecAndRaiseTheQuantity() {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("accessories"))
        waitForText("全景天幕遮阳帘")
        click("车载电器")
        waitUntil { "全景天幕遮阳帘" !in screenTexts() }
        click("车载冰箱")
        click("加入购物车")
        // Without a spec choice the line gets spec id 21, where the 25L pick in the detail test
        // stored 22.
        waitUntil { cart.any { it.str("pid") == "2" && it.str("apids") == "21" } }
        click("+")
        waitUntil { cart.first { it.str("pid") == "2" }.int("number") == 2 }
        // The cart bar's total count is matched as part of its text.
        waitForText("共4件", substring = true)
    }

    // Job 4: without an address the order is refused before it is sent.
    @Test
    fun checkoutWithoutAnAddressIsRefused() {
        synchronized(server.state) {
            // User 3's cart is replaced with one line, and since user 3 has no address the
            // checkout page offers to add one.
            server.state.carts().lines[3] = mutableListOf(JsonObject().apply { addProperty("cid", "8"); addProperty("pid", 3); addProperty("number", 1) })
        }
        signIn(3)
        openShop()
        compose.onNodeWithContentDescription("购物车").performClick()
        click("结算")
        waitForText("添加收货地址")
        click("提交订单")
        waitForText("请选择收货地址")
        // The order is refused on the client, so the server holds no orders at all.
        assertEquals(0, synchronized(server.state) { server.state.shopOrders().size })
    }
}
