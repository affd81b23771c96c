/*
 * Lists the pages of the group settings flow; each is a data object, so every page has exactly one
 * instance and a `when` over them must cover all nine.
 */
package com.dalrorel.ty.ui.message

internal sealed class GroupSettingsPage {
    data object Main : GroupSettingsPage()
    data object Members : GroupSettingsPage()
    data object AddMembers : GroupSettingsPage()
    data object RemoveMembers : GroupSettingsPage()
    data object Search : GroupSettingsPage()
    data object QRCode : GroupSettingsPage()
    data object Admins : GroupSettingsPage()
    data object Management : GroupSettingsPage()
    data object JoinRequests : GroupSettingsPage()
}
