/*
 * Looks up one cached image for a category or a tag in the encrypted local database and returns it
 * as an Image.Resource, or null when nothing is found or the query fails. CATEGORY lookups reuse
 * the inherited query, which this class narrows by overriding the join, where fragment, selection
 * arguments and timestamp column to one guide and category key. TAG lookups run their own query
 * instead. That query reaches the tag's images through its category details. Both paths are meant
 * for background threads.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import android.os.Looper
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber
import java.io.File

/**
 * key is matched against chi.category_key for CATEGORY lookups and bound as the tag id for TAG
 * lookups.
 */
class CategoryImageProvider(
        database: () -> SQLiteDatabase,
        type: Image.Type,
        private val guideID: Int,
        private val key: String
) : ImageCacheProvider(database, type,
        listOf(Image.Type.TAG, Image.Type.CATEGORY),
        listOf(Tables.Category.Image, Tables.Category.Details)
) {

    override fun getCached(): Image.Resource? {

        //  Type.CATEGORY is supported by super.getCached() and the default implementation can be
        //  used.
        if (type == Image.Type.CATEGORY) {
            return super.getCached()
        }

        // This check sits outside runCatching, so calling from the main thread throws to the
        // caller instead of returning null.
        require(Looper.getMainLooper().thread != Thread.currentThread())
        require(type == Image.Type.TAG) { "Wrong image type ($type)." }

        Timber.v("Querying local cache for %s image.", type)

        // Any exception from the database or the cursor is logged below and turned into a null
        // result.
        return runCatching {
            Databases(database()).let { db ->

                createTables(db.database)
                /*language=GenericSQL*/
                val query = """ 
                        SELECT DISTINCT 
                           i.path,
                           i.origin,
                           i.type,
                           i.format,
                           $timestampColumn
                        FROM ${Tables.Category.Details.tableName} AS cd
                        LEFT OUTER JOIN ${Tables.Tag.Attributes.tableName} AS tha ON (tha.tag_id = cd.tag_id AND tha.attribute_name = '${Tables.Tag.Attributes.Name.IMAGE_CATEGORY}')
                        INNER JOIN ${Tables.Category.Image.tableName} AS chi ON (chi.category_key = cd.category_handle)
                        INNER JOIN ${Tables.Images.tableName} AS i ON (i.id = chi.image_id)
                        WHERE
                            cd.category_id = coalesce(CAST(tha.attribute_value AS INTEGER), cd.category_id)
                            AND i.type = @type
                            AND chi.guide_id = @gid
                            AND cd.tag_id = @tid
                        ORDER BY 
                            CASE format
                                WHEN '${Image.Format.SVG}' THEN 1 -- discriminate SVGs
                                ELSE 0
                            END
                        LIMIT 1
                    """.trimIndent()

                // Tag images are stored as category images, so the type is bound as CATEGORY and
                // key as the tag id. If the tag has an IMAGE_CATEGORY attribute, its integer value
                // picks the category; otherwise coalesce falls back to cd.category_id and any
                // category of the tag matches. SVGs sort last, and LIMIT 1 keeps one row.
                db.rawQuery(query, arrayOf(Image.Type.CATEGORY.name, guideID.toString(), key)).use { cursor ->

                    with(Cursors(cursor)) {
                        if (!cursor.moveToFirst())
                            // An empty result is not an error; this returns null from getCached
                            // and the cursor is still closed by use.
                            return null

                        var path = tryString("path")?.let {
                            // For example, "img/a.svg?v=2" becomes "img/a.svg", then "img/a.png"
                            // if that file exists on disk.
                            var path = it.substringBefore("?")
                            //  Prefer a PNG rendition of an SVG if one exists.
                            if (path.endsWith("svg")) {
                                val pngPath = path.replaceAfterLast(".", "png")
                                if (File(pngPath).exists())
                                    path = pngPath
                            }
                            path
                        }

                        val origin = tryString("origin")
                        val format = Image.Format.get(tryString("format"))
                        val type = Image.Type.get(tryString("type")) ?: Image.Type.UNKNOWN
                        // The selected timestampColumn comes back under the column name "updated";
                        // a null result here throws and ends in the null return via runCatching.
                        val timestamp = tryInstant("updated").let { Instants.map(it) }!!

                        Image.Resource(path, origin, format, type, timestamp, null)
                    }
                }
            }
        }.onFailure {
            Timber.e(it, "Error while querying local cache for $type images. (%s)", selectionArguments)
        }.getOrNull()
    }

    /**
     * The getter defers reading joinClause, which is initialised later in the class body and would
     * still be null during construction.
     */
    override val join: String get() = joinClause

    override val where = super.where + " AND chi.guide_id = @gid AND chi.category_key = @key"
    override val selectionArguments = super.selectionArguments.apply {
        add(guideID.toString())
        add(key)
    }

    override val timestampColumn = "chi.updated"

    private val joinClause = "INNER JOIN ${Tables.Category.Image.tableName} AS chi ON (chi.image_id = i.id)"
}
