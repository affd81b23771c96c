/*
 * Builds the settings screen in Compose, plus the reusable pieces its lists are made of. The
 * screen is a scrollable list of card sections, and each row hands its tap to a navigation
 * callback supplied by the caller. SettingsScreen keeps two local flags that open either a logout
 * confirmation dialog or the appearance bottom sheet. The sheet reports the chosen mode as 0, 1 or
 * 2, and SettingsScreen turns that number into a ThemeManager call. SettingsSection and
 * SettingsRow give every list the same card and row layout, and ThemeOptionRow does the same for
 * the sheet's choices. ThemePickerDialog, ToggleSettingsRow and SettingsPlaceholderScreen are
 * standalone pieces that SettingsScreen itself does not call.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.SimplifiedModeSettings

/**
 * Every row only forwards to a callback, so this screen holds no navigation of its own. The only
 * setting it reads and writes itself is the theme, through ThemeManager. Each of the seven
 * nullable admin callbacks adds a row when it is non-null. The admin section as a whole appears
 * only when onOpenBehaviorAnalytics or onOpenUserActivityStats is given, so the other five admin
 * rows show only alongside one of those two.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenGeneralSettings: () -> Unit,
    onOpenEditProfile: () -> Unit,
    onOpenAccountSecurity: () -> Unit,
    onOpenPrivacySettings: () -> Unit,
    onOpenLicensePlate: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenDedicatedService: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onClearCache: () -> Unit,
    // Given only for an administrator account: the consoles that settings opens for it.
    onOpenBehaviorAnalytics: (() -> Unit)? = null,
    onOpenUserActivityStats: (() -> Unit)? = null,
    onOpenHomeModuleManagement: (() -> Unit)? = null,
    onOpenCustomContentManagement: (() -> Unit)? = null,
    onOpenLaunchManager: (() -> Unit)? = null,
    onOpenAppVersionUpdateManager: (() -> Unit)? = null,
    onOpenSimplifiedModeManager: (() -> Unit)? = null
) {
    // Both flags live in remember, so they survive recomposition but reset to false when the
    // screen leaves composition. Each flag is cleared by its own dialog's dismiss paths.
    var showThemeDialog by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Read directly on every recomposition rather than remembered, so the rows it hides follow
    // whatever SimplifiedModeSettings.isEnabled() returns at that moment.
    val simplifiedMode = SimplifiedModeSettings.isEnabled()

    // The Box paints the page background, and the Scaffold and its top bar are transparent so that
    // colour shows through. The two dialogs below are siblings of the Scaffold inside this Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.shopBg)
    ) {
        // The top bar has an empty title and only a back icon. scrolledContainerColor is also
        // transparent, so the bar does not tint when the list scrolls under it.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                    },
                    navigationIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_back_arrow),
                            contentDescription = "返回",
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(20.dp)
                                .clickable { onBack() },
                            tint = ThemeColor.font
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent,
                        navigationIconContentColor = ThemeColor.font,
                        titleContentColor = ThemeColor.font
                    )
                )
            },
            containerColor = Color.Transparent
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The appearance row's subtitle is whatever ThemeManager describes as the current
                // mode. Tapping it opens the theme sheet rather than navigating anywhere.
                SettingsSection("通用") {
                    SettingsRow(
                        icon = Icons.Default.ColorLens,
                        title = "外观",
                        subtitle = ThemeManager.getCurrentThemeDescription(),
                        onClick = { showThemeDialog = true }
                    )
                    // In simplified mode the notification settings row is left out; the other rows
                    // in this section always render.
                    if (!simplifiedMode) {
                    SettingsRow(
                        icon = Icons.Default.Notifications,
                        title = "通知设置",
                        subtitle = "管理推送通知",
                        onClick = onOpenNotificationSettings
                    )
                    }
                    SettingsRow(
                        icon = Icons.Default.Settings,
                        title = "通用设置",
                        subtitle = "管理应用通用选项",
                        onClick = onOpenGeneralSettings
                    )
                    SettingsRow(
                        icon = Icons.Default.Delete,
                        title = "清理缓存",
                        subtitle = "释放存储空间",
                        onClick = onClearCache
                    )
                }

                // Positional arguments here map to icon, title and subtitle; titleColor and
                // showArrow keep their defaults.
                SettingsSection("个人资料") {
                    SettingsRow(Icons.Default.Person, "编辑资料", "修改个人信息", onClick = onOpenEditProfile)
                    SettingsRow(Icons.Default.Security, "账号与安全", "管理账号安全设置", onClick = onOpenAccountSecurity)
                    SettingsRow(Icons.Default.Lock, "隐私设置", "管理个人隐私选项", onClick = onOpenPrivacySettings)
                    SettingsRow(Icons.Default.DirectionsCar, "车牌绑定", "管理车牌信息", onClick = onOpenLicensePlate)
                }

                SettingsSection("帮助与支持") {
                    // Simplified mode also drops the about row from this section.
                    if (!simplifiedMode) {
                    SettingsRow(Icons.Default.Info, "关于特友", "版本信息和应用详情", onClick = onOpenAbout)
                    }
                    SettingsRow(
                        Icons.Default.ChatBubbleOutline,
                        "联系合作",
                        "联系我们",
                        onClick = onOpenContact
                    )
                    SettingsRow(
                        Icons.Default.SupportAgent,
                        "专属客服",
                        "一对一专属服务",
                        onClick = onOpenDedicatedService
                    )
                    SettingsRow(Icons.Default.Description, "隐私政策", "查看隐私政策", onClick = onOpenPrivacyPolicy)
                }
                // The gate for the admin section checks only the first two admin callbacks. Each
                // row inside then renders on its own null check. For example, with only
                // onOpenBehaviorAnalytics given, the section holds one row.
                if (onOpenBehaviorAnalytics != null || onOpenUserActivityStats != null) {
                    SettingsSection("管理") {
                        onOpenBehaviorAnalytics?.let { SettingsRow(Icons.Default.Info, "行为分析", "功能使用与邀请分析", onClick = it) }
                        onOpenUserActivityStats?.let { SettingsRow(Icons.Default.Person, "用户活跃统计", "活跃用户趋势", onClick = it) }
                        onOpenHomeModuleManagement?.let { SettingsRow(Icons.Default.Settings, "首页模块管理", "模块开关、车辆工具与爱车横幅", onClick = it) }
                        onOpenCustomContentManagement?.let { SettingsRow(Icons.Default.Settings, "自定义内容管理", "展示位置与组件库", onClick = it) }
                        onOpenLaunchManager?.let { SettingsRow(Icons.Default.Settings, "启动画面管理", "启动画面开关与配置", onClick = it) }
                        onOpenAppVersionUpdateManager?.let { SettingsRow(Icons.Default.Settings, "版本更新管理", "发布与灰度应用版本", onClick = it) }
                        onOpenSimplifiedModeManager?.let { SettingsRow(Icons.Default.Settings, "精简模式管理", "精简模式开关与版本规则", onClick = it) }
                    }
                }
                // An empty title makes SettingsSection skip its header, and the empty subtitle
                // makes SettingsRow show a single line. Together they make the logout row stand as
                // its own untitled card.
                SettingsSection("") {
                    // Tapping logout only raises the confirmation flag; onLogout runs from the
                    // dialog, not from this row.
                    SettingsRow(
                        icon = Icons.AutoMirrored.Filled.Logout,
                        title = "退出登录",
                        subtitle = "",
                        titleColor = Color.Red,
                        onClick = { showLogoutDialog = true }
                    )
                }
            }
        }

        // Confirm clears the flag before calling onLogout, so the dialog is already closing if the
        // callback navigates away. Tapping outside, pressing back or pressing cancel only clears
        // the flag.
        if (showLogoutDialog) {
            AlertDialog(
                onDismissRequest = { showLogoutDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showLogoutDialog = false
                            onLogout()
                        }
                    ) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showLogoutDialog = false }) {
                        Text("取消")
                    }
                },
                title = { Text("确定退出登录？") },
                text = { Text("退出后将清除本地登录状态") },
                containerColor = ThemeColor.bgf
            )
        }
        // The sheet gets ThemeManager.themeMode as read at this recomposition, and uses it to mark
        // the current choice.
        if (showThemeDialog) {
            ThemePickerSheet(
                themeMode = ThemeManager.themeMode,
                onDismiss = { showThemeDialog = false },
                onThemeSelected = { mode ->
                    // 0 = light, 1 = dark, 2 = follow system
                    when (mode) {
                        // A value other than 0, 1 or 2 matches no branch and changes nothing, yet
                        // the sheet still closes below. Example: choosing the follow-system row
                        // sends 2, which calls setSystemMode and then hides the sheet.
                        0 -> ThemeManager.setLightMode()
                        1 -> ThemeManager.setDarkMode()
                        2 -> ThemeManager.setSystemMode()
                    }
                    showThemeDialog = false
                }
            )
        }
    }
}

/**
 * Lays out one group: an optional header above a card with 12dp rounded corners. The card stacks
 * its content with no spacing between children, so rows sit flush and carry their own padding. The
 * border is the font colour at 6% alpha, giving a faint outline that follows the theme.
 */
