/*
 * Registers a content provider under the "media" authority that keeps a copy of every inserted row
 * and backs each returned item URI with a cache file, so a test can check what was saved to the
 * gallery once install() has run.
 */
package com.dalrorel.ty.profile

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/** The device's gallery (MediaStore) for tests: what the app saves into it lands in files of the cache. */
class GalleryProvider : ContentProvider() {
    val saved = mutableListOf<ContentValues>()

    override fun onCreate() = true
    /**
     * The first insert gets ID 1, because saved.size is 0 before the copy is added. The row is
     * copied, so later changes by the caller don't alter what the test reads.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, saved.size + 1L).also { saved += ContentValues(values) }
    /**
     * An item URI ending in 1 maps to the cache file gallery_1. parseMode turns a mode such as "w"
     * into flags, so the app's writes through the returned descriptor land in that file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "gallery_${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun getType(uri: Uri) = "image/jpeg"

    companion object {
        fun install(): GalleryProvider = Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
    }
}
