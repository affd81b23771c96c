/*
 * Holds the bottom bar's buttons: the leading action may be null, but the trailing one is always
 * present.
 */
package com.dalrorel.ty.ui.active

data class ActiveDetailBottomBarLayout(
    val leading: ActiveDetailBottomAction?,
    val trailing: ActiveDetailBottomAction,
)
