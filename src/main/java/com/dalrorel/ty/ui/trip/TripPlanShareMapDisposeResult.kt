/*
 * Effect result whose dispose does nothing, so disposal releases nothing.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.DisposableEffectResult

private class TripPlanShareMapDisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
