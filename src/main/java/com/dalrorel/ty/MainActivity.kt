package com.dalrorel.ty

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.theme.特友Theme

/**
 * 主入口 Activity
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ✅ 处理推送通知点击（app启动时）
        PushRouter.handleIntent(intent)
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.parseColor("#101010"))
        )

        setContent {
            特友Theme {
                AppContent(activity = this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of getIntent() see this push, not the one that
        // first launched the activity.
        setIntent(intent)

        PushRouter.handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()

    }
}
