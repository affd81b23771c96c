/*
 * Describes one quick control: its id, title, icon and active state.
 */
package com.dalrorel.ty.ui.car

data class QuickControlUi(
    val id: String,
    val title: String,
    val icon: CarIcon,
    val isActive: Boolean
)
