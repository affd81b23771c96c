/*
 * A no-argument callback that marks the row's second design as selected and then turns on its
 * detail view.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.WrapDesign

private class OpenSecondDesignDetail(
    private val row: List<WrapDesign>,
    private val selectedDesignId: MutableState<Int?>,
    private val showDesignDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A row with fewer than two designs throws here, leaving both states unchanged.
        selectedDesignId.value = row[1].id
        showDesignDetail.value = true
    }
}
