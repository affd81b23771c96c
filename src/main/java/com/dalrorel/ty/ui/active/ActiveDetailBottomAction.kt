/*
 * Describes one bottom-bar button: the action it triggers, its title and whether it is enabled.
 */
package com.dalrorel.ty.ui.active

data class ActiveDetailBottomAction(
    val kind: ActiveDetailActionKind,
    val title: String,
    val enabled: Boolean,
)
