/*
 * Bundles the update info, the artifact to install, an optional reason and the trigger for one
 * prompt.
 */
package com.dalrorel.ty.utils

import com.dalrorel.ty.data.api.AndroidUpdateArtifact
import com.dalrorel.ty.data.api.AppUpdateInfo

data class AppUpdatePrompt(
    val info: AppUpdateInfo,
    val installArtifact: AndroidUpdateArtifact,
    val reason: String? = null,
    val trigger: AppUpdateManager.UpdateTrigger
)
