/*
 * Shows the settings pages reached from the settings list. SettingsSubPage maps a page key to one
 * of them, and each page draws inside SettingsScaffold. The account security page keeps at most
 * one confirmation dialog open through a single string state, and its unbind dialogs share one
 * handler that runs the server call, refreshes the user info and reports the outcome. The about
 * page reads the installed version name and starts the update check from a row. The feature
 * introduction pages sideways through as many pages as featureSlideData has entries.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/**
 * The settings pages that SettingsScreen opens: account security, about (with the manual update check),
 * the feature introduction, and the placeholder pages of the options that have no page of their own.
 */
@Composable
internal fun SettingsSubPage(page: String, onBack: () -> Unit, onOpen: (String) -> Unit, onLogout: () -> Unit) {
    // Keys are matched exactly, and an unknown key shows an untitled SimplePlaceholderScreen
    // rather than nothing.
    when (page) {
        "account_security" -> AccountSecurityPage(onBack, onLogout)
        "about" -> AboutPage(onBack, onOpen)
        "feature_intro" -> FeatureIntroPage(onBack)
        "notification_settings" -> SettingsPlaceholderScreen("通知设置", onBack)
        "general_settings" -> SettingsPlaceholderScreen("通用设置", onBack)
        "privacy_settings" -> SettingsPlaceholderScreen("隐私设置", onBack)
        "contact" -> SimplePlaceholderScreen("联系合作", onBack)
        "dedicated_service" -> SimplePlaceholderScreen("专属客服", onBack)
        "privacy_policy" -> SimplePlaceholderScreen("隐私政策", onBack)
        else -> SimplePlaceholderScreen("", onBack)
    }
}

/** A settings page: title bar with a back arrow, then [content] in a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The top bar is transparent so the scaffold's shopBg shows behind it. The 16 dp padding is
    // applied after verticalScroll, so it scrolls with the content, and sections are spaced 16 dp
    // apart.
    Scaffold(
        containerColor = ThemeColor.shopBg,
        topBar = {
            TopAppBar(
                title = { Text(title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack, content = `ComposableSingletons$SettingsPagesKt`.`lambda$-166006815`) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/**
 * The account security page has the phone row, the two binding rows (each shown only when bound)
 * and account deletion. Each row opens its dialog by setting dialog to a key.
 */
@Composable
private fun AccountSecurityPage(onBack: () -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // With no user info, the phone row shows an empty number and both binding rows are hidden.
    val userInfo = UserSession.userInfo
    // Holds phone, wechat, douyin or delete, or null for no dialog. Because it is a single value,
    // two dialogs can never be open at once.
    var dialog by remember { mutableStateOf<String?>(null) }
    SettingsScaffold("账号与安全", onBack) {
        SettingsSection("") {
            SettingsRow(Icons.Default.PhoneAndroid, "手机号", userInfo?.mobile.orEmpty(), onClick = { dialog = "phone" })
            if (userInfo?.isWxapp == true) SettingsRow(Icons.Default.ChatBubbleOutline, "微信", "已绑定，点击解绑", onClick = { dialog = "wechat" })
            if (userInfo?.isDouyin == true) SettingsRow(Icons.Default.PlayCircleFilled, "抖音", "已绑定，点击解绑", onClick = { dialog = "douyin" })
        }
        SettingsSection("") {
            SettingsRow(Icons.Default.Delete, "注销账号", "", titleColor = ThemeColor.logoColor, onClick = { dialog = "delete" })
        }
    }
    // The dialogs' titles, texts and button contents are taken from this object's members.
    val pages = `ComposableSingletons$SettingsPagesKt`
    // Shared by both unbind dialogs. It closes the dialog at once, then runs the given call in
    // scope. On success, refreshUserInfo runs before the success notice. A failed response shows
    // the server's message, and an exception shows its own message or 请稍后重试.
    val unbind: (suspend () -> com.dalrorel.ty.data.model.ApiResponse<*>) -> Unit = { call ->
        dialog = null
        scope.launch {
            try {
                val response = call()
                if (response.isSuccess) {
                    refreshUserInfo(DalrorelApplication.apiService)
                    NotificationManager.showSuccess("解绑成功")
                } else {
                    NotificationManager.showError("解绑失败", response.message)
                }
            } catch (e: Exception) {
                NotificationManager.showError("解绑失败", e.message ?: "请稍后重试")
            }
        }
    }
    // Every dialog clears dialog on dismissal, and the phone dialog's only button just closes it.
    // The delete confirm removes the current account before onLogout, and removes nothing when no
    // user id is set.
    when (dialog) {
        "phone" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = pages.`lambda$-476848147`,
            text = pages.`lambda$322726382`,
            confirmButton = { TextButton(onClick = { dialog = null }, content = pages.`lambda$337882470`) }
        )
        "wechat" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = pages.`lambda$335547588`,
            text = pages.`lambda$1622029893`,
            confirmButton = { TextButton(onClick = { unbind { DalrorelApplication.apiService.unbindWeChat() } }, content = pages.`lambda$-489767491`) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = pages.`lambda$2083197119`) }
        )
        "douyin" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = pages.`lambda$306044626`,
            text = pages.`lambda$1592526931`,
            confirmButton = { TextButton(onClick = { unbind { DalrorelApplication.apiService.unbindDouyin() } }, content = pages.`lambda$-519270453`) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = pages.`lambda$2053694157`) }
        )
        "delete" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = pages.`lambda$-1512417020`,
            text = pages.`lambda$-1502646459`,
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    // No server call deletes an account, so the account's data is cleared from this device.
                    UserSession.currentUserId?.let { AccountManager.removeAccount(it) }
                    onLogout()
                }, content = pages.`lambda$-188665667`)
            },
            dismissButton = { TextButton(onClick = { dialog = null }, content = pages.`lambda$-169124545`) }
        )
    }
}

