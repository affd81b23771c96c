/*
 * Checks how MainActivity's bottom navigation responds to taps, links, push routes, the launch
 * screen and account switches. The proof of where the app landed is the selected state of a tab
 * label. Routes go through PushRouter, whose pending route must be null once consumed; global
 * overlays are shown by calling the notification managers directly.
 */
package com.dalrorel.ty.start

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PublishNotificationManager
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * Passes only if one node has both the title and the selected state, so it fails when the tab
     * is shown but another tab is selected.
     */
    private fun assertTab(title: String) = compose.onNode(hasText(title) and isSelected()).assertExists()

    // Job 7: the bottom navigation switches tabs; a link that opened the app and a route opened later are
    // consumed by switching to the tab they belong to.
    @Test
    fun tabsFollowTapsAndPushRoutes() {
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("tyapp://car")))
        assertTab("资产")
        // The launch link must have been consumed, leaving no pending route.
        assertNull(PushRouter.pendingRoute.value)
        compose.onNodeWithText("聊天").performClick()
        assertTab("聊天")
        PushRouter.openRoute(PushRoute.OpenProfilePage("settings"))
        idle()
        assertTab("我的")
        assertNull(PushRouter.pendingRoute.value)
    }

    // Job 7: the launch screen's tap action is consumed by opening its target on the home tab.
    @Test
    fun launchActionOpensItsTargetOnTheHomeTab() {
        // The first launch config is edited before launch, so the launch image's tap action has
        // type post and value 2.
        server.state.launchConfigs[0].addProperty("action_type", "post")
        server.state.launchConfigs[0].addProperty("action_value", "2")
        launch(launchScreen = true)
        waitUntil { compose.onAllNodesWithContentDescription("Launch Image").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Launch Image").performClick()
        waitForText("条评论", substring = true)
        assertTab("首页")
    }

    // Job 7: a route sent to another saved account is opened under that account.
    @Test
    fun routeForAnotherSavedAccountSwitchesToIt() {
        signIn(2)
        // Signing in as 2 and then 3 leaves 3 as the current user, while both accounts stay saved
        // in AccountManager.
        signIn(3)
        launch()
        PushRouter.openRoute(PushRoute.OpenCarTab, targetAccountUid = 2)
        waitUntil { UserSession.currentUserId == 2L }
        assertTab("资产")
    }

    // Job 10: the global toast and the publish progress overlay show over every screen.
    @Test
    fun globalOverlaysShowNotificationsAndPublishProgress() {
        launch()
        NotificationManager.showSuccess("保存成功", "草稿已保存")
        waitForText("草稿已保存")
        PublishNotificationManager.showProgress(app, "正在上传图片", 40)
        // Matched as a substring, so the label is found even inside a longer text node.
        waitForText("正在上传图片", substring = true)
    }
}
