/*
 * Holds the posts list decoded from the JSON key posts, defaulting to empty.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.model.Post

data class NearbyPostsData(
    @SerializedName("posts") val posts: List<Post> = emptyList()
)
