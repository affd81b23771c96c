package com.dalrorel.ty.ui.profile

/**
 * Pairs the generated avatar list with whether the caller should close afterwards.
 */
private data class AvatarGenerationResult(
    val avatars: List<String>,
    val shouldDismiss: Boolean
)
