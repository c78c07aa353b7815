/*
 * Runs one SQL lookup for a cached image of one type and turns the best matching row into an
 * Image.Resource. The base query reads the images table filtered by type, and subclasses replace
 * the join, the where clause, the arguments and the timestamp column, which getCached assembles on
 * each call. getCached must run off the main thread and creates the required tables before it
 * queries. asMaybe wraps getCached and adds whether TimeOut.IMAGE has passed.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import android.os.Looper
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.base.data.Image
import io.reactivex.MaybeOnSubscribe
import java.io.File
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Looks up cached images of a given [Image.Type] in the local database.
 *
 * Subclasses narrow the query by overriding the join, the where clause and the selection arguments.
 */
abstract class ImageCacheProvider(
        protected val database: () -> SQLiteDatabase,
        protected val type: Image.Type,
        private val validTypes: List<Image.Type>,
        requiredTables: List<Tables.Creatable>
) {
    @Deprecated(
            message = "Don't use Maybes",
            replaceWith = ReplaceWith("getCached()"),
            level = DeprecationLevel.WARNING
    )
    /**
     * Emits the resource paired with true when TimeOut.IMAGE has passed since its update instant.
     * With no cached row it only completes, and after onSuccess the Maybe ignores the following
     * onComplete.
     */
    fun asMaybe(): MaybeOnSubscribe<Pair<Frontend.ImageResource, Boolean>> =
            MaybeOnSubscribe { emitter ->
                getCached()?.let {
                    val imageResource = Frontend.ImageResource(it)
                    emitter.onSuccess(imageResource to TimeOut.IMAGE.hasPassed(imageResource.updateInstant))
                }
                emitter.onComplete()
            }

    protected open val join = ""
    /**
     * The selection arguments are passed as a positional array, so placeholders bind in the order
     * they first appear. Each override must add its arguments in that same order.
     */
    protected open val where = "WHERE type = @type"

    protected open val selectionArguments = mutableListOf(type.name)
    private val requiredTables = mutableListOf<Tables.Creatable>(Tables.Images).apply {
        addAll(requiredTables)
    }

    protected open val timestampColumn = "i.updated"

    protected fun createTables(database: SQLiteDatabase) = requiredTables.forEach {
        it.create(database)
    }

    open fun getCached(): Image.Resource? {
        // Both checks throw before runCatching starts. A call on the main thread, or with a type
        // outside validTypes, therefore reaches the caller as an exception rather than as a null
        // result.
        require(Looper.getMainLooper().thread != Thread.currentThread())
        require(type in validTypes) { "Wrong image type ($type)." }

        Timber.v("Querying local cache for %s image.", type)
        val ads = Databases(database())
        return runCatching {
            createTables(ads.database)
            ads.rawQuery(
                    """ 
                    SELECT DISTINCT 
                       i.path,
                       i.origin,
                       i.type,
                       i.format,
                       $timestampColumn
                    FROM ${Tables.Images.tableName} AS i 
                    $join
                    $where
                    ORDER BY 
                        CASE format
                            WHEN '${Image.Format.SVG}' THEN 1 -- discriminate SVGs
                            ELSE 0
                        END
                    LIMIT 1
                """.trimIndent(),
                    selectionArguments.toTypedArray()
            ).use { cursor ->
                val cs = Cursors(cursor)
                when {
                    !cs.cursor.moveToFirst() -> null
                    else -> {
                        // Drops any query string, so img/a.svg?v=2 becomes img/a.svg.
                        var path = cs.tryString("path")?.substringBefore("?")
                        // prefer an already rendered PNG next to an SVG
                        if (path?.endsWith("svg") == true) {
                            // For img/a.svg this checks for img/a.png on disk and keeps the SVG
                            // path if that file is missing.
                            path = path.replaceAfterLast(".", "png").takeIf { File(it).exists() } ?: path
                        }
                        val origin = cs.tryString("origin")
                        val format = Image.Format.get(cs.tryString("format"))
                        val type = Image.Type.get(cs.tryString("type")) ?: Image.Type.UNKNOWN
                        // The !! throws when no instant maps from the updated column, and
                        // runCatching turns that into a logged error and a null result.
                        val updateTimestamp = Instants.map(cs.tryInstant("updated"))!!

                        Image.Resource(
                                uri = path,
                                origin = origin,
                                format = format,
                                type = type,
                                updateInstant = updateTimestamp,
                                referenceParameter = null
                        )
                    }
                }
            }
        }.onFailure {
            // Any failure inside runCatching, SQL errors included, is logged together with the
            // bound arguments, and getCached then returns null.
            Timber.e(it, "Error while querying local cache for $type images. (%s)", selectionArguments)
        }.getOrNull()
    }
}
