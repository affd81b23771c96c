/*
 * Returns the post for an id, or null when the request throws or any nested data level is null.
 */
package com.dalrorel.ty.ui.product

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post

/**
 * 获取帖子详细信息
 */
suspend fun fetchDetailPost(postId: Long): Post? {
    return runCatching {
        DalrorelApplication.apiService.fetchPostDetail(postId)
    }.getOrNull()?.data?.data
}
