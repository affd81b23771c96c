/*
 * Sets isLoggedIn from whether the token manager holds a token; the team is read only for the log
 * line.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.CreatedTeam

internal suspend fun checkTeamLogin(
    team: CreatedTeam,
    isLoggedIn: MutableState<Boolean>
) {
    val tokenManager = DalrorelApplication.tokenManager
    val token = tokenManager.getToken()

    // Only a null token counts as logged out.
    isLoggedIn.value = token != null
    println("🔍 [TeamCard] teamId=${team.teamId}, isLoggedIn=${isLoggedIn.value}, isJoined=${team.isJoined}")
}
