/*
 * Suspending function that runs the stored POI search once more through searchPoiAsync and returns
 * its result, ignoring the scope argument.
 */
package com.dalrorel.ty.ui.publish

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import kotlinx.coroutines.CoroutineScope

/** 重新执行一次 POI 检索 */
internal class RetryPoiSearch(
    private val retrySearch: PoiSearch
) : suspend (CoroutineScope) -> PoiResult? {
    override suspend fun invoke(scope: CoroutineScope): PoiResult? = searchPoiAsync(retrySearch)
}
