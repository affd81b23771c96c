package com.dalrorel.ty.start

import com.dalrorel.ty.data.WeChatLoginManager
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.utils.PrivacyConsentManager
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
        waitUntil { synchronized(server.state) { server.state.heartbeats.any { it.str("source") == "foreground" } } }
        assertFalse(WeChatLoginManager.isWeChatInstalled())
    }

    // Job 2: the first start asks for consent; rejecting closes the activity; accepting saves it and goes on; a
    // second start does not ask again.
    @Test
    fun privacyConsentIsAskedUntilAccepted() {
        launch(privacyAccepted = false)
        compose.onNodeWithText("不同意").performClick()
        scenario!!.onActivity { assertTrue(it.isFinishing) }

        launch(privacyAccepted = false)
        compose.onNodeWithText("同意").performClick()
        waitForText("首页")
        assertTrue(PrivacyConsentManager.isAccepted(app))

        restart()
        waitForText("首页")
        compose.onNodeWithText("不同意").assertDoesNotExist()
    }
}