@Composable
fun SettingsSection(
    title: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // An empty title skips the header entirely, leaving no gap above the card.
        if (title.isNotEmpty()) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeColor.surface, RoundedCornerShape(12.dp))
                .border(
                    width = 1.dp,
                    color = ThemeColor.font.copy(alpha = 0.06f),
                    shape = RoundedCornerShape(12.dp)
                )
        ) {
            content()
        }
    }
}

/**
 * One tappable row made of an icon, a title with an optional subtitle, and an optional trailing
 * chevron. onClick defaults to a no-op, so a row built without one still shows the ripple but does
 * nothing. showArrow defaults to true, and no caller in this file turns it off.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    titleColor: Color = ThemeColor.font,
    showArrow: Boolean = true,
    onClick: () -> Unit = {}
) {
    // clickable comes before padding, so the touch target and ripple cover the whole padded area,
    // not only the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = ThemeColor.accent
        )
        // weight(1f) makes the text column take all the space the icons leave. That pushes the
        // chevron to the row's end and lets long titles wrap instead of pushing the chevron off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = titleColor, fontSize = 16.sp)
            // An empty subtitle emits no second Text, so the row has no blank line and no 2dp gap
            // under the title.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
        }
        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ThemeColor.fontSecondary
            )
        }
    }
}

/**
 * Despite the name, this shows the same modal bottom sheet as ThemePickerSheet rather than a
 * dialog. It forwards all three arguments unchanged and only differs in parameter order.
 */
