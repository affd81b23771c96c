/*
 * Runs the profile screen's user jobs through the Compose tree on Robolectric. Each test signs in
 * a user ID, drives the UI and then checks the outcome in the shared server state, in UserSession
 * or in other app singletons. The helpers build on one another: openProfile signs in, launches and
 * taps the profile tab, and click waits, scrolls, clicks and idles. Picker and camera results are
 * answered through the activity shadow with files written to the cache. Gallery saves are recorded
 * by GalleryProvider, which must be installed before the save it should catch. Every read of
 * server.state takes that object's lock.
 */
package com.dalrorel.ty.profile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.stubs.server.MessageState
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.profile
import com.dalrorel.ty.stubs.server.recordVisit
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PublishNotificationManager
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The qualifier gives every test a 400dp by 1600dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileJobsTest : AppTest() {
    // Overlays that an earlier test left up (their hide timers went with its looper) would cover the screen's top.
    @Before
    fun clearOverlays() {
        NotificationManager.hideNotification()
        PublishNotificationManager.hideOverlay()
    }

    /**
     * The wait on the "特友号：" line with this uid ties the return to this user's profile having
     * rendered, not just to the tab switch.
     */
    private fun openProfile(uid: Long) {
        signIn(uid)
        launch()
        click("我的")
        waitForText("特友号：$uid")
    }

    /**
     * This helper doubles as a wait: it fails only if the text never appears, so tests also use it
     * to await toasts and results.
     */
    private fun click(text: String) {
        waitForText(text)
        // When several nodes carry the text, the first is taken. performScrollTo throws for a node
        // outside any scrollable container; runCatching drops that failure, so the click still
        // goes ahead.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    /**
     * With autoAdvance off, nothing moves on its own. Each of the 60 rounds advances the Compose
     * clock by one frame and then runs the main looper's pending tasks, which lets a dialog open
     * or close.
     */
    private fun stepFrames() = repeat(60) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * getValue throws if the uid has no user, which fails the test rather than returning null. The
     * lock on server.state matches every other access to that state in these tests.
     */
    private fun user(uid: Long) = synchronized(server.state) { server.state.users.getValue(uid) }

    /** Answers the picker or camera that the screen started, as the system would. */
    private fun answerStartedActivity(data: Intent) {
        // Needs a launched activity, because scenario must be non-null.
        // nextStartedActivityForResult removes the request from the shadow's queue, so each call
        // answers the next pending request exactly once.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
        idle()
    }

    /**
     * Writes the bytes into the app's cache directory, replacing any earlier file of that name,
     * and returns the file: URI that the picker result carries.
     */
    private fun fileWith(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    // Job 1: my profile shows my counts, posts and liked posts; a liked post opens.
    @Test
    fun myProfileShowsPostsAndLikedPosts() {
        openProfile(2)
        waitForText("周末自驾去海边")
        click("喜欢")
        // Opening the liked post is confirmed by the comment hint "说点什么…", the same marker the
        // other tests use for a post page.
        click("新车提车啦")
        waitForText("说点什么…")
    }

    // Job 1: the Douyin tab of an account bound to Douyin shows what the card service answers (the stand-in refuses).
    @Test
    fun douyinTabShowsTheCardServiceAnswer() {
        openProfile(3)
        click("抖音")
        waitForText("Douyin card service is not available")
    }

    // Job 2: every edit saves the whole profile: avatar upload, city, sex, Xiaohongshu link, nickname (auto-save).
    @Test
    fun editProfileSavesEachField() {
        openProfile(2)
        click("编辑资料")
        // The avatar is found by its content description. The album option then starts an activity
        // for result, which answerStartedActivity answers with the three-byte file.
        compose.onNodeWithContentDescription("头像").performClick()
        click("从相册选择")
        answerStartedActivity(Intent().setData(fileWith("avatar.png", byteArrayOf(1, 2, 3))))
        // Each save refreshes the session when the server answers; a save started before that is skipped, so each step
        // waits for the session's copy.
        waitUntil { UserSession.userInfo?.avatar?.startsWith(server.fileUrl) == true }
        // A dialog's text field takes the focus and its cursor blinks for ever: the clock is stepped by hand meanwhile.
        compose.mainClock.autoAdvance = false
        // Clicked directly rather than through click(), so no idle() runs while the clock is held.
        // stepFrames then lets the dialog open.
        compose.onNodeWithText("城市").performClick()
        stepFrames()
        // The dialog's field is found by its current value, the old city, and replaced as a whole.
        compose.onNode(hasSetTextAction() and hasText("杭州")).performTextReplacement("宁波")
        // hasAnyAncestor(isDialog()) restricts the match to the button inside the dialog, so no
        // other "保存" on the page can be matched.
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        stepFrames()
        // Automatic advance returns only after the save has had its 60 stepped frames; from here,
        // click() and waitUntil work as before.
        compose.mainClock.autoAdvance = true
        waitUntil { UserSession.userInfo?.city == "宁波" }
        click("性别")
        click("女")
        // The session stores sex as a string, and choosing "女" must lead to "2".
        waitUntil { UserSession.userInfo?.sex == "2" }
        click("小红书主页")
        // The typed text is a full profile URL. The wait below expects the stored ID to be its
        // last path segment.
        compose.onNode(hasSetTextAction()).performTextInput("https://www.xiaohongshu.com/user/profile/5f1e2d3c4b5a69788796a5b4")
        click("保存")
        waitUntil { user(2).str("xiaohongshu_user_id") == "5f1e2d3c4b5a69788796a5b4" }
        // Emptying the field by editing removes the link and its ID.
        waitUntil { UserSession.userInfo?.xiaohongshuUserId == "5f1e2d3c4b5a69788796a5b4" }
        click("小红书主页")
        compose.onNode(hasSetTextAction()).performTextClearance()
        click("保存")
        // Both columns are compared with "", so after the clear they must be present and empty; a
        // null would not match.
        waitUntil { user(2).str("xiaohongshu_user_id") == "" && user(2).str("xiaohongshu_url") == "" }
        waitUntil { UserSession.userInfo?.xiaohongshuUserId.isNullOrEmpty() }
        // No save is clicked for the nickname: the wait expects the server row to change from the
        // text replacement alone.
        compose.onNode(hasText("小明") and hasSetTextAction()).performTextReplacement("小明明")
        waitUntil { user(2).str("uname") == "小明明" }
    }

    // Job 3: the author of a post opened in home: their page records my visit, follows and unfollows, and starts a chat.
    @Test
    fun userPageFromAPostFollowsAndStartsAChat() {
        signIn(2)
        // Launched with a deep link, so the post page opens first without tapping through home.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("tyapp://post?post_id=2")))
        waitForText("说点什么…")
        // Several nodes carry the name; onLast is the one expected to open the author's page.
        compose.onAllNodesWithText("小红").onLast().performClick()
        waitForText("特友号：3")
        // The post's own follow button stays below the page: the page's is the last one, enabled once its status loaded.
        waitUntil { compose.onAllNodesWithText("关注").onLast().fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
        compose.onAllNodesWithText("关注").onLast().performClick()
        // One wait covers both the follow pair and the visit that opening the page recorded. Both
        // are keyed as the pair (2, 3): user 2 acting on user 3.
        waitUntil { synchronized(server.state) { (2L to 3L) in server.state.follows && (2L to 3L) in server.state.profile().visits } }
        waitForText("已关注")
        // After the follow, the button reads "已关注". Clicking the last such node undoes the follow,
        // which the next wait checks on the server.
        compose.onAllNodesWithText("已关注").onLast().performClick()
        waitUntil { synchronized(server.state) { (2L to 3L) !in server.state.follows } }
        click("私信")
        // The chat takes the place of the post and the user page: its field is then the only one.
        waitUntil { compose.onAllNodesWithText("发消息").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("一起去海边吗")
        click("发送")
        // The message must carry this content with sender 2, the signed-in user.
        waitUntil { messages().messages.any { it.str("content") == "一起去海边吗" && it.long("sender_id") == 2L } }
    }

    /**
     * Reads the "messages" part as a MessageState under the state's lock, giving the message and
     * member lists that the chat and group tests check.
     */
    private fun messages() = synchronized(server.state) { server.state.part("messages") { MessageState(it) } }

    // Job 4: who I follow, my visitors, and my card saved to the gallery.
    @Test
    fun followListVisitorsAndUserCard() {
        // Records user 3 as a visitor of user 2 before launch, so the visitors list has "小红" when
        // it first loads.
        synchronized(server.state) { recordVisit(server.state, 3, 2) }
        // Installed before the app opens, so the card's save reaches this provider.
        val gallery = GalleryProvider.install()
        openProfile(2)
        click("关注")
        waitForText("特友管理员")
        compose.onNodeWithContentDescription("返回").performClick()
        click("访客")
        waitForText("小红")
        compose.onNodeWithContentDescription("返回").performClick()
        click("我的名片")
        click("保存图片")
        // Here click() first waits for the "保存成功" text, which confirms that the save finished
        // before the provider is checked.
        click("保存成功")
        // single() fails unless exactly one row was inserted. The display name must carry the
        // card's file-name prefix.
        assertTrue(gallery.saved.single().getAsString("_display_name").startsWith("dalrorel_usercard_"))
    }

    // Job 5: settings: theme sheet, manual update check, account switch, logout.
    @Test
    fun settingsThemeUpdateCheckAccountsAndLogout() {
        // Signing in user 3 and then user 2 (through openProfile) leaves both accounts stored,
        // which the switch and the final assertion rely on.
        signIn(3)
        openProfile(2)
        click("设置")
        click("外观")
        click("浅色模式")
        // The light option must set themeMode to 0.
        assertEquals(0, ThemeManager.themeMode)
        click("关于特友")
        click("检查更新")
        waitForText("当前已是最新版本 2.8.2")
        compose.onNodeWithContentDescription("返回").performClick()
        // Two back presses leave the about page and then settings, returning to the profile, where
        // the menu holds the account switch.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        click("切换账号")
        click("小红")
        waitUntil { UserSession.currentUserId == 3L }
        waitForText("特友号：3")
        click("设置")
        click("退出登录")
        click("确定")
        waitUntil { !UserSession.isLoggedIn }
        assertTrue(LoginCoordinator.showLoginSheet)
        // Logout keeps both stored accounts, with 3, the account switched to, first.
        assertEquals(listOf(3L, 2L), AccountManager.accounts.value.map { it.id })
    }

    // Job 5: the plate that a licence photo carries binds to me and shows in my profile.
    @Test
    fun licensePlateBindsFromAPhoto() {
        openProfile(2)
        click("编辑资料")
        click("车牌")
        waitForText("拍摄行驶证识别车牌")
        // The capture control is matched as the clickable node that sits beside the hint text.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("拍摄行驶证识别车牌"))).performClick()
        // The options dialog: take a photo, or pick one from the album.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        // The file holds UTF-8 text rather than image data. The waits expect the plate inside it
        // to reach user 2's carnumber column and then the screen.
        answerStartedActivity(Intent().setData(fileWith("licence.jpg", "行驶证 号牌号码 沪A12345".toByteArray())))
        waitUntil { user(2).str("carnumber") == "沪A12345" }
        waitForText("沪A12345")
    }

    // Job 6: a group's QR code in a picked image (decoded with ZXing): its preview, and joining opens the group chat.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannerJoinsTheGroupOfAPickedQrCode() {
        // Native graphics mode lets setPixel and compress produce real pixel data for the decode.
        // The matrix holds 240 by 240 cells, and each true cell becomes a black pixel.
        val matrix = QRCodeWriter().encode("dalrorel://group/301", BarcodeFormat.QR_CODE, 240, 240)
        val qr = File(app.cacheDir, "qr.png")
        Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }.compress(Bitmap.CompressFormat.PNG, 100, qr.outputStream())
        openProfile(3)
        compose.onNodeWithContentDescription("扫一扫").performClick()
        click("从相册选择")
        answerStartedActivity(Intent().setData(Uri.fromFile(qr)))
        click("加入群聊")
        // The join is confirmed on the server by a member row with team 301, the number in the QR
        // text, and uid 3.
        waitUntil { messages().members.any { it.long("team_id") == 301L && it.long("uid") == 3L } }
        // Any text field showing is taken as the group chat having opened.
        waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    // Job 7: the invite page shows my code and invited friends; a poster is made and saved.
    @Test
    fun invitePageShowsFriendsAndSavesPoster() {
        // The invite row makes user 2 the inviter of user 3 before launch, so the invite page
        // lists "小红".
        synchronized(server.state) {
            server.state.invites += JsonObject().apply { addProperty("inviter", 2); addProperty("invitee", 3); addProperty("atime", "2024-06-01 10:00:00") }
        }
        val gallery = GalleryProvider.install()
        openProfile(2)
        click("邀请好友")
        waitForText("我的邀请码 XMNG2")
        waitForText("小红")
        click("生成海报")
        click("保存到相册")
        waitForText("保存成功")
        // The poster save must produce exactly one gallery insert.
        assertEquals(1, gallery.saved.size)
    }

    // Job 8: my wallet: balance, a pending reward claimed, a task completed.
    @Test
    fun walletClaimsRewardAndCompletesTask() {
        openProfile(2)
        click("我的钱包")
        waitForText("每日签到奖励")
        click("领取")
        // The toasts report 5 and then 10 coins, so balances of 5 and then 15 mean user 2 starts
        // at 0.
        waitUntil { user(2).int("balance") == 5 }
        waitForText("获得 5 特友币")
        // The wallet skips a reload asked for while one runs: the task waits for the claim's reload to show the reward claimed.
        waitUntil { compose.onAllNodesWithText("领取").fetchSemanticsNodes().isEmpty() }
        click("去完成")
        waitUntil { user(2).int("balance") == 15 }
        waitForText("获得 10 特友币")
        waitForText("15") // the balance at the top, at once
    }

    // Job 9: an administrator opens behaviour analytics and user activity stats from settings.
    @Test
    fun adminOpensAnalyticsFromSettings() {
        // User 1 is the account whose settings show the administrator entries this test opens.
        openProfile(1)
        click("设置")
        click("行为分析")
        waitForText("总用户数")
        compose.onNodeWithContentDescription("返回").performClick()
        click("用户活跃统计")
        waitForText("今日活跃 (DAU)")
    }
}
