/*
 * Drives the login sheet through MainActivity for each sign-in method and checks the result both
 * in the app's session objects and in the BackendServer state. Each test starts the app and opens
 * the sheet with openSheet. It then fills fields found by index through field, and polls with
 * waitForText or waitUntil, because every step is a round trip to the server. Assertions read
 * server.state directly, so a pass means the server stored the session, user fields or invite, not
 * only that the screen moved on.
 */
package com.dalrorel.ty.start

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.douyinapi.DouyinEntryActivity
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /**
     * Opens the sheet through LoginCoordinator, taps the method by its label and accepts the
     * agreement prompt. The idle lets the method's form compose before the caller's first finder
     * runs.
     */
    private fun openSheet(method: String) {
        LoginCoordinator.login()
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("同意并继续").performClick()
        idle()
    }

    /**
     * The index counts every editable node on screen in tree order, so its meaning depends on the
     * current form. The phone code step shows one field, so the code goes into field(0). The
     * Douyin binding form shows mobile and code together, as field(0) and field(1).
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    // Job 8: phone number and SMS code; empty input is refused by the server's answer; the session is saved and
    // survives a restart.
    @Test
    fun phoneLoginSavesTheSession() {
        launch()
        openSheet("手机号登录")
        compose.onNodeWithText("获取验证码").performClick()
        // An empty mobile still reaches the server, and the sheet shows the server's
        // missing-parameter message.
        waitForText("缺少参数: mobile")
        field(0).performTextInput("13800000002")
        compose.onNodeWithText("获取验证码").performClick()
        waitForText("输入验证码")
        compose.onNodeWithText("登录").performClick()
        waitForText("验证码错误")
        // Logging in with the empty field was refused above. lastSmsCode reads the code the server
        // recorded for this mobile, and !! fails the test if none was sent.
        field(0).performTextInput(server.lastSmsCode("13800000002")!!)
        compose.onNodeWithText("登录").performClick()
        waitUntil { UserSession.isLoggedIn && !LoginCoordinator.showLoginSheet }
        // The token saved by tokenManager must map to uid 2 in the server's sessions, so this
        // mobile belongs to seeded user 2.
        assertEquals(2L, server.state.sessions[DalrorelApplication.tokenManager.getToken()])

        // restart drops the in-memory user info and rebuilds the session from saved preferences,
        // so both checks below read persisted values.
        restart()
        assertEquals(2L, UserSession.currentUserId)
        assertEquals(2L, server.state.sessions[UserSession.getToken()])
    }

    // Job 8: WeChat is not installed here, so its login stops with the SDK's error path.
    @Test
    fun weChatLoginWithoutWeChatShowsTheError() {
        launch()
        openSheet("微信登录")
        waitForText("请先安装微信")
        assertFalse(UserSession.isLoggedIn)
    }

    // Job 8: Douyin's reply reaches DouyinEntryActivity; an unbound Douyin account binds a phone number by SMS.
    @Test
    fun douyinLoginBindsAPhoneNumber() {
        // Registering the package makes the Douyin app count as installed. The reply intent below
        // carries an auth code the server issued for an openid not yet bound to a user.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })
        launch()
        openSheet("抖音登录")
        val reply = Intent(app, DouyinEntryActivity::class.java)
            .putExtra("type", 2).putExtra("error_code", 0)
            .putExtra("auth_code", server.issueAuthCode("douyin", "dy-openid-new"))
        // Only onCreate runs, which is enough for the entry activity to take the reply intent.
        Robolectric.buildActivity(DouyinEntryActivity::class.java, reply).create()
        waitForText("绑定手机号")
        field(0).performTextInput("13900000009")
        compose.onNodeWithText("获取验证码").performClick()
        // Sending the code is asynchronous, so the test waits until the server has recorded one
        // before reading it.
        waitUntil { server.lastSmsCode("13900000009") != null }
        field(1).performTextInput(server.lastSmsCode("13900000009")!!)
        compose.onNodeWithText("绑定并登录").performClick()
        waitUntil { UserSession.isLoggedIn }
        val user = server.state.users.getValue(UserSession.currentUserId!!)
        assertEquals("dy-openid-new", user.str("douyin_openid"))
        assertEquals("13900000009", user.str("mobile"))
        // After the binding, no auth code for this openid remains on the server.
        assertNull(server.state.authCodes.values.firstOrNull { it.openid == "dy-openid-new" })
    }

    // Job 9: an invite link opened before login is submitted once the user logs in; a new account is then asked
    // for a nickname and picks a generated avatar, which the server stores.
    @Test
    fun afterLoginTheInviteIsSubmittedAndTheProfileSetUp() {
        // The invite link arrives while nobody is logged in; the invite is only expected on the
        // server after this new mobile logs in.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-host.example/invite/XMNG2")))
        openSheet("手机号登录")
        field(0).performTextInput("13900000001")
        compose.onNodeWithText("获取验证码").performClick()
        waitForText("输入验证码")
        field(0).performTextInput(server.lastSmsCode("13900000001")!!)
        compose.onNodeWithText("登录").performClick()
        // This mobile is not seeded, so the login creates a new account and the nickname prompt
        // follows.
        waitForText("你好特友，怎么称呼？")
        val uid = UserSession.currentUserId!!
        // The invite is submitted in the background and must name the new uid as invitee and
        // seeded user 2 as inviter.
        waitUntil { server.state.invites.any { it.long("invitee") == uid && it.long("inviter") == 2L } }

        field(0).performTextInput("阿特")
        compose.onNodeWithText("发送").performClick()
        waitForText("使用这个头像")
        compose.onNodeWithText("使用这个头像").performClick()
        waitForText("欢迎你，阿特")
        val user = server.state.users.getValue(uid)
        assertEquals("阿特", user.str("uname"))
        // The chosen avatar is stored under the server's file URL in a folder for this uid, and
        // the session's copy matches what the server stored.
        assertTrue(user.str("avatar")!!.startsWith(server.fileUrl + "avatar/$uid/"))
        assertEquals(user.str("avatar"), UserSession.userInfo?.avatar)
        assertFalse(AIAvatarCoordinator.showSheet)
    }
}
