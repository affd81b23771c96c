/*
 * Effect cleanup for the address sheet that clears the blur-behind flag on the hosting activity's
 * window.
 */
package com.dalrorel.ty.ui.address

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.dalrorel.ty.utils.findActivity

private class AddressPickerSheetDispose(
    private val sheetView: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Only runs on API 31 and newer; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If no activity is found from the view's context, nothing is cleared.
            val activity = sheetView.context.findActivity()
            // Remove the background blur set while the sheet was shown.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        }
    }
}
