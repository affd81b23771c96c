/*
 * Holds one candidate video's identity, display fields and playable URI.
 */
package com.dalrorel.ty.ui.publish

import android.net.Uri

internal data class LockChimeVideoSource(
    val id: String,
    val title: String,
    val thumbnail: Any?,
    val videoUri: Uri,
    val sourceDescription: String
)
