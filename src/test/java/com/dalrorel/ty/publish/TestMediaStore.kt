/*
 * Stands in for the platform media provider in Robolectric tests. install registers it, and add
 * writes a file to the cache directory, inserts its row and lets the returned Uri be opened as a
 * stream. Images and videos share one table, whichever collection Uri they were inserted under. A
 * Uri ending in a numeric id reads that row, and any other Uri reads across the whole table.
 * Paging works only through the Bundle query with QUERY_ARG_LIMIT.
 */
package com.dalrorel.ty.publish

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's media for a test: a "media" provider over one SQLite table; each file's bytes are read from its _data path. */
class TestMediaStore : ContentProvider() {
    /**
     * Assigned in onCreate, so any call before the provider is created throws.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path opens an in-memory database, so rows exist only while this provider instance
        // lives.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER," +
                " _size INTEGER, width INTEGER, height INTEGER, duration INTEGER, media_type INTEGER)"
        )
        return true
    }

    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    // As the media provider from Android 11 on, a LIMIT in the sort order is refused: paging comes as query arguments.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        // A null sort order passes because null != true, and "limit" in any case is refused.
        require(sortOrder?.contains("LIMIT", ignoreCase = true) != true) { "Invalid token LIMIT" }
        // With an id in the Uri, the caller's selection, arguments and sort order are all dropped.
        return id(uri)?.let { db.query("files", projection, "_id = ?", arrayOf(it.toString()), null, null, null) }
            ?: db.query("files", projection, selection, args, null, null, sortOrder)
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor? {
        val args = queryArgs ?: Bundle.EMPTY
        // Without a limit, the framework's default maps the bundle onto the five-argument query
        // above, so the LIMIT check and the id lookup still apply.
        if (!args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) return super.query(uri, projection, queryArgs, signal)
        // A missing direction reads as 0, which is ascending.
        val descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
        // Columns [date_added, _id] with descending give "date_added, _id DESC", so only the last
        // column is reversed. With no columns the order is null.
        val order = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)?.joinToString()?.plus(if (descending) " DESC" else "")
        // Offset 50 and limit 50 become "50, 50", which SQLite reads as skip 50 and take 50. A
        // missing offset reads as 0.
        return db.query(
            "files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            null, null, order, "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)}, ${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}"
        )
    }

    /**
     * The new row id is appended to whatever Uri was given.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("files", null, values))

    /**
     * For a collection Uri this answers the first row's type, or null when the table is empty.
     */
    override fun getType(uri: Uri): String? = query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install() {
            // Resolver calls on MediaStore Uris then reach this provider.
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Adds a file of [bytes] to the device's media as the camera would; answers its content Uri. */
        fun add(context: android.content.Context, name: String, bytes: ByteArray, video: Boolean, width: Int = 1080, height: Int = 1440): Uri {
            // A second add with the same name overwrites the earlier file.
            val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
            val values = ContentValues().apply {
                put("_data", file.absolutePath)
                put("_display_name", name)
                put("mime_type", if (video) "video/mp4" else "image/png")
                // date_added is stored in seconds.
                put("date_added", System.currentTimeMillis() / 1000)
                put("_size", bytes.size.toLong())
                put("width", width)
                put("height", height)
                put("duration", if (video) 5000 else 0)
                put("media_type", if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            }
            val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // Each open of the Uri gets a fresh stream of the cached file.
            return context.contentResolver.insert(base, values)!!.also { uri ->
                shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            }
        }
    }
}
