/*
 * Reads rooms of a guide from the local SQLCipher cache and hands them to RxJava observers.
 * RoomCacheProvider emits one Frontend.Room for each room linked to a tag, built from the room
 * row, its ordered content rows and its imagery. RoomsCacheProvider emits one Frontend.RoomOverlay
 * with corner coordinates for each room on one floor of a building. The load methods wrap these
 * sources in Observables that subscribe and observe on the io scheduler; the audio and gallery
 * variants map each emitted room through a blocking suspend call. The room list query starts only
 * after ImageProvider.guideBundleSemaphore completes.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.base.data.Location
import com.dratetro.locationsharing.Galleries
import com.dratetro.locationsharing.RoomAudio
import com.dratetro.locationsharing.model.gallery.responses.Gallery
import io.reactivex.Completable
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Instant
import timber.log.Timber

@Keep
class RoomProvider(val context: Context) {
    /**
     * The database lambda is not run here: RoomCacheProvider opens it lazily on first use inside
     * subscribe, so the DataHub lookup happens on an io thread.
     */
    fun loadAudioAsset(observer: Observer<String>, guideID: Long, tagID: String) {
        loadAudioAsset(observer, guideID, tagID) { DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase() }
    }

    fun loadGalleries(observer: Observer<Iterable<Gallery>>, guideID: Long, tagID: String) {
        loadGalleries(observer, guideID, tagID) { DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase() }
    }

    /**
     * Logs the tag's load through the shared DataHub before subscribing; the observer may receive
     * zero, one or several rooms, since the query matches every room linked to tagID.
     */
    fun loadRoom(observer: Observer<Frontend.Room>, guideID: Long, tagID: String) {
        Timber.i("Loading room details.")
        DratetroManager.getInstance().dataHub.logPOILoadDetails(tagID)
        Observable.create(RoomCacheProvider({ DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase() }, guideID, tagID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * The semaphore Completable must complete before the inner block runs. The inner block
     * completes right after subscribing the list query, without waiting for the rows.
     * guideID.toInt().toLong() keeps only the low 32 bits, so 4294967297 becomes 1. toList
     * collects all overlays and emits a single list only after the source completes. safeSubscribe
     * routes exceptions thrown by the observer's own callbacks to RxJava's plugin handler instead
     * of back into the chain.
     */
    fun loadRoomsList(observer: Observer<List<Frontend.RoomOverlay>>, guideID: Long, floor: Int) {
        ImageProvider.guideBundleSemaphore.andThen(Completable.create { emitter ->
            Timber.i("Loading rooms list.")
            Observable.create(RoomsCacheProvider({ DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase() }, guideID.toInt().toLong(), floor))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .toList()
                    .toObservable()
                    .safeSubscribe(observer)
            emitter.onComplete()
        }).subscribe()
    }

    /**
     * Each room is mapped to a String by blocking the io thread on RoomAudio.get. A null result
     * throws NoSuchElementException, which ends the stream with onError, so later rooms are not
     * delivered.
     */
    @VisibleForTesting
    fun loadAudioAsset(observer: Observer<String>, guideID: Long, tagID: String, database: () -> SQLiteDatabase) {
        Observable.create(RoomCacheProvider(database, guideID, tagID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext { room -> Timber.v("Loading room %d's audio asset.", room.roomID) }
                .map { room -> runBlocking { RoomAudio.get(guideID.toInt(), room.roomID.toInt()) }
                        ?: throw NoSuchElementException() }
                .subscribe(observer)
    }

    /**
     * Each room becomes the galleries returned for the guide and that room's ID; both IDs are
     * narrowed to Int first.
     */
    @VisibleForTesting
    fun loadGalleries(observer: Observer<Iterable<Gallery>>, guideID: Long, tagID: String, database: () -> SQLiteDatabase) {
        Observable.create(RoomCacheProvider(database, guideID, tagID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { room -> runBlocking { Galleries.getByRoom(guideID.toInt(), room.roomID.toInt()) } }
                .subscribe(observer)
    }

    /**
     * ObservableOnSubscribe whose subscribe runs every query synchronously on the subscribing
     * thread. The lazy db is opened once per provider instance, so repeated subscriptions reuse
     * it.
     */
    class RoomCacheProvider(private val database: () -> SQLiteDatabase,
                            private val guideID: Long,
                            private val tagID: String) : ObservableOnSubscribe<Frontend.Room> {
        private val db: SQLiteDatabase by lazy { this.database() }

        /**
         * The LEFT OUTER JOIN keeps content rows that have no matching campaign event, leaving
         * fallback null. Markup is cleaned before the empty check: "A<br><i>B</i>" becomes "A\nB",
         * while "<i></i>" becomes empty and falls back. With no fallback either, the text is "No
         * value".
         */
        private fun loadContents(roomID: String): List<Frontend.Room.Content> {
            val contents = mutableListOf<Frontend.Room.Content>()

            val sql = """
                    SELECT
                        rc.type,
                        rc.ord,
                        rc.icon,
                        rc.displayname,
                        rc.content,
                        ce.fallback
                    FROM ${Tables.Room.Content.tableName} AS rc
                    LEFT OUTER JOIN ${Tables.Campaign.Event.tableName} AS ce ON (rc.displayname = ce.campaign_id)
                    WHERE room_id = @rid
                    ORDER BY ord ASC;
                """.trimIndent()

            // The single argument binds to @rid by position; use closes the cursor even if
            // building a content entry throws.
            Databases(db).rawQuery(sql, arrayOf(roomID)).use { cursor ->
                val cursors = Cursors(cursor)

                while (cursor.moveToNext()) {
                    // Content that is empty or "-" falls back to the campaign's fallback text.
                    contents.add(Frontend.Room.Content(
                            Frontend.Room.Content.Type.get(cursors.tryString("type")),
                            cursors.getString("displayname"),
                            cursors.tryString("content")?.replace("<br>", "\n")
                                    ?.replace("<i>", "")
                                    ?.replace("</i>", "")
                                    ?.takeIf { it != "-" && it.isNotEmpty() }
                                    ?: cursors.tryString("fallback")
                                    ?: "No value",
                            cursors.getInt("ord"),
                            cursors.tryString("icon")))
                }
            }

            return contents
        }

        /**
         * Maps each image type to one location and records every row's update instant. If two rows
         * share a type, the later row overwrites the earlier one. Only the ROOM and PANORAMA
         * entries are returned, and updateInstant is the earliest instant, or null when the room
         * has no images.
         */
        private fun loadImagery(roomID: String): Backend.Imagery {
            val imagery = mutableMapOf<String, String?>()
            val updated = mutableListOf<Instant>()

            val sql = """
                SELECT * FROM ${Tables.Images.tableName} AS i
                INNER JOIN ${Tables.Room.Image.tableName} AS rhi ON (i.id = rhi.image_id)
                WHERE guide_id = @gid AND room_id = @rid
                """

            // Arguments bind by position, so their order must match @gid then @rid in the SQL.
            db.rawQuery(sql, arrayOf(guideID, roomID)).use { cursor ->
                val cursors = Cursors(cursor)

                while (cursor.moveToNext()) {
                    // A parse failure propagates out of loadImagery into subscribe's catch and
                    // ends the stream with onError.
                    val timestamp = Instants.parse(cursors.getString("updated"))

                    updated.add(timestamp)
                    // Once TimeOut.IMAGE reports that the row's update instant has passed, the
                    // origin column is used; otherwise the path column is used.
                    imagery[cursors.getString("type")] = if (TimeOut.IMAGE.hasPassed(timestamp)) {
                        cursors.tryString("origin")
                    } else {
                        cursors.tryString("path")
                    }
                }
            }

            return Backend.Imagery(
                    square = imagery.get(Tables.Images.Type.ROOM.name),
                    panorama = imagery.get(Tables.Images.Type.PANORAMA.name),
                    updateInstant = updated.minOrNull())
        }

        override fun subscribe(observer: ObservableEmitter<Frontend.Room>) {
            // Must not run on the main thread.
            require(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for %s's room.", tagID)

            val cursors = mutableListOf<Cursor>()

            // These calls sit outside the try, so an exception from them skips the catch and its
            // logging and reaches the emitter through Observable.create instead.
            Tables.Images.create(db)
            Tables.Room.Image.create(db)

            try {
                Databases(db).requireAll(true,
                        Tables.Room.tableName,
                        Tables.Room.Content.tableName,
                        Tables.Room.Setting.tableName,
                        Tables.Room.Tag.tableName,
                        Tables.Images.tableName)

                // The LEFT OUTER JOIN keeps rooms without a settings row; their colour columns are
                // then null and take the defaults below.
                val rooms = db.rawQuery("""
                    SELECT 
                        thr.room_id,
                        tag_id,
                        room_name,
                        color,
                        bgColor,
                        textColor,
                        external_identifier
                    FROM ${Tables.Room.tableName} AS r
                    INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (r.id = thr.room_id)
                    LEFT OUTER JOIN ${Tables.Room.Setting.tableName} AS rhs ON (r.id = rhs.room_id)
                    WHERE tag_id = @tid
                    """, arrayOf(tagID))

                // Only this outer cursor is registered for the finally block; the content and
                // imagery cursors are closed by their own use blocks.
                val roomCursors = Cursors(rooms).also { cursors += it.cursor }

                while (roomCursors.cursor.moveToNext()) {
                    val roomID = roomCursors.getInt("room_id").toLong()
                    // Missing colours fall back to fixed hex values and are prefixed with "#"
                    // below: a missing bgColor gives "#FF0000", and a stored "00AA00" gives
                    // "#00AA00".
                    val color = roomCursors.tryString("color") ?: "000000"
                    val bgColor = roomCursors.tryString("bgColor") ?: "FF0000"
                    val textColor = roomCursors.tryString("textColor") ?: "000000"
                    val room = Frontend.Room(
                            roomID = roomID,
                            tag = roomCursors.getString("tag_id"),
                            name = roomCursors.tryString("room_name", defaultValue = "")!!,
                            externalIdentifier = roomCursors.tryString("external_identifier"),
                            content = loadContents(roomID.toString()),
                            coloring = Frontend.Room.Coloring("#$color", "#$bgColor", "#$textColor"),
                            imagery = loadImagery(roomID.toString()))

                    // Each room is emitted as soon as it is built. Content and imagery are queried
                    // per room, so N matching rooms cost 2N extra queries.
                    observer.onNext(room)
                }

                observer.onComplete()
            } catch (exception: Exception) {
                Timber.e(exception, "Error while querying local cache for guides.")
                // tryOnError delivers the error only while the emitter is not disposed, and
                // otherwise drops it instead of passing it to the global error handler.
                observer.tryOnError(exception)
            } finally {
                cursors.forEach { if (!it.isClosed) it.close() }
            }
        }

    }

    /**
     * Same emitter pattern as RoomCacheProvider, but selects rooms by building and floor and
     * attaches each room's polygon corners.
     */
    @VisibleForTesting
    class RoomsCacheProvider(private val database: () -> SQLiteDatabase,
                             private val guideID: Long,
                             private val floor: Int) : ObservableOnSubscribe<Frontend.RoomOverlay> {
        private val db: SQLiteDatabase by lazy { this.database() }

        override fun subscribe(observer: ObservableEmitter<Frontend.RoomOverlay>) {
            // Must not run on the main thread.
            require(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for room list.")

            val cursors = mutableListOf<Cursor>()

            try {
                val databases = Databases(db)
                databases.requireAll(true,
                        Tables.Room.tableName,
                        Tables.Room.Corner.tableName,
                        Tables.Room.Setting.tableName,
                        Tables.Room.Tag.tableName)

                // The attribute value is aliased to the attribute's own name, so tryBoolean below
                // can read it under that name. Rooms without that attribute still appear with a
                // null value, and the arguments bind to @gid and @flr in order.
                val roomCursor = db.rawQuery("""
                    SELECT 
                        thr.room_id,
                        thr.tag_id,
                        floor,
                        room_name,
                        color,
                        attribute_value AS ${Tables.Tag.Attributes.Name.SHOW_WHILE_NAVIGATING}
                    FROM ${Tables.Room.tableName} AS r
                    INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (r.id = thr.room_id)
                    LEFT OUTER JOIN ${Tables.Room.Setting.tableName} AS rhs ON (r.id = rhs.room_id)
                    LEFT OUTER JOIN ${Tables.Tag.Attributes.tableName} AS tha ON (thr.tag_id = tha.tag_id AND tha.attribute_name = '${Tables.Tag.Attributes.Name.SHOW_WHILE_NAVIGATING}')
                    WHERE building_id = @gid AND floor = @flr
                    """, arrayOf(guideID, floor))

                val roomCursors = Cursors(roomCursor).also { cursors += it.cursor }

                // Runs one corner query per room, ordered by ord so the polygon points keep their
                // stored sequence. Every corner takes its floor from the room row.
                while (roomCursors.cursor.moveToNext()) {
                    val corners = mutableListOf<Location>()

                    databases.query(
                            table = Tables.Room.Corner.tableName,
                            columns = arrayOf("lat", "lon"),
                            selection = "room_id = @rid",
                            selectionArgs = arrayOf(roomCursors.getString("room_id")),
                            orderBy = "ord"
                    ).use {
                        while (it.moveToNext()) {
                            corners.add(Location(
                                    latitude = Cursors(it).getDouble("lat"),
                                    longitude = Cursors(it).getDouble("lon"),
                                    floor = roomCursors.getInt("floor")))
                        }
                    }

                    // room_id is passed as a string here. A missing colour becomes "#000", and a
                    // missing or null attribute makes showWIconhileNavigating false.
                    observer.onNext(Frontend.RoomOverlay(
                            roomID = roomCursors.getString("room_id"),
                            tag = roomCursors.getString("tag_id"),
                            name = roomCursors.tryString("room_name"),
                            color = "#" + roomCursors.tryString("color", defaultValue = "000"),
                            corners = corners,
                            showWIconhileNavigating = roomCursors.tryBoolean(Tables.Tag.Attributes.Name.SHOW_WHILE_NAVIGATING.toString()) ?: false))
                }

                observer.onComplete()
            } catch (exception: Exception) {
                Timber.e(exception, "Error while querying local cache for guides.")
                observer.tryOnError(exception)
            } finally {
                // Only the outer room cursor is in this list; each corner cursor was already
                // closed by its use block.
                cursors.forEach { if (!it.isClosed) it.close() }
            }
        }
    }
}
