/*
 * Robolectric UI tests for the administrator consoles in settings, each run on a tall screen
 * against the stub server. Helpers wrap the tap, dialog, text-field and image-picker steps. Each
 * helper waits for its node, clears the notification overlay and lets the UI settle. State checks
 * read the server under its lock through stateOf. Most tests drive one console end to end, then
 * check both the saved server state and where it shows in the app. Two tests cover the refusal
 * given to a user who is not an administrator.
 */
package com.dalrorel.ty.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrorel.ty.ui.common.WebViewActivity
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.model.ApiException
import com.dalrorel.ty.home.waitInList
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.AdminState
import com.dalrorel.ty.stubs.server.home
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.SimplifiedModeSettings
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AdminConsolesTest : AppTest() {
    /**
     * Runs before each test, so no overlay left from an earlier test covers the screen.
     */
    @Before
    fun clearOverlays() = NotificationManager.hideNotification()

    /** The administrator (seed user 1) opens [console] from settings. */
    private fun openConsole(console: String) {
        signIn(1)
        launch()
        click("我的")
        waitForText("特友号：1")
        click("设置")
        click(console)
    }

    private fun click(text: String, index: Int = 0) {
        // A notification of an earlier step would cover the top of the screen.
        NotificationManager.hideNotification()
        // Waits until at least index + 1 matches exist, so the indexing below cannot go out of
        // range.
        waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        // Where several match (the cards of a list), [index] counts from the top of the screen.
        val nodes = compose.onAllNodesWithText(text).fetchSemanticsNodes()
        // Indices are sorted by top edge. Example: with matches at tops 300, 100 and 200, index 1
        // picks the node at 200.
        val at = nodes.indices.sortedBy { nodes[it].boundsInRoot.top }[index]
        // Scrolling is attempted and its failure ignored, since a node outside any scrollable
        // container cannot be scrolled to.
        compose.onAllNodesWithText(text)[at].apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    /** The button [text] of the dialog that is up. */
    private fun confirm(text: String) {
        // Limited to nodes inside a dialog, so a list button with the same text is not clicked
        // instead.
        waitUntil { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        idle()
    }

    private fun type(label: String, text: String) {
        // The field is found as a settable node whose text includes label, so the field's label
        // text picks it.
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
        idle()
    }

    /** Answers the image picker that the screen started with a small picture. */
    private fun pickImage() {
        // The bytes only need to exist as a file; the screen receives the file's URI.
        val file = File(app.cacheDir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the most recent activity started for a result, so pickImage must directly
            // follow the tap that opens the picker.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The cover line appears once the screen has taken the picked file.
        waitForText("封面：", substring = true)
    }

    /**
     * Holds the server state lock while reading, so the test thread never reads the state halfway
     * through a change.
     */
    private fun <T> stateOf(read: () -> T): T = synchronized(server.state) { read() }

    // Job 1: a component with an item is made in the library and placed in the home slot; the home tab shows it.
    @Test
    fun customContentComponentGoesIntoTheHomeSlot() {
        openConsole("自定义内容管理")
        waitForText("首页模块区顶部")
        click("组件库")
        waitForText("官方活动")
        click("新建组件")
        type("组件标题", "车友福利")
        click("添加内容")
        click("上传封面")
        pickImage()
        type("标题", "洗车五折")
        click("浏览器打开")
        type("链接地址", "https://sample-host.example/wash")
        click("保存内容")
        click("保存组件")
        // The editor closing is the sign that the component has been saved.
        waitUntil { compose.onAllNodesWithText("保存组件").fetchSemanticsNodes().isEmpty() }
        click("展示位置")
        // The second slot card is the home tab's top slot.
        click("车友福利", index = 1)
        click("保存模块", index = 1)
        // The slot must hold exactly the new component, compared by title.
        waitUntil { stateOf { server.state.home().slots["home_modules_top"]!!.getAsJsonArray("components").map { it.asJsonObject.str("title") } } == listOf("车友福利") }
        // The console takes the next change once this one is saved and reloaded.
        waitForText("展示位置已更新")
        click("组件库")
        // The seeded component is listed first.
        click("删除")
        confirm("删除")
        // part with an error factory fails instead of creating the admin state, so this check
        // needs that state to exist already; after the delete, only the new component is left.
        waitUntil { stateOf { server.state.part<AdminState>("admin") { error("made") }.components.map { it.str("title") } } == listOf("车友福利") }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        click("首页")
        waitInList("洗车五折")
    }

    // Job 2: an empty media URL is refused; a new launch screen is saved, the seed one disabled and the switch set;
    // the next start shows the new one and its tap opens its page.
    @Test
    fun launchConfigIsSavedAndShownAtTheNextStart() {
        openConsole("启动画面管理")
        waitForText("seed/launch.png", substring = true)
        click("新增启动画面")
        click("保存")
        waitForText("媒体 URL 不能为空")
        // The seed launch image URL passes the media check.
        type("媒体 URL", server.state.fileUrl + "seed/launch.png")
        click("App内网页")
        type("链接", "https://sample-host.example/launch")
        click("保存")
        waitForText("动作 webview https://sample-host.example/launch")
        // The editor opens with the saved values: a new priority keeps the tap action.
        click("编辑", index = 0)
        type("优先级", "50")
        click("保存")
        // Entry 1 is the new launch screen and entry 0 the seeded one.
        waitUntil { stateOf { server.state.launchConfigs[1].int("priority") } == 50 }
        assertEquals("https://sample-host.example/launch", stateOf { server.state.launchConfigs[1].str("action_value") })
        waitForText("优先级 50 · 已启用")
        // The second disable button from the top. The check below expects the seeded entry 0 to
        // turn off, so the new screen is listed above it.
        click("禁用", index = 1)
        waitUntil { stateOf { server.state.launchConfigs[0].int("enabled") } == 0 }
        click("启用启动画面")
        waitUntil { stateOf { server.state.launchScreenEnabled } == 1 }
        // A fresh start is needed for the saved launch screen to appear.
        restart()
        waitUntil { compose.onAllNodes(hasContentDescription("Launch Image")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Launch Image").performClick()
        // The tap starts the in-app web page and passes the saved link as its url extra.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals("https://sample-host.example/launch", opened.getStringExtra("url"))
    }

    // Job 3: a version without a number is refused; a new version is offered by the update check, renamed, then deleted.
    @Test
    fun appVersionIsPublishedToTheUpdateCheckAndDeleted() {
        openConsole("版本更新管理")
        waitForText("2.8.2 · 发现新版本")
        click("新增版本")
        click("保存")
        waitForText("版本号不能为空")
        type("版本号", "2.8.3")
        type("更新内容（每行一条）", "修复问题")
        type("APK 链接", server.state.fileUrl + "seed/launch.png")
        click("保存")
        // Passes only once the server stores version 2.8.3 with version_code 2803.
        waitUntil { stateOf { server.state.appVersions.firstOrNull { it.str("version") == "2.8.3" }?.int("version_code") } == 2803 }
        compose.onNodeWithContentDescription("返回").performClick()
        click("关于特友")
        click("检查更新")
        // The update check offers the version just published.
        waitForText("最新版本 2.8.3")
        click("稍后")
        compose.onNodeWithContentDescription("返回").performClick()
        click("版本更新管理")
        click("编辑")
        type("标题", "春季更新")
        click("保存")
        waitForText("2.8.3 · 春季更新")
        click("删除")
        confirm("删除")
        // After the delete, only the seeded 2.8.2 is left.
        waitUntil { stateOf { server.state.appVersions.map { it.str("version") } } == listOf("2.8.2") }
    }

    // Job 4: a rule without a version is refused; a rule for this version turns simplified mode on in the app; switching
    // the rule off turns it off again; the rule is deleted.
    @Test
    fun simplifiedModeRuleSwitchesTheAppAndIsDeleted() {
        openConsole("精简模式管理")
        waitForText("基础开关")
        click("新增规则")
        click("保存规则")
        waitForText("版本号不能为空")
        type("版本号", "2.8.2")
        click("保存规则")
        // Each change reloads the app's switch, and the main screen starts again from the home tab.
        waitUntil { SimplifiedModeSettings.isEnabled() && !SimplifiedModeSettings.isLoading }
        // The saved rule list under that key must hold just 2.8.2.
        val rules = stateOf { server.state.simplifiedModes.getValue("OPPO").getAsJsonArray("rules").map { (it as JsonObject).str("version") } }
        assertEquals(listOf("2.8.2"), rules)
        // The app turns simplified: settings leave out the About row.
        reopenConsole()
        assertTrue(compose.onAllNodesWithText("关于特友").fetchSemanticsNodes().isEmpty())
        click("精简模式管理")
        click("关闭")
        waitUntil { !SimplifiedModeSettings.isEnabled() && !SimplifiedModeSettings.isLoading }
        reopenConsole()
        click("精简模式管理")
        click("删除")
        confirm("删除")
        waitUntil { stateOf { server.state.simplifiedModes.getValue("OPPO").getAsJsonArray("rules").size() } == 0 }
    }

    private fun reopenConsole() {
        // The main screen starts again from the home tab when it sees the switch reload; a reload too quick for it
        // leaves the console open, and its back button leads to settings.
        advance(100)
        // The console's 基础开关 text shows that the console is still open.
        if (compose.onAllNodesWithText("基础开关").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithContentDescription("返回").performClick()
        } else {
            click("我的")
            click("设置")
        }
        waitForText("精简模式管理")
    }

    // Jobs 5 and 7: a module switch is saved; a vehicle tool that opens a group buy (found through the admin
    // group-buy search) is added and shows in the home tab; a seeded tool is deleted.
    @Test
    fun homeModuleSwitchAndVehicleTool() {
        openConsole("首页模块管理")
        waitForText("车辆地图")
        click("显示附近用户模块")
        // Tapping the row turns nearby_users_enabled off on the server.
        waitUntil { stateOf { server.state.home().displayConfig["nearby_users_enabled"].asBoolean } == false }
        click("添加车辆工具")
        type("工具名称", "洗车团购")
        click("点击选择车辆工具跳转目标")
        click("团购")
        click("精致洗车")
        click("添加")
        // Picking the group-buy product 精致洗车 stores groupBuyProductDetail:1 as the tool's action.
        waitUntil { stateOf { server.state.home().vehicleTools.firstOrNull { it.str("tool_name") == "洗车团购" }?.str("action_value") } == "groupBuyProductDetail:1" }
        waitForText("洗车团购")
        // Tools are listed by priority: the new one (100) above the seeded one (10).
        click("删除", index = 1)
        // The tool removed, second from the top, must be the seeded 车辆地图.
        waitUntil { stateOf { server.state.home().vehicleTools.none { it.str("tool_name") == "车辆地图" } } }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        click("首页")
        waitInList("洗车团购")
    }

    // Job 5: a car-tab banner needs a title and a cover; the saved banner is listed by the car tab's endpoint.
    @Test
    fun vehicleControlBannerIsSaved() {
        openConsole("首页模块管理")
        waitForText("冬季用车指南")
        click("添加爱车横幅")
        type("标题", "春季保养")
        click("上传封面")
        pickImage()
        click("外部链接")
        type("链接地址", "https://sample-host.example/care")
        click("保存横幅")
        // The banner counts as saved only when its title shows in the list and the editor has
        // closed.
        waitUntil { compose.onAllNodesWithText("春季保养").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("保存横幅").fetchSemanticsNodes().isEmpty() }
        @Suppress("UNCHECKED_CAST")
        val banners = stateOf { server.state.part<Any>("vehicle_control_banners") { error("seeded") } as List<JsonObject> }
        assertTrue(banners.any { it.str("title") == "春季保养" && it.str("target_url") == "https://sample-host.example/care" })
    }

    // Rule: only an administrator gets the consoles; the server refuses their endpoints to anyone else.
    @Test
    fun consolesAreForAdministratorsOnly() {
        signIn(2)
        launch()
        click("我的")
        click("设置")
        waitForText("退出登录")
        assertTrue(compose.onAllNodesWithText("启动画面管理").fetchSemanticsNodes().isEmpty())
        // Called directly from the test, away from the UI, while user 2 is signed in.
        val refused = runCatching { runBlocking { AdminAPIManager.getLaunchConfigs() } }.exceptionOrNull()
        // The cast fails the test if the call returned normally or threw something other than an
        // ApiException.
        assertEquals(403, (refused as ApiException).code)
    }

    // Rule: the custom content console opened by a user the server refuses shows the refusal, and nothing goes uncaught.
    @Test
    fun customContentConsoleShowsTheRefusal() {
        signIn(2)
        launch()
        // Opened by push route, because the settings row is not shown to this user.
        PushRouter.openRoute(PushRoute.OpenProfilePage("custom_content_management"))
        // A failure that escaped the console's load would be rethrown here by the looper.
        waitForText("无权限")
        // The console stays up with the default slots.
        waitForText("首页模块区顶部")
    }
}
