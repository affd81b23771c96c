/*
 * Robolectric tests of the merchant centre, run as user 1 on a tall screen so more rows are laid
 * out at once. `paidOrder` creates an order as user 2 and marks it paid on the stub, then
 * `openMerchantPage` signs in as user 1 and opens a profile entry. Image and album pickers are
 * answered by `answerPicker` through the activity's shadow, and results are checked in
 * `server.state` under its lock.
 */
package com.dalrorel.ty.groupbuy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyCreateOrderRequest
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.stubs.server.groupBuy
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** The merchant centre on the profile of user 1 (runs shop 1): scan to verify, bills, product management. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MerchantJobsTest : AppTest() {
    private fun click(text: String) {
        waitForText(text)
        // `idle()` after the tap lets the screen settle before the next lookup.
        compose.onAllNodesWithText(text)[0].performClick()
        idle()
    }

    /** User 2 buys product 1 and the test marks it paid; answers the order key. */
    private fun paidOrder(): String {
        signIn(2)
        // The order is created through the API with `GroupBuyCreateOrderRequest(1, "1")`, and its
        // `gokey` identifies it on the stub.
        val gokey = runBlocking { DalrorelApplication.apiService.createGroupBuyOrder(GroupBuyCreateOrderRequest(1, "1")) }.data!!.gokey
        synchronized(server.state) { server.state.groupBuy().markPaid(gokey) }
        return gokey
    }

    private fun openMerchantPage(title: String) {
        // Signing in as user 1 comes after `paidOrder`, so the page opens as the merchant, not the
        // buyer.
        signIn(1)
        launch()
        click("我的")
        click(title)
    }

    /** Answers the picker that the screen started, as the system would. */
    private fun answerPicker(uri: Uri) {
        // `scenario` must hold a launched activity, and `!!` fails otherwise; the intent the
        // screen started is answered with RESULT_OK and the file URI as its data.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        idle()
    }

    /**
     * The order is looked up by `gokey` instead of by position, so other orders on the stub do not
     * matter.
     */
    private fun order(gokey: String) = synchronized(server.state) { server.state.groupBuy().orders.first { it.str("gokey") == gokey } }

    // Job 5: the buyer's use code, shown as a QR code and picked from the album, is verified; the order is used.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannerVerifiesABuyersUseCode() {
        // Native graphics mode makes the bitmap hold real pixels, so the screen can decode the QR
        // code from the picked file.
        val gokey = paidOrder()
        // The use code comes straight from the API, as the buyer's screen would receive it.
        val code = runBlocking { DalrorelApplication.apiService.generateGroupBuyUseCode(gokey) }.data!!.code
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240)
        val qr = File(app.cacheDir, "code.png")
        // Each module of the 240×240 matrix becomes one pixel, black when set and white otherwise,
        // and the bitmap is then written as a PNG to the cache.
        Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }.compress(Bitmap.CompressFormat.PNG, 100, qr.outputStream())
        openMerchantPage("扫码核销")
        click("从相册选择")
        answerPicker(Uri.fromFile(qr))
        waitForText("核销成功")
        waitForText("订单号 $gokey  ×1")
        // The order's `order_stat` becomes 22 once it is verified.
        org.junit.Assert.assertEquals(22, order(gokey).int("order_stat"))
    }

    // Job 5: a paid order shows in the day's bill (an unpaid one does not); the month's detail lists it with its order number.
    @Test
    fun billsListThePaidOrderAndItsMonth() {
        val gokey = paidOrder()
        // A second order, for "2", is left unpaid, and only the paid one is counted, which gives
        // 1笔.
        runBlocking { DalrorelApplication.apiService.createGroupBuyOrder(GroupBuyCreateOrderRequest(1, "2")) }
        openMerchantPage("货款账单")
        waitForText("1笔")
        // The day row is labelled by the pay date: `pay_time` epoch seconds are converted in the
        // system zone to a LocalDate, whose text is yyyy-MM-dd.
        click(Instant.ofEpochSecond(order(gokey).long("pay_time")!!).atZone(ZoneId.systemDefault()).toLocalDate().toString())
        waitForText("账单明细")
        click("精致洗车")
        waitForText("订单号 $gokey")
        // The cash part is ¥39.90 and the points part is 0.
        waitForText("现金 ¥39.90  积分 0 (¥0)")
    }

    // Job 5: the product list pages on at its end; a product's edit is saved to the server with a new main image.
    @Test
    fun productManagementEditsAProduct() {
        synchronized(server.state) {
            // These 24 extra products make the list longer than one page.
            server.state.part("publish") { PublishState(it) }.groupBuys += (2..25).map { i ->
                com.google.gson.JsonObject().apply { addProperty("gpid", i); addProperty("mid", 1); addProperty("gname", "保养套餐$i"); addProperty("group_price", 99) }
            }
        }
        openMerchantPage("商品管理")
        waitForText("保养套餐25")
        // The list is scrolled back to the first product so it can be tapped.
        waitUntil { runCatching { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast().performScrollToNode(hasText("精致洗车")) }.isSuccess }
        click("精致洗车")
        // The editor is ready once an editable field holds the product name.
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("精致洗车")).fetchSemanticsNodes().isNotEmpty() }
        // The file count is taken before the upload so that growth can be detected.
        val files = synchronized(server.state) { server.state.files.size }
        compose.onNodeWithContentDescription("商品主图").performClick()
        // The picked file holds the 64 bytes 0..63, and `waitUntil` then needs both a new stored
        // file and no 上传中... text.
        answerPicker(Uri.fromFile(File(app.cacheDir, "main.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }))
        waitUntil { synchronized(server.state) { server.state.files.size } > files && "上传中..." !in screenTexts() }
        // The first editable field holding the name is the one replaced.
        compose.onAllNodes(hasSetTextAction() and hasText("精致洗车"))[0].performTextReplacement("精致洗车 Plus")
        click("保存")
        waitUntil { synchronized(server.state) { server.state.part("publish") { PublishState(it) }.groupBuys.first { it.int("gpid") == 1 } }.str("gname") == "精致洗车 Plus" }
        // After saving, product 1 has a non-blank `imgsrc` along with its new name.
        org.junit.Assert.assertTrue(server.state.part("publish") { PublishState(it) }.groupBuys.first { it.int("gpid") == 1 }.str("imgsrc")!!.isNotBlank())
    }
}
