/*
 * Robolectric tests that drive the group-buy screens through Compose semantics against the stub
 * server and check what reaches `server.state`. The helpers find the topmost vertical list, scroll
 * it until a text exists, and tap the first node with a text once it shows. Tests seed or read
 * `server.state` only inside `synchronized(server.state)`. The order tests sign in before
 * `launch()`, and some create and pay an order through `apiService` and the stub before the UI
 * starts.
 */
package com.dalrorel.ty.groupbuy

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.dalrorel.ty.stubs.server.groupBuy
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyCreateOrderRequest
import kotlinx.coroutines.runBlocking
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupBuyJobsTest : AppTest() {
    /**
     * The last node with a vertical scroll range is taken to be the list on top, so a screen
     * opened over the home list is the one scrolled.
     */
    private fun list() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

    /**
     * `performScrollToNode` throws while no node matches, and `runCatching` turns that into false
     * so `waitUntil` keeps retrying until the item has loaded.
     */
    private fun waitInList(text: String) = waitUntil { runCatching { list().performScrollToNode(hasText(text)) }.isSuccess }

    private fun click(text: String) {
        waitForText(text)
        // The same text can appear on several nodes, and only the first is tapped.
        compose.onAllNodes(hasText(text)).onFirst().performClick()
    }

    /** Starts the app on the home tab's group-buy page. */
    private fun openGroupBuyTab() {
        launch()
        click("团购")
        // Waiting for a product served by the stub makes sure the tab's data has loaded before a
        // test taps anything.
        waitInList("精致洗车")
    }

    private val orders get() = server.state.groupBuy().orders

    // Job 1: the nearby list, its categories and the next page at the end of the list.
    @Test
    fun homeListsProductsByCategoryAndLoadsMore() {
        // The seeding runs under the state lock so the stub never reads the list while it grows;
        // it adds 24 products (gpid 2..25) from merchant 1 in category 保养.
        synchronized(server.state) {
            (2..25).forEach { i ->
                server.state.part("publish") { PublishState(it) }.groupBuys += JsonObject().apply {
                    addProperty("gpid", i); addProperty("mid", 1); addProperty("gname", "保养套餐$i")
                    addProperty("group_price", 99); addProperty("category", "保养")
                }
            }
        }
        openGroupBuyTab()
        // Reaching 保养套餐25 shows that the list loaded at least one more page past its first.
        waitInList("保养套餐25")
        waitInList("保养")
        // The first clickable node that exactly matches 保养 is the category filter, and its click
        // action is invoked directly.
        compose.onAllNodes(hasText("保养") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Once filtered, 精致洗车 (outside 保养) is gone and a seeded product shows.
        waitUntil { "精致洗车" !in screenTexts() && "保养套餐2" in screenTexts() }
    }

    // Job 2: the detail with its stocks, merchant and reviews; sharing copies the short word.
    @Test
    fun detailShowsStocksMerchantReviewsAndCopiesTheShareLink() {
        openGroupBuyTab()
        click("精致洗车")
        waitInList("SUV")
        waitInList("洗得很干净")
        compose.onNodeWithContentDescription("分享").performClick()
        click("复制链接")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying happens after the sheet action, so the clipboard is polled until its text starts
        // with the full-width yen sign.
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.startsWith("￥") == true }
        waitInList("车友洗车行")
        // The merchant name can appear more than once, and the last match is the one tapped.
        compose.onAllNodes(hasText("车友洗车行")).onLast().performClick()
        waitForText("营业时间 09:00-21:00")
    }

    // Job 3: an order of the chosen stock is created; WeChat Pay cannot start, so the order stays unpaid.
    @Test
    fun submittedOrderStaysUnpaidWhenThePaymentDoesNotHappen() {
        // User 2 signs in before the launch, so the order belongs to them.
        signIn(2)
        openGroupBuyTab()
        click("精致洗车")
        click("SUV")
        click("立即购买")
        // The button label carries the chosen stock's price, so this tap also checks that SUV was
        // selected.
        click("提交订单 ¥49.90")
        waitForText("支付订单")
        assertEquals(1, orders.size)
        // Only one order exists, and its `gsids` holds "2", the stock that was tapped.
        assertEquals("2", orders[0].str("gsids"))
        click("立即支付")
        waitForText("请先安装微信应用")
        // After the WeChat install prompt, the order's `pay_stat` is still 11.
        assertEquals(11, orders[0].int("pay_stat"))
    }

    // Job 4: my orders by state; a paid order (marked by the test) shows its use code.
    @Test
    fun paidOrderShowsItsUseCodeInMyOrders() {
        signIn(2)
        // The order is created through the API instead of the UI, and the stub then marks it paid
        // by its `gokey`.
        val gokey = runBlocking { DalrorelApplication.apiService.createGroupBuyOrder(GroupBuyCreateOrderRequest(1, "1")) }.data!!.gokey
        synchronized(server.state) { server.state.groupBuy().markPaid(gokey) }
        openGroupBuyTab()
        compose.onNodeWithContentDescription("团购订单").performClick()
        click("待使用")
        // The order row is matched by its quantity and paid-amount text.
        click("×1  实付 ¥39.90")
        waitForText(gokey)
        // The entry in `useCodes` appears only after the app requests it, and `getValue` on the
        // next line would throw before then.
        waitUntil { synchronized(server.state) { server.state.groupBuy().useCodes[gokey] } != null }
        waitForText(server.state.groupBuy().useCodes.getValue(gokey).str("code")!!)
    }

    // Job 5: the merchant (user 1) verifies a buyer's paid order from its orders (团购订单 on the profile); it becomes used.
    @Test
    fun merchantVerifiesAPaidOrder() {
        signIn(2)
        val gokey = runBlocking { DalrorelApplication.apiService.createGroupBuyOrder(GroupBuyCreateOrderRequest(1, "1")) }.data!!.gokey
        synchronized(server.state) { server.state.groupBuy().markPaid(gokey) }
        // The test switches to user 1, the merchant, once the buyer's order exists, and `launch()`
        // follows so the app starts as user 1.
        signIn(1)
        launch()
        click("我的")
        click("团购订单")
        waitForText("小明  ×1  实付 ¥39.90")
        // The first clickable 核销 node is the verify button of the only paid order.
        compose.onAllNodes(hasText("核销") and hasClickAction()).onFirst().performClick()
        click("确认")
        // The order's `order_stat` becomes 22 once the verify goes through.
        waitUntil { synchronized(server.state) { orders[0].int("order_stat") } == 22 }
    }
}
