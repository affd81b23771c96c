/*
 * Disposal handle that passes false to the tab-bar callback when its effect leaves composition.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect的销毁回调
 * 当组件被销毁时取消隐藏TabBar
 */
internal class HideTabBarOnDispose(
    private val onHideTabBar: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onHideTabBar(false)
    }
}
