/*
 * Zero-argument function object that, when invoked, calls openDouyinVideo with the captured
 * context and post.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context

import com.dalrorel.ty.data.model.Post

internal class OpenDouyinVideoAction(
    private val context: Context,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        openDouyinVideo(context, post)
    }
}
