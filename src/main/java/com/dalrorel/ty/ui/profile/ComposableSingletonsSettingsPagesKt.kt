/*
 * Holds ready-made composable content for the settings pages: dialog titles, messages and confirm
 * or cancel labels for account deletion, phone-number change and WeChat or Douyin unbinding, plus
 * back, close and open-in-browser icons, a retry label and a pager slide renderer. Each piece is a
 * val created once with the object, so every read hands the page code the same lambda instance to
 * pass as a slot. All colours come from ThemeColor, so restyling happens there rather than here.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared composable lambdas (titles, texts, buttons, icons) used by the settings pages.
internal object `ComposableSingletons$SettingsPagesKt` {

    /**
     * Back icon drawn from a drawable resource, unlike the vector ArrowBack further down; both use
     * the back content description for accessibility.
     */
    internal val `lambda$-166006815`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Title, message and button slots of the account-deletion dialog; the confirm label uses
     * logoColor to stand apart from the secondary-coloured cancel label.
     */
    internal val `lambda$-1512417020`: @Composable () -> Unit = {
        Text(text = "注销账号", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$-1502646459`: @Composable () -> Unit = {
        Text(text = "确认后将清除账号所有数据，此操作不可恢复。", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }

    /**
     * RowScope receiver lets this be passed directly as the content of row-based slots such as
     * button content.
     */
    internal val `lambda$-188665667`: @Composable RowScope.() -> Unit = {
        Text(text = "确认注销", color = ThemeColor.logoColor)
    }

    internal val `lambda$-169124545`: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = ThemeColor.fontSecondary)
    }

    /**
     * Phone-number change dialog pieces; it offers only a single acknowledge label, since the
     * message says the change is not supported.
     */
    internal val `lambda$-476848147`: @Composable () -> Unit = {
        Text(text = "更换手机号", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$322726382`: @Composable () -> Unit = {
        Text(text = "当前版本暂不支持更换手机号，请联系客服处理。", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }

    internal val `lambda$337882470`: @Composable RowScope.() -> Unit = {
        Text(text = "我知道了", color = ThemeColor.accent)
    }

    /**
     * Close icon in the secondary colour, so it is drawn less prominently than the
     * primary-coloured back icons.
     */
    internal val `lambda$-1121989654`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.fontSecondary)
    }

    /**
     * Pager page content: the page index is used directly as an index into featureSlideData, so
     * every page the pager shows must be a valid index there or the lookup fails.
     */
    internal val `lambda$-121503774`: @Composable PagerScope.(Int) -> Unit =
        { page: Int ->
            FeatureSlide(featureSlideData[page])
        }

    /**
     * Call-to-action label with 8dp vertical padding, which makes the button taller than one sized
     * by its text alone; it uses ThemeColor.fonts, not font.
     */
    internal val `lambda$979346300`: @Composable RowScope.() -> Unit = {
        Text(
            text = "立即体验", modifier = Modifier.padding(vertical = 8.dp),
            color = ThemeColor.fonts, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$-206587656`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Open-in-browser icon, paired with the auto-mirrored back arrow above.
     */
    internal val `lambda$-1872169913`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Public, contentDescription = "在浏览器中打开", tint = ThemeColor.font)
    }

    internal val `lambda$-236973826`: @Composable RowScope.() -> Unit = {
        Text(text = "点击重试", color = ThemeColor.accent)
    }

    /**
     * Confirm and cancel pair kept separate from the identical pairs further down, so changing one
     * dialog's labels leaves the others unchanged.
     */
    internal val `lambda$-489767491`: @Composable RowScope.() -> Unit = {
        Text(text = "确定", color = ThemeColor.logoColor)
    }

    internal val `lambda$2083197119`: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = ThemeColor.fontSecondary)
    }

    /**
     * WeChat unbinding dialog: title, warning message and the confirm and cancel labels that
     * follow.
     */
    internal val `lambda$335547588`: @Composable () -> Unit = {
        Text(text = "确认解绑", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1622029893`: @Composable () -> Unit = {
        Text(text = "解绑后将无法使用微信登录，确定要解绑吗？", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }

    internal val `lambda$-519270453`: @Composable RowScope.() -> Unit = {
        Text(text = "确定", color = ThemeColor.logoColor)
    }

    internal val `lambda$2053694157`: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = ThemeColor.fontSecondary)
    }

    /**
     * Douyin unbinding dialog; it shares the title text with the WeChat dialog but has its own
     * instances.
     */
    internal val `lambda$306044626`: @Composable () -> Unit = {
        Text(text = "确认解绑", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1592526931`: @Composable () -> Unit = {
        Text(text = "解绑后将无法使用抖音登录，确定要解绑吗？", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}
