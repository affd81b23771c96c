/*
 * Disposal handle that detaches a lifecycle observer and then tells the car view model its screen
 * is hidden.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalrorel.ty.viewmodel.CarViewModel

/**
 * 处理生命周期观察的DisposableEffect回调
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: CarViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Removing it stops further lifecycle events reaching the observer once the effect leaves.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // 当组件销毁时，通知ViewModel车辆界面已隐藏
        viewModel.onCarScreenHidden()
    }
}