/**
 * The about page shows the installed version and a row that runs the update check.
 */
@Composable
private fun AboutPage(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checkingUpdate = remember { mutableStateOf(false) }
    // Read once. runCatching covers a failed lookup, and a missing name becomes an empty string,
    // so the page shows 特友 with no number.
    val versionName = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty() }
    SettingsScaffold("关于特友", onBack) {
        Text("特友 $versionName", color = ThemeColor.font, fontSize = 16.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        SettingsSection("") {
            SettingsRow(
                Icons.Default.Info,
                "检查更新",
                if (checkingUpdate.value) "正在检查..." else "当前版本 $versionName",
                onClick = { if (!checkingUpdate.value) scope.launch { checkForUpdates(versionName, context, checkingUpdate) } }
            )
            SettingsRow(Icons.Default.DirectionsCar, "功能介绍", "了解特友", onClick = { onOpen("feature_intro") })
        }
    }
}

/**
 * The pager's page count is this list's size, so adding an entry adds a page.
 */
internal val featureSlideData = listOf(
    FeatureSlideData(Color(0xFF3378F5), "车友社区", "分享用车生活，结识同城车友"),
    FeatureSlideData(Color(0xFF2EBF7A), "行程与活动", "规划自驾行程，报名车友活动"),
    FeatureSlideData(Color(0xFFFA8033), "车辆工具", "绑定车牌，管理你的爱车"),
)

/**
 * One slide is a 96 dp circle filled with iconTint, followed by the title and subtitle, centred
 * with 32 dp padding.
 */
@Composable
internal fun FeatureSlide(data: FeatureSlideData) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.size(96.dp).background(data.iconTint, CircleShape))
        Spacer(Modifier.height(24.dp))
        Text(data.title, color = ThemeColor.font, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(data.subtitle, color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FeatureIntroPage(onBack: () -> Unit) {
    // The page count lambda reads featureSlideData.size, which is three pages here.
    val pagerState = rememberPagerState { featureSlideData.size }
    // The close button at the top end and the bottom button both call onBack. The pager takes the
    // height left between them through weight(1f).
    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopEnd), content = `ComposableSingletons$SettingsPagesKt`.`lambda$-1121989654`)
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f), pageContent = `ComposableSingletons$SettingsPagesKt`.`lambda$-121503774`)
        Button(onClick = onBack, modifier = Modifier.padding(24.dp), content = `ComposableSingletons$SettingsPagesKt`.`lambda$979346300`)
    }
}
