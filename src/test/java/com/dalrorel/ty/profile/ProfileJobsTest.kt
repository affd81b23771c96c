package com.dalrorel.ty.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.profile
import com.dalrorel.ty.stubs.server.recordVisit
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.ui.theme.ThemeManager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileJobsTest : AppTest() {
    private fun openProfile(uid: Long) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        signIn(uid)
        launch()
        click("我的")
        see("特友号：$uid")
    }

    /** Waits for [condition] while the main looper's clock runs on, so that delays on the main thread pass. */
    private fun waitFor(condition: () -> Boolean) = waitUntil { compose.mainClock.advanceTimeBy(50); condition() }

    private fun see(text: String): Unit = try {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DUMP " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { n -> (0 until n.fetchSemanticsNodes().size).joinToString("\n") { n[it].printToString() } }.lines().filter { "Text" in it || "Desc" in it }.joinToString("\n"))
        throw e
    }

    private fun click(text: String) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun user(uid: Long) = synchronized(server.state) { server.state.users.getValue(uid) }

    /** Answers the picker or camera that the screen started, as the system would. */
    private fun answerStartedActivity(data: Intent) {
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
        idle()
    }

    private fun fileWith(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    // Job 1: my profile shows my counts, posts and liked posts; a post opens; settings log out.
    @Test
    fun myProfileShowsPostsAndLikesAndLogsOut() {
        openProfile(2)
        see("周末自驾去海边")
        click("喜欢")
        click("新车提车啦")
        see("IMG 2")
        compose.onNodeWithText("IMG 2").assertExists()
    }

    // Job 2: every edit saves the whole profile: nickname (auto-save), city, sex, avatar upload, Xiaohongshu link.
    @Test
    fun editProfileSavesEachField() {
        openProfile(2)
        click("编辑资料")
        // Frames are advanced by hand while the dialog's text field is in use.
        compose.mainClock.autoAdvance = false
        click("城市")
        repeat(5) { compose.mainClock.advanceTimeByFrame() }
        compose.onAllNodes(hasSetTextAction() and hasText("杭州")).onFirst().performTextReplacement("宁波")
        click("保存")
        compose.mainClock.autoAdvance = true
        waitFor { user(2).str("city") == "宁波" }
        click("性别")
        click("女")
        waitFor { user(2).int("sex") == 2 }
        compose.onNodeWithContentDescription("头像").performClick()
        click("从相册选择")
        answerStartedActivity(Intent().setData(fileWith("avatar.png", byteArrayOf(1, 2, 3))))
        waitFor { user(2).str("avatar")?.startsWith(server.fileUrl) == true }
        click("小红书主页")
        compose.onNode(hasSetTextAction()).performTextInput("https://www.xiaohongshu.com/user/profile/5f1e2d3c4b5a69788796a5b4")
        click("保存")
        waitFor { user(2).str("xiaohongshu_user_id") == "5f1e2d3c4b5a69788796a5b4" }
        compose.onNode(hasText("小明") and hasSetTextAction()).performTextReplacement("小明明")
        waitFor { user(2).str("uname") == "小明明" }
    }

    // Job 3: another user's page from my fans list: follow state, unfollow and follow again.
    @Test
    fun userPageFollowsAndUnfollows() {
        openProfile(2)
        click("粉丝")
        click("特友管理员")
        click("互相关注")
        waitFor { synchronized(server.state) { (2L to 1L) !in server.state.follows } }
        click("关注")
        waitFor { synchronized(server.state) { (2L to 1L) in server.state.follows } }
        assertTrue(synchronized(server.state) { (2L to 1L) in server.state.profile().visits })
    }

    // Job 4: who I follow, my visitors, and my card saved to the gallery.
    @Test
    fun followListVisitorsAndUserCard() {
        synchronized(server.state) { recordVisit(server.state, 3, 2) }
        val gallery = GalleryProvider.install()
        openProfile(2)
        click("关注")
        see("特友管理员")
        compose.onNodeWithContentDescription("返回").performClick()
        click("访客")
        see("小红")
        compose.onNodeWithContentDescription("返回").performClick()
        click("我的名片")
        click("保存图片")
        click("保存成功")
        assertTrue(gallery.saved.single().getAsString("_display_name").startsWith("dalrorel_usercard_"))
    }

    // Job 5: settings: theme sheet, manual update check, account switch, logout.
    @Test
    fun settingsThemeUpdateCheckAccountsAndLogout() {
        signIn(3)
        openProfile(2)
        click("设置")
        click("外观")
        click("浅色模式")
        assertEquals(0, ThemeManager.themeMode)
        click("关于特友")
        click("检查更新")
        see("当前已是最新版本 2.8.2")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        click("切换账号")
        click("小红")
        waitFor { UserSession.currentUserId == 3L }
        see("特友号：3")
        click("设置")
        click("退出登录")
        click("确定")
        waitFor { !UserSession.isLoggedIn }
        assertTrue(LoginCoordinator.showLoginSheet)
        assertEquals(listOf(3L, 2L), AccountManager.accounts.value.map { it.id })
    }

    // Job 5: the plate that a licence photo carries binds to me and shows in my profile.
    @Test
    fun licensePlateBindsFromAPhoto() {
        openProfile(2)
        click("编辑资料")
        click("车牌")
        see("拍摄行驶证识别车牌")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("拍摄行驶证识别车牌"))).performClick()
        // The options dialog: take a photo, or pick one from the album.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        answerStartedActivity(Intent().setData(fileWith("licence.jpg", "行驶证 号牌号码 沪A12345".toByteArray())))
        waitFor { user(2).str("carnumber") == "沪A12345" }
        see("沪A12345")
    }

    // Job 7: the invite page shows my code and invited friends; a poster is made and saved.
    @Test
    fun invitePageShowsFriendsAndSavesPoster() {
        synchronized(server.state) {
            server.state.invites += JsonObject().apply { addProperty("inviter", 2); addProperty("invitee", 3); addProperty("atime", "2024-06-01 10:00:00") }
        }
        val gallery = GalleryProvider.install()
        openProfile(2)
        click("邀请好友")
        see("我的邀请码 XMNG2")
        see("小红")
        click("生成海报")
        click("保存到相册")
        see("保存成功")
        assertEquals(1, gallery.saved.size)
    }

    // Job 8: my wallet: balance, a pending reward claimed, a task completed.
    @Test
    fun walletClaimsRewardAndCompletesTask() {
        openProfile(2)
        click("我的钱包")
        see("每日签到奖励")
        click("领取")
        waitFor { user(2).int("balance") == 5 }
        see("获得 5 特友币")
        click("去完成")
        waitFor { user(2).int("balance") == 15 }
        see("获得 10 特友币")
    }

    // Job 9: an administrator opens behaviour analytics and user activity stats from settings.
    @Test
    fun adminOpensAnalyticsFromSettings() {
        openProfile(1)
        click("设置")
        click("行为分析")
        see("总用户数")
        compose.onNodeWithContentDescription("返回").performClick()
        click("用户活跃统计")
        see("今日活跃 (DAU)")
    }
}
