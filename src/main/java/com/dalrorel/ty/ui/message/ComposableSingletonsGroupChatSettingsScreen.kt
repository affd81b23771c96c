/*
 * Holds each fixed piece of UI content (screen titles, back-arrow icons, dialog titles and
 * messages, button labels and list headers) as one lambda stored in a val on a single object, so
 * every caller that reads a val gets the same instance. The receiver type sets where a lambda
 * fits: plain lambdas for title, icon and text slots, RowScope ones for button content,
 * LazyItemScope ones for lazy-list items, and one that also takes an Int index. Colors are read
 * from ThemeColor when the lambda runs, not when the val is created.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared, capture-free composable lambdas used by the group chat settings screens.
internal object ComposableSingletonsGroupChatSettingsScreen {

    /**
     * Title "聊天信息" (chat info) in the primary font color.
     */
    internal val `lambda$_2069998909`: @Composable () -> Unit = {
        Text("聊天信息", color = ThemeColor.font)
    }

    /**
     * Back-arrow icon with accessibility label "返回" (back). The vals at 82, 90, 98, 106, 114, 130,
     * 142 and 154 hold the same body but are separate instances, so editing one leaves the others
     * unchanged.
     */
    internal val `lambda$_1532305694`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Clear-history dialog: this title, the message below it, and the confirm and cancel labels
     * after that.
     */
    internal val `lambda$1852473132`: @Composable () -> Unit = {
        Text(text = "清空聊天记录")
    }

    /**
     * Tells the user that clearing removes messages only from their own view and that other
     * members can still read them.
     */
    internal val `lambda$815356555`: @Composable () -> Unit = {
        Text(text = "清空后消息仅从你的聊天界面移除，其他成员仍可查看")
    }

    /**
     * RowScope receiver so the label can be passed as button content, which runs inside a Row.
     */
    internal val `lambda$_2099266541`: @Composable RowScope.() -> Unit = {
        Text(text = "清空")
    }

    internal val `lambda$121467601`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Leave-group dialog: the title, the message, then the "退出" (leave) and cancel labels.
     */
    internal val `lambda$38680429`: @Composable () -> Unit = {
        Text(text = "退出群聊")
    }

    internal val `lambda$_998436148`: @Composable () -> Unit = {
        Text(text = "退出后将无法发送消息，但可查看历史记录")
    }

    internal val `lambda$381908052`: @Composable RowScope.() -> Unit = {
        Text(text = "退出")
    }

    internal val `lambda$_1692325102`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Dissolve-group dialog, laid out like the leave dialog with a title, a message, then confirm
     * and cancel labels.
     */
    internal val `lambda$_1775112274`: @Composable () -> Unit = {
        Text(text = "解散群聊")
    }

    internal val `lambda$1482738445`: @Composable () -> Unit = {
        Text(text = "解散后成员无法继续发送消息，但可查看历史记录")
    }

    internal val `lambda$_1431884651`: @Composable RowScope.() -> Unit = {
        Text(text = "解散")
    }

    internal val `lambda$788849491`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * "返回" in ThemeColor.fonts, which is a different member from ThemeColor.font.
     */
    internal val `lambda$_1857975920`: @Composable RowScope.() -> Unit = {
        Text(text = "返回", color = ThemeColor.fonts)
    }

    /**
     * Cancel label in the secondary font color, so it reads as the weaker action.
     */
    internal val `lambda$_1136631952`: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = ThemeColor.fontSecondary)
    }

    internal val `lambda$_802171164`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    internal val `lambda$1460971699`: @Composable () -> Unit = {
        Text(text = "邀请好友", color = ThemeColor.font)
    }

    internal val `lambda$_1422291212`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    internal val `lambda$_2126191558`: @Composable () -> Unit = {
        Text(text = "移除群成员", color = ThemeColor.font)
    }

    internal val `lambda$_803552773`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    internal val `lambda$_1927297033`: @Composable () -> Unit = {
        Text(text = "群管理", color = ThemeColor.font)
    }

    internal val `lambda$_998997802`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    internal val `lambda$_1133829754`: @Composable () -> Unit = {
        Text(text = "群管理员", color = ThemeColor.font)
    }

    internal val `lambda$_1368258651`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Section header at 15sp semibold, typed as lazy-list item content so it can sit above the
     * current-administrators rows.
     */
    internal val `lambda$_837573731`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "当前管理员", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Header for the set-administrator section, styled like the one above.
     */
    internal val `lambda$215783110`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "设置管理员", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1635868637`: @Composable () -> Unit = {
        Text(text = "进群申请", color = ThemeColor.font)
    }

    internal val `lambda$1984813116`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * "全部同意" (approve all) in the accent color, as RowScope content for a button.
     */
    internal val `lambda$1246545008`: @Composable RowScope.() -> Unit = {
        Text(text = "全部同意", color = ThemeColor.accent)
    }

    internal val `lambda$_1245796734`: @Composable () -> Unit = {
        Text(text = "查找聊天记录", color = ThemeColor.font)
    }

    internal val `lambda$1475891169`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Skeleton row that ignores its Int index, so every placeholder looks the same and the
     * caller's item count alone sets how many rows appear.
     */
    internal val `lambda$2060480562`: @Composable LazyItemScope.(Int) -> Unit = {
        GroupSearchSkeletonRow()
    }

    internal val `lambda$1025965021`: @Composable () -> Unit = {
        Text(text = "群二维码", color = ThemeColor.font)
    }

    internal val `lambda$_1588533380`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * Submit and cancel labels for the report form, whose title "举报" (report) and prompt "请补充说明"
     * (please add details) follow.
     */
    internal val `lambda$713791544`: @Composable RowScope.() -> Unit = {
        Text(text = "提交")
    }

    internal val `lambda$803851834`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_828489281`: @Composable () -> Unit = {
        Text(text = "举报")
    }

    internal val `lambda$406358604`: @Composable () -> Unit = {
        Text(text = "请补充说明")
    }
}
