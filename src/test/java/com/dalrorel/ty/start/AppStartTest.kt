/*
 * Checks the start sequence of the app end to end: privacy consent, initialisation, the launch
 * screen and its tap actions, the update dialog and install, simplified mode and the status bar
 * colours. Tests change the stub server's launch configs, app versions or switches before launch
 * and then watch the screen by text and content description. Launch-screen presence is judged by
 * the Launch Image and TY Logo descriptions. One test swaps the mock web server's dispatcher for
 * the whole test and restores it in a finally block, so later tests see normal answers.
 */
package com.dalrorel.ty.start

import com.dalrorel.ty.data.WeChatLoginManager
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.WindowCompat
import com.dalrorel.ty.stubs.server.BackendServer
import com.dalrorel.ty.stubs.server.BackendState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import com.dalrorel.ty.ui.common.WebViewActivity
import com.dalrorel.ty.ui.components.UnifiedExternalAppTarget
import com.dalrorel.ty.ui.components.unifiedExternalAppUrlCandidates
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.SimplifiedModeSettings
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.utils.PrivacyConsentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    // Job 1: with consent given, the start runs initAfterPrivacyConsent whole (the foreground observer and the heartbeat manager are
    // step) and the main screen shows its tabs.
    @Test
    fun startRunsTheInitialisationAfterConsentAndShowsTheMainScreen() {
        launch()
        waitForText("首页")
        // A heartbeat whose source is foreground reaches the server only once the initialisation
        // after consent has run.
        waitUntil { synchronized(server.state) { server.state.heartbeats.any { it.str("source") == "foreground" } } }
        assertFalse(WeChatLoginManager.isWeChatInstalled())
    }

    // Job 2: the first start asks for consent; rejecting closes the activity; accepting saves it and goes on; a
    // second start does not ask again.
    @Test
    fun privacyConsentIsAskedUntilAccepted() {
        launch(privacyAccepted = false)
        compose.onNodeWithText("不同意").performClick()
        // Rejecting consent finishes the activity.
        scenario!!.onActivity { assertTrue(it.isFinishing) }

        launch(privacyAccepted = false)
        compose.onNodeWithText("同意").performClick()
        waitForText("首页")
        assertTrue(PrivacyConsentManager.isAccepted(app))

        // The restart keeps the stored consent, so the dialog is not shown again.
        restart()
        waitForText("首页")
        compose.onNodeWithText("不同意").assertDoesNotExist()
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so it can be polled in waits.
     */
    private fun nodes(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes()

    /**
     * Sets the action on the first launch config before launch, so the launch screen reads it when
     * the app starts.
     */
    private fun tapLaunchScreenWithAction(type: String, value: String) {
        server.state.launchConfigs[0].addProperty("action_type", type)
        server.state.launchConfigs[0].addProperty("action_value", value)
        launch(launchScreen = true)
        waitUntil { nodes("Launch Image").isNotEmpty() }
        compose.onNodeWithContentDescription("Launch Image").performClick()
    }

    // Job 3: the server's switch shows the launch screen with the server's config; a tap runs its action (here an
    // in-app web page) and ends the launch screen.
    @Test
    fun launchScreenShowsTheServerConfigAndRunsItsTapAction() {
        tapLaunchScreenWithAction("webview", "https://sample-host.example/post/1")
        // The tap starts WebViewActivity and passes the config's url as its url extra.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals("https://sample-host.example/post/1", opened.getStringExtra("url"))
        // The TY Logo leaving the tree marks the end of the launch screen.
        waitUntil { nodes("TY Logo").isEmpty() }
    }

    // Job 3: a Taobao short link carries no product id: the tap opens the link itself, while an item link's id
    // still makes the app's product link.
    @Test
    fun launchScreenTaobaoShortLinkOpensTheLinkItself() {
        tapLaunchScreenWithAction("taobao", "https://m.tb.cn/h.5Xy3Abc")
        // A short link has no item id, so the started Intent's data is the link unchanged.
        assertEquals("https://m.tb.cn/h.5Xy3Abc", shadowOf(app).nextStartedActivity.dataString)
        // An item link's id, 12345 from i12345.htm, still yields the app's own product link among
        // the candidates.
        assertTrue("taobao://item.taobao.com/item.htm?id=12345" in
            unifiedExternalAppUrlCandidates(UnifiedExternalAppTarget.TAOBAO, "https://a.m.taobao.com/i12345.htm"))
    }

    // Job 3: a failed switch check shows the launch screen though the switch is off; a tap on a named page
    // opens that page where the app keeps it (here the profile's published activities).
    @Test
    fun failedSwitchCheckShowsTheLaunchScreenAndItsPageActionOpensThePage() {
        // The mock server is a private field of BackendServer, read by reflection so its
        // dispatcher can be wrapped.
        val web = BackendServer::class.java.getDeclaredField("web").apply { isAccessible = true }.get(server) as MockWebServer
        val dispatcher = web.dispatcher
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.contains("launch-screen-enabled")) MockResponse().setResponseCode(500) else dispatcher.dispatch(request)
        }
        try {
            server.state.launchConfigs[0].addProperty("action_type", "page")
            server.state.launchConfigs[0].addProperty("action_value", "my_published_activities")
            signIn(1)
            // The switch is off, yet the launch image is expected because the check failed.
            launch(launchScreen = false)
            waitUntil { nodes("Launch Image").isNotEmpty() }
            compose.onNodeWithContentDescription("Launch Image").performClick()
            waitForText("我的活动")
            waitForText("周末海边自驾")
        } finally {
            web.dispatcher = dispatcher
        }
    }

    // Job 3: an ad's skip button ends the launch screen before its time is up.
    @Test
    fun adLaunchScreenCanBeSkipped() {
        server.state.launchConfigs[0].addProperty("is_ad", 1)
        // An ad with 60 seconds before auto-enter can only end within the wait through the skip
        // button.
        server.state.launchConfigs[0].addProperty("auto_enter_seconds", 60)
        launch(launchScreen = true)
        waitUntil { nodes("Launch Image").isNotEmpty() }
        compose.onNodeWithText("跳过").performClick()
        waitUntil { nodes("TY Logo").isEmpty() }
    }

    // Job 3 (switch 0) and job 5: with the launch screen off the update check runs at once; the dialog's update
    // downloads the APK from the server, checks it and hands it to the system installer.
    @Test
    fun updateCheckFollowsTheLaunchScreenAndInstallsTheDownload() {
        val apk = "apk 2.8.3".toByteArray()
        server.state.files["apk/app.apk"] = BackendState.StoredFile(apk, "application/vnd.android.package-archive")
        // The record carries the APK's real size and lower-case hex SHA-256, so the app's check of
        // the download passes.
        server.state.appVersions += JsonParser.parseString("""{"version":"2.8.3","version_code":2803,"title":"特友 2.8.3",
            "update_items":["修复问题"],"is_enabled":1,"android_apk_url":"${server.fileUrl}apk/app.apk","android_apk_size":${apk.size},
            "android_apk_sha256":"${MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }}"}""").asJsonObject
        // Without install permission the app would not reach the system installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitForText("特友 2.8.3")
        // With the launch screen off, the update dialog appears without it.
        assertTrue(nodes("TY Logo").isEmpty())
        compose.onNodeWithText("• 修复问题").assertExists()
        compose.onNodeWithText("立即更新").performClick()
        waitForText("开始安装")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The download is saved under a name built from version_code 2803 and must hold exactly
        // the served bytes.
        assertTrue(File(app.cacheDir, "app_update/dalrorel_2803.apk").readBytes().contentEquals(apk))
        compose.onNodeWithText("特友 2.8.3").assertDoesNotExist()
    }

    // Job 4: the start waits on the server's simplified-mode switch before the main screen.
    @Test
    fun simplifiedModeIsLoadedAtStart() {
        server.state.simplifiedModes.getValue("OPPO").addProperty("base_enabled", 1)
        launch()
        // Checked straight after launch with no wait, so launch must already have loaded the
        // switch.
        assertTrue(SimplifiedModeSettings.isEnabled())
    }

    // Job 6: the status bar follows the app's theme mode, not the system's; system mode follows the system.
    @Test
    fun statusBarFollowsTheThemeMode() {
        launch()
        fun bar(): Pair<Int, Boolean> {
            idle()
            var result = 0 to false
            // The colour and light-icons flag are read on the activity's thread after the UI has
            // gone idle.
            scenario!!.onActivity { result = it.window.statusBarColor to WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            return result
        }
        // The default dark bar uses light icons, so isAppearanceLightStatusBars is false.
        assertEquals(0xFF101010.toInt() to false, bar())
        ThemeManager.setLightMode()
        assertEquals(0xFFF2F2F7.toInt() to true, bar())
        // The night qualifier makes the system dark, so system mode, applied again by the restart,
        // gives the dark bar.
        RuntimeEnvironment.setQualifiers("+night")
        ThemeManager.setSystemMode()
        assertEquals(0xFF101010.toInt() to false, restart().let { bar() })
    }
}