@Composable
fun ThemePickerDialog(
    onDismiss: () -> Unit,
    themeMode: Int,
    onThemeSelected: (Int) -> Unit
) {
    ThemePickerSheet(
        themeMode = themeMode,
        onDismiss = onDismiss,
        onThemeSelected = onThemeSelected
    )
}

/**
 * One choice in the appearance sheet. The caller computes selected from the current mode, and
 * onClick reports the choice. The 72dp minimum height keeps rows even when a description is short.
 */
@Composable
fun ThemeOptionRow(
    mode: Int,
    title: String,
    description: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
            Text(
                text = description,
                color = ThemeColor.fontSecondary,
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
        // The unselected state draws an empty 20dp ring, the same size as the check icon, so the
        // text column keeps the same width whichever row is selected.
        if (selected) {
            Icon(
                  Icons.Filled.CheckCircle,
                contentDescription = "已选中",
                modifier = Modifier.size(20.dp),
                tint = ThemeColor.accent
            )
        } else {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .border(
                        width = 2.dp,
                        color = ThemeColor.fontSecondary.copy(alpha = 0.3f),
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * Modal bottom sheet listing the three appearance modes in the order follow system (2), light (0),
 * dark (1). Each row passes its number to onThemeSelected and leaves closing the sheet to the
 * caller. skipPartiallyExpanded makes the sheet open fully in one step. The sheet's own container
 * is transparent, and the inner Column draws the surface with only the top corners rounded, so the
 * visible shape is set here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemePickerSheet(
    onDismiss: () -> Unit,
    themeMode: Int,
    onThemeSelected: (Int) -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeColor.surface, shape)
                .border(
                    width = 1.dp,
                    color = ThemeColor.font.copy(alpha = 0.06f),
                    shape = shape
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "选择外观模式",
                    modifier = Modifier.weight(1f),
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The close icon calls the same onDismiss as swiping the sheet down or tapping
                // outside it.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "关闭",
                    modifier = Modifier
                        .size(18.dp)
                        .clickable { onDismiss() },
                    tint = ThemeColor.font
                )
            }

            // selected compares the passed themeMode with this row's number, so a themeMode
            // outside 0..2 leaves all three rows unselected.
            ThemeOptionRow(
                mode = 2,
                title = "跟随系统",
                description = "根据设备设置自动切换",
                icon = Icons.Default.PhoneAndroid,
                selected = themeMode == 2,
                onClick = { onThemeSelected(2) }
            )

            ThemeOptionRow(
                mode = 0,
                title = "浅色模式",
                description = "始终使用浅色主题",
                icon = Icons.Default.LightMode,
                selected = themeMode == 0,
                onClick = { onThemeSelected(0) }
            )

            ThemeOptionRow(
                mode = 1,
                title = "深色模式",
                description = "始终使用深色主题",
                icon = Icons.Default.Nightlight,
                selected = themeMode == 1,
                onClick = { onThemeSelected(1) }
            )

            // Adds space below the last option, inside the rounded surface.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * A row with a switch whose checked state is owned by the caller. A tap on the row and a tap on
 * the switch both call onToggle, and the new value Switch offers is ignored. The caller must
 * therefore flip its own state for the switch to move. The row has no subtitle or chevron.
 */
@Composable
fun ToggleSettingsRow(
    icon: ImageVector,
    title: String,
    checked: Boolean,
    onToggle: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = ThemeColor.accent
        )
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = ThemeColor.font,
            fontSize = 16.sp
        )
        Switch(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = SwitchDefaults.colors(
                checkedThumbColor = ThemeColor.fontf,
                checkedTrackColor = ThemeColor.fontt,
                uncheckedThumbColor = ThemeColor.fontSecondary,
                uncheckedTrackColor = ThemeColor.bgf
            )
        )
    }
}

/**
 * A standalone screen with the given title in its top bar, a back icon that calls onBack, and one
 * centred message. Unlike SettingsScreen, its Scaffold paints the page colour itself instead of
 * sitting on a Box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPlaceholderScreen(title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                },
                navigationIcon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_back_arrow),
                        contentDescription = "返回",
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .size(20.dp)
                            .clickable { onBack() },
                        tint = ThemeColor.font
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = ThemeColor.font,
                    titleContentColor = ThemeColor.font
                )
            )
        },
        containerColor = ThemeColor.shopBg
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The same fixed message is shown for every title; only the top bar varies with the
            // title.
            Text(
                text = "功能开发中",
                color = ThemeColor.fontSecondary,
                fontSize = 16.sp
            )
        }
    }
}
