/*
 * Runs the push, link and app-state flows end to end against the stub backend, and checks the
 * results in the server's stored devices, app states, heartbeats, invites and behaviour events.
 * Each test signs in accounts or logs in through the UI, launches the app and then feeds push
 * messages by starting the push services or sending broadcasts. The app's screen and notifications
 * are driven with Compose test actions and Robolectric shadows. Server state is always read under
 * its own lock through stored(). The @Before step clears PushTokenManager's static state and any
 * notice left over from an earlier test.
 */
package com.dalrorel.ty.push

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.push.huawei.HuaweiPushService
import com.dalrorel.ty.push.oppo.OppoPushService
import com.dalrorel.ty.stubs.server.BackendState
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.sdk.PushTokens
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.utils.BehaviorEventType
import com.dalrorel.ty.utils.BehaviorTracker
import com.dalrorel.ty.utils.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PushJobsTest : AppTest() {
    /** PushTokenManager keeps an earlier test's preferences (and its stored token); a notice may still be up. */
    @Before
    fun resetPushStatics() {
        // The fields are private, so reflection opens them; the object itself is passed as the
        // receiver, and nulling both makes the next use rebuild them for the current application.
        listOf("appContext", "prefs").forEach { name ->
            PushTokenManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(PushTokenManager, null)
        }
        NotificationManager.hideNotification()
    }

    /**
     * The backend's thread changes the state while tests run, so every read holds the state's
     * lock.
     */
    private fun <T> stored(read: BackendState.() -> T): T = synchronized(server.state) { server.state.read() }
    /**
     * Rows are turned into pairs of uid and token and sorted by uid, so a comparison with a list
     * in uid order does not depend on insertion order.
     */
    private fun devices() = stored { devices.map { it.long("uid") to it.str("device_token") }.sortedBy { it.first } }

    private fun click(text: String) {
        waitForText(text)
        // Scrolling is attempted but may fail when the node is in no scrollable container, and the
        // first match is always the one clicked.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    // Job 1: from the start (consent given), a login by SMS code saves this install's FCM token for the account;
    // logging out removes the device.
    @Test
    fun loginSavesTheDeviceAndLogoutRemovesIt() {
        launch()
        // Starts the login flow; the steps below go through the code-login screens.
        LoginCoordinator.login()
        compose.onNodeWithText("手机号登录").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        idle()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13800000002")
        compose.onNodeWithText("获取验证码").performClick()
        waitForText("输入验证码")
        // The code is the one the stub server recorded for that number; the !! makes the test fail
        // if no code was sent.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(server.lastSmsCode("13800000002")!!)
        compose.onNodeWithText("登录").performClick()
        // The saved device must be the token PushTokens.issue gives this app on the fcm channel,
        // stored for uid 2 only.
        waitUntil { devices() == listOf(2L to PushTokens.issue(app, "fcm")) }

        click("我的")
        click("设置")
        click("退出登录")
        click("确定")
        waitUntil { devices().isEmpty() }
    }

    // Job 1: the FCM token of the start is saved for every live account with that account's token; an account switch
    // saves it again for the new active account (the old one reports offline); logging out removes the device of that
    // account and reports it offline.
    @Test
    fun pushTokenIsSavedForEveryAccountAndRemovedOnLogout() {
        // Account 2 is signed in last and is the active account, which the check of active_uid
        // below depends on.
        signIn(3)
        signIn(2)
        launch()
        val token = PushTokens.issue(app, "fcm")
        waitUntil { devices() == listOf(2L to token, 3L to token) }
        assertTrue(stored { devices.all { it.long("active_uid") == 2L } })

        click("我的")
        compose.onNodeWithContentDescription("菜单").performClick()
        click("切换账号")
        click("小红")
        // After the switch every device row names uid 3 as active, and the app-state records show
        // 2 inactive and 3 active.
        waitUntil { stored { devices.all { it.long("active_uid") == 3L } && appStates[2L]?.int("is_active") == 0 && appStates[3L]?.int("is_active") == 1 } }

        click("设置")
        click("退出登录")
        click("确定")
        // Logging out removes only uid 3's row, so the shared token stays saved for uid 2, and uid
        // 3 is reported inactive.
        waitUntil { devices() == listOf(2L to token) && stored { appStates[3L]?.int("is_active") == 0 } }
    }

    // Job 2: the channel follows the device's maker: on a vivo device the vivo client's token is saved, once; another
    // channel's token is not.
    @Test
    fun vendorChannelFollowsTheDeviceMaker() {
        // The manufacturer is set before sign-in and launch so the app picks the channel at start.
        ShadowBuild.setManufacturer("vivo")
        signIn(2)
        launch()
        // HuaweiPushService delivers a token for a channel the device does not use; the wait below
        // holds only if that token is never saved.
        Robolectric.buildService(HuaweiPushService::class.java, Intent().putExtra("token", "hms-1")).create().startCommand(0, 1)
        waitUntil { devices() == listOf(2L to PushTokens.issue(app, "vivo")) }
    }

    // Job 3: a push received in the foreground shows an in-app card; its tap opens the chat the payload names.
    @Test
    fun foregroundPushShowsACardThatOpensTheChat() {
        signIn(1)
        launch()
        // tartype 7 with session_id 101 names a chat session, and the card's text comes from body.
        val data = mapOf("title" to "小明", "body" to "发来一条新消息", "tartype" to "7", "session_id" to "101", "sender_id" to "2", "sender_name" to "小明")
        // Wrapped in a HashMap because an Intent extra needs a Serializable map.
        Robolectric.buildService(TyFirebaseMessagingService::class.java, Intent().putExtra("data", HashMap(data))).create().startCommand(0, 1)
        click("发来一条新消息")
        // This text is a message inside the opened chat, which shows the tap reached the session.
        waitForText("这周末有空吗")
    }

    // Jobs 3 and 4: a push received in the background posts a system notification; its tap hands the payload to the
    // running MainActivity (onNewIntent), which opens the post.
    @Test
    fun backgroundPushPostsANotificationWhoseTapOpensThePost() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(2)
        // Dropping the activity to CREATED puts the app in the background, which makes a push post
        // a notification rather than show a card.
        launch().moveToState(Lifecycle.State.CREATED)
        val push = Intent().putExtra("data", """{"push_type":"post","post_id":"2"}""").putExtra("title", "小红发布了新帖子").putExtra("body", "新车提车啦")
        Robolectric.buildService(HuaweiPushService::class.java, push).create().startCommand(0, 1)
        // single() also fails if the push posted more than one notification.
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("小红发布了新帖子", notification.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped in the notification's PendingIntent, which is what a
        // tap would deliver.
        val tapped = shadowOf(notification.contentIntent).savedIntent
        // The activity is resumed before the tapped Intent reaches onNewIntent on the main thread.
        scenario!!.moveToState(Lifecycle.State.RESUMED).onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapped) }
        waitForText("条评论", substring = true)
    }

    // Job 3: the Xiaomi, OPPO and vivo receivers hand their messages on; in the background each one is a notification.
    @Test
    fun vendorReceiversPostTheirMessages() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(2)
        launch().moveToState(Lifecycle.State.CREATED)
        fun notified(title: String) = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == title }
        // setPackage makes the broadcast explicit, so only this app's receiver gets it.
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName).putExtra("content", """{"title":"小米推送"}"""))
        waitUntil { notified("小米推送") }
        // Unlike the broadcasts, this check runs straight after startCommand without waiting, so
        // the service must post during that call.
        Robolectric.buildService(OppoPushService::class.java, Intent().putExtra("data_extra", """{"title":"OPPO推送"}""")).create().startCommand(0, 1)
        assertTrue(notified("OPPO推送"))
        app.sendBroadcast(Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.packageName).putExtra("notification_clicked", true).putExtra("title", "vivo推送"))
        waitUntil { notified("vivo推送") }
    }

    // Job 4: a web link that opens the app shows the user it names; a direct target of the wallet opens it.
    @Test
    fun linksOpenTheUserAndTheWallet() {
        signIn(2)
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-host.example/user/3")))
        // This text appears only on the profile of user 3, the id at the end of the link.
        waitForText("特友号：3")
        PushRouter.openDirectTarget("my_wallet")
        waitForText("特友币余额")
    }

    // Job 5: an invite link opened while logged in is submitted at once.
    @Test
    fun inviteLinkWhileLoggedInIsSubmitted() {
        signIn(3)
        // The wait shows that invite code XMNG2 belongs to user 2, who becomes the inviter of the
        // signed-in user 3.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("tyapp://invite/XMNG2")))
        waitUntil { stored { invites.any { it.long("invitee") == 3L && it.long("inviter") == 2L } } }
    }

    // Job 6: the app reports itself online with heartbeats while in front; a tracked event is sent in the batch
    // that going to the background flushes, and the app reports itself offline.
    @Test
    fun appStateHeartbeatAndBehaviourReachTheServer() {
        signIn(2)
        launch()
        // Needs both an active app state and a heartbeat whose device_fingerprint is exactly 64
        // characters long.
        waitUntil { stored { appStates[2L]?.int("is_active") == 1 && heartbeats.any { it.long("uid") == 2L && it.str("device_fingerprint")?.length == 64 } } }
        BehaviorTracker.track(BehaviorEventType.BrowsePageView, mapOf("page" to "home"))
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // The tracked event appears on the server only after the move to the background, together
        // with the inactive state.
        waitUntil { stored { appStates[2L]?.int("is_active") == 0 && behaviorEvents.any { it.long("uid") == 2L && it.str("event_type") == "browse.page_view" } } }
    }
}
