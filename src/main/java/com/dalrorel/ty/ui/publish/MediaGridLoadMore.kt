/*
 * Suspending wrapper that just calls the load-more callback once.
 */
package com.dalrorel.ty.ui.publish

internal suspend fun mediaGridLoadMore(onLoadMore: () -> Unit) {
    onLoadMore()
}
