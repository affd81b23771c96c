/*
 * Shows a consent panel over a dimmed screen and hands the user's choice back through onAccept or
 * onReject. It holds no state, so the caller decides when the panel appears and what each answer
 * does.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 首次启动的隐私政策授权弹窗：同意后继续初始化，不同意则退出。没有关闭手势，只能二选一。
 */
@Composable
fun PrivacyPolicyConsentSheet(
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // A half-opaque black scrim fills the whole screen and pins the panel to its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.BottomCenter
    ) {
        // navigationBarsPadding is applied before the 24dp padding, so the buttons stay above the
        // system navigation bar and still keep their own margin. Only the top corners are rounded,
        // to match a panel rising from the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeColor.surface, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("用户协议与隐私政策", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "在使用前，请阅读并同意《用户协议》与《隐私政策》。我们会在您同意后才初始化地图定位、推送、登录与分享等服务。",
                color = ThemeColor.fontSecondary,
                fontSize = 14.sp
            )
            // Both buttons take weight 1f, so they split the row evenly with 12dp between them.
            // The outlined reject button is on the left.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) {
                    Text("不同意", color = ThemeColor.fontSecondary)
                }
                Button(
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary)
                ) {
                    Text("同意", color = ThemeColor.bg)
                }
            }
        }
    }
}
