/*
 * Records a downloaded image, or an empty result, as a row in the Images table and links it
 * through a subclass-supplied mapping table, all inside one transaction. FileDownloaderCallback
 * calls onSuccess with the written file path. upsertImage stores that path with the request URL as
 * its origin and the content-type format. onEmpty stores a row with neither path nor origin.
 * Subclasses supply the cached image id to match and the mapping update, whose result decides
 * whether the transaction commits. The two failure handlers only log and write nothing.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.ContentValues
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.base.data.Image.Format
import com.dratetro.base.data.Image.Type
import java.io.IOException
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.Call
import okhttp3.Response
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.HttpException
import timber.log.Timber

abstract class ImageDownloadCallback(protected val db: () -> SQLiteDatabase, protected val type: Type, protected val guideID: Long) : FileDownloaderCallback() {

    /**
     * Opened lazily, so db is invoked at most once, on the first upsert.
     */
    protected val database: SQLiteDatabase by lazy { db() }

    abstract fun updateMappingTable(imageID: Long, now: Instant): Boolean

    abstract fun retrieveCachedImageId(guideID: Long): Int?

    protected fun upsertImage(path: String?, uri: String?, format: Format) {
        if (path == null && uri == null && !setOf(Format.ERROR, Format.EMPTY).contains(format)) {
            Timber.w("%s image without local or remote path", format)
        }
        val now = Instant.now(Clock.systemUTC())

        val values = ContentValues()
        if (path != null) {
            values.put("path", path)
        } else {
            values.putNull("path")
        }
        if (uri != null) {
            values.put("origin", uri)
        } else {
            values.putNull("origin")
        }
        values.put("type", type.name)
        values.put("format", format.name)
        // The timestamp is the ISO-8601 text of the UTC instant, and the same instant is passed to
        // updateMappingTable.
        values.put("updated", now.toString())

        try {
            val imageId = retrieveCachedImageId(guideID)
            val condition: String
            val conditionArguments: Array<String>
            if (imageId != null) {
                condition = "id = @id"
                conditionArguments = arrayOf(imageId.toString())
            } else {
                // No cached image id: match by type and origin instead.
                condition = ("type = @type AND origin "
                        + (if (uri != null) "= @origin" else "IS NULL"))
                // listOfNotNull keeps the argument count matching the placeholders. With uri null
                // the condition has only @type, so the array holds just the type name.
                conditionArguments = listOfNotNull(
                        type.name,
                        uri).toTypedArray()

            }
            Tables.Images.create(database)
            database.beginTransaction()

            // A null result is treated as id 0 and still passes the check below.
            val result = Databases(database)
                    .upsert2(Tables.Images,
                            values,
                            condition,
                            conditionArguments,
                            "id") ?: 0L
            // The row commits only when the mapping update also succeeds. Otherwise the finally
            // block ends the transaction without marking it successful, which rolls both changes
            // back.
            if (0L <= result) {
                val success = updateMappingTable(result, now)
                if (success) {
                    database.setTransactionSuccessful()
                }
            }
        } finally {
            // Avoids ending a transaction that was never begun, for example when
            // retrieveCachedImageId or the table creation throws.
            if (database.isOpen && database.inTransaction() && database.isDbLockedByCurrentThread)
                database.endTransaction()
        }
    }

    open fun onEmpty() {
        upsertImage(null, null, Format.EMPTY)
    }

    override fun onFailure(call: Call,
                           e: HttpException) {
        Timber.e(e, "Backend error while querying for images (%s)",
                call.request().url
        )
    }

    @Throws(IOException::class)
    override fun onSuccess(call: Call, response: Response, path: String) {
        upsertImage(path,
                response.request.url.toString(),
                Format.get(response.headers.get("content-type"))
        )
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.e(e, "Error while writing images to file,")
    }
}
