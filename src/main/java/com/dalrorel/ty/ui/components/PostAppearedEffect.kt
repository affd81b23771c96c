/*
 * Shaped as a DisposableEffect body for a post: it reports the post as appeared when the effect
 * starts. The returned result reports it as disappeared when Compose disposes the effect.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.ViewTrackingManager

internal class PostAppearedEffect(
    private val post: Post
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The unused scope is needed only to match the effect signature.
        ViewTrackingManager.trackPostAppeared(post.id, post.isWrapDesign)
        return object : DisposableEffectResult {
            override fun dispose() {
                // This uses the same id and flag as the appeared call, so the two calls pair up.
                ViewTrackingManager.trackPostDisappeared(post.id, post.isWrapDesign)
            }
        }
    }
}
