/*
 * Suspends until searchPoiAsync finishes the given search, returning its PoiResult or null.
 */
package com.dalrorel.ty.ui.publish

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

// 异步方式获取POI结果（使用协程）
suspend fun fetchPoiResult(poiSearch: PoiSearch): PoiResult? {
    return searchPoiAsync(poiSearch)
}
