/*
 * Pairs an ActiveSimpleUser with a display title and an optional subtitle.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveSimpleUser

internal data class OrganizerEntry(
    val title: String,
    val user: ActiveSimpleUser,
    val subtitle: String?
)
