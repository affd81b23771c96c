package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 封装lambda表达式
 */
internal object ComposableSingletonsHomeModuleManagementScreen {

    /**
     * 取消按钮
     */
    val cancelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "取消",
            color = ThemeColor.fontSecondary
        )
    }

    /**
     * 保存按钮
     */
    val saveLambda: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "保存",
            color = ThemeColor.accent
        )
    }

    /**
     * 添加车辆工具按钮
     */
    val addVehicleToolLambda: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "添加车辆工具",
            color = ThemeColor.accent
        )
    }
}
