/*
 * Lists the three post kinds a publish close can target.
 */
package com.dalrorel.ty.ui.publish

private enum class PublishCloseTarget {
    IMAGE_POST,
    VIDEO_POST,
    ACTIVITY_POST
}
