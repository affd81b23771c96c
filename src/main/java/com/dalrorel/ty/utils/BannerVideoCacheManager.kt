/*
 * Gives media players a source factory that reads video through one on-disk LRU cache shared by
 * the whole process. getCache builds that cache lazily on first use, and createMediaSourceFactory
 * wraps the default upstream source with it.
 */
package com.dalrorel.ty.utils

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

@OptIn(UnstableApi::class)
object BannerVideoCacheManager {
    private const val CACHE_DIR_NAME = "shop_banner_video_cache"
    /**
     * 120 MiB, i.e. 125,829,120 bytes; past this size the least recently used entries are evicted.
     */
    private const val MAX_CACHE_BYTES = 120L * 1024L * 1024L

    @Volatile
    private var simpleCache: SimpleCache? = null

    /**
     * Uses double-checked locking on the volatile field. The first read skips the lock once the
     * cache exists, and the second read inside the lock keeps racing threads from each building a
     * SimpleCache, so only one is ever created.
     */
    private fun getCache(context: Context): SimpleCache {
        val cached = simpleCache
        if (cached != null) return cached
        synchronized(this) {
            val update = simpleCache
            if (update != null) return update
            val created = SimpleCache(
                File(context.applicationContext.cacheDir, CACHE_DIR_NAME),
                LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                StandaloneDatabaseProvider(context.applicationContext)
            )
            simpleCache = created
            return created
        }
    }

    fun createMediaSourceFactory(context: Context): DefaultMediaSourceFactory {
        val upstream = DefaultDataSource.Factory(context.applicationContext)
        // After a cache error, reads bypass the cache and go straight to the upstream source.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(getCache(context.applicationContext))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return DefaultMediaSourceFactory(cacheFactory)
    }
}
