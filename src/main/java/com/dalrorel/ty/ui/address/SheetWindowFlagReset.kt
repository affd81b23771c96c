package com.dalrorel.ty.ui.address

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.dalrorel.ty.utils.findActivity

/**
 * Clears the blur-behind flag from the host activity's window when the sheet leaves composition (Android 12+).
 */
private class SheetWindowFlagReset(private val sheetView: View) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; does nothing below Android 12.
     */
    override fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val act = sheetView.context.findActivity()
            // If the context resolves to no activity or window, no flag is cleared.
            act?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            )
        }
    }
}
