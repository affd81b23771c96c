/*
 * Models one slot in a member list: a group member, or the add or remove entry.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.data.api.GroupMember

internal sealed class MemberSlot {
    data class User(val member: GroupMember) : MemberSlot()
    data object Add : MemberSlot()
    data object Remove : MemberSlot()
}
