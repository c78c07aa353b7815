/*
 * Loads campaigns for a guide from an encrypted SQLite cache or from the backend, caches what the
 * backend returns, and hands filtered lists to callers. A request goes through get into
 * getProvider, which first runs CacheProvider against the cache. It switches to getBackendProvider
 * when that read errors or when forceUpdate is set; the fetched campaigns are written by
 * CampaignCacher while the caller's criteria are applied downstream. The cache database comes from
 * a supplier function that defaults to DataHub's cache database, and both CacheProvider and
 * CampaignCacher throw if started on the main thread. CacheMaintainer refetches guides whose
 * cached rows are older than the campaign timeout, then enqueues a RescheduleWorker; when a fetch
 * yields nothing, DefaultProvider's placeholder is cached so the guide still has a row with an
 * update time.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Datable
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.base.simplification.isOutdated
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.Image
import com.dratetro.base.data.OffsetTime
import com.dratetro.locationsharing.model.gallery.responses.Gallery
import com.dratetro.utils.decode
import com.google.common.base.Joiner
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.NoSuchElementException
import kotlin.math.abs

/**
 * Holds the Context that the default database suppliers and the backend providers use; instances
 * are built through the companion, a SingletonHolder given CampaignProviderConstructor.
 */
internal class CampaignProvider internal constructor(private val context: Context) {

    /**
     * Emits a single placeholder campaign for a guide with no types, categories, triggers or
     * dates. Wherever a backend fetch completes without campaigns, switchIfEmpty substitutes it,
     * so CampaignCacher still stores a campaign row, and with it an 'updated' time, for that
     * guide.
     */
    @Suppress("MemberVisibilityCanBePrivate", "unused")
    class DefaultProvider(private val guideID: Int) : SingleOnSubscribe<Campaign> {
        override fun subscribe(emitter: SingleEmitter<Campaign>) {
            // The id is never positive, and CampaignCacher treats negative ids as placeholders:
            // guideID 42 gives id -42, and guideID -5 also gives -5.
            emitter.onSuccess(
                Campaign(
                    id = -abs(guideID),
                    guideID = guideID,
                    creation = kotlinx.datetime.Instant.DISTANT_PAST,
                    type = setOf(),
                    categories = setOf(),
                    event = Campaign.Event(""),
                    constraints = Campaign.Constraints(
                        duration = Campaign.Duration(),
                        cooldown = Campaign.CoolDown(0, 0),
                        weather = Campaign.Weather(null, null)
                    ),
                    triggers = setOf()
                )
            )
        }
    }

    /**
     * Key under which get() groups waiting observers. It holds every query argument except
     * forceUpdate and the database supplier, so two calls that differ only in those share a key.
     */
    private class Params(
        private val campaignID: Int?,
        private val triggerID: Int?,
        private val tagID: String?,
        private val guideID: Int?,
        private val subscribed: Boolean?,
        private val active: Boolean?,
        private val types: Array<Tables.Campaign.Realm.Type>?,
        private val kinds: Array<Campaign.Type>?,
        private val startDate: Instant?,
        private val endDate: Instant?
    ) {
        /**
         * Arrays are compared by content rather than by identity, so two get() calls that each
         * pass a fresh arrayOf(TIME) produce equal keys; a null array equals only another null
         * array.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Params) return false

            if (campaignID != other.campaignID) return false
            if (triggerID != other.triggerID) return false
            if (tagID != other.tagID) return false
            if (guideID != other.guideID) return false
            if (subscribed != other.subscribed) return false
            if (active != other.active) return false
            if (types != null) {
                if (other.types == null) return false
                if (!types.contentEquals(other.types)) return false
            } else if (other.types != null) return false
            if (kinds != null) {
                if (other.kinds == null) return false
                if (!kinds.contentEquals(other.kinds)) return false
            } else if (other.kinds != null) return false
            if (startDate != other.startDate) return false
            if (endDate != other.endDate) return false

            return true
        }

        /**
         * Uses contentHashCode for the arrays so that keys equal under equals() also hash alike,
         * which ArrayListMultimap needs to find the same entry; a null field contributes 0.
         */
        override fun hashCode(): Int {
            var result = campaignID ?: 0
            result = 31 * result + (triggerID ?: 0)
            result = 31 * result + (tagID?.hashCode() ?: 0)
            result = 31 * result + (guideID ?: 0)
            result = 31 * result + (subscribed?.hashCode() ?: 0)
            result = 31 * result + (active?.hashCode() ?: 0)
            result = 31 * result + (types?.contentHashCode() ?: 0)
            result = 31 * result + (kinds?.contentHashCode() ?: 0)
            result = 31 * result + (startDate?.hashCode() ?: 0)
            result = 31 * result + (endDate?.hashCode() ?: 0)
            return result
        }

        /**
         * contentToString prints "null" for a null array instead of failing, and prints the
         * elements rather than the array's identity.
         */
        override fun toString(): String {
            return "Params(campaignID=$campaignID, triggerID=$triggerID, tagID=$tagID, guideID=$guideID, subscribed=$subscribed, active=$active, types=${types.contentToString()}, kinds=${kinds.contentToString()}, startDate=$startDate, endDate=$endDate)"
        }
    }

    /**
     * Observers waiting for a result, grouped by query key. Every access is inside
     * synchronized(observers) because get() adds from the caller's thread while the pipeline
     * callbacks read and remove on whatever thread the pipeline finishes on.
     */
    private val observers: Multimap<CampaignProvider.Params, SingleObserver<List<FrontEndCampaign>>> = ArrayListMultimap.create()

    /**
     * Queries campaigns and delivers the whole list to observer once; the call returns immediately
     * and the work runs on I/O schedulers through getProvider. Defaults: kinds covers every
     * Campaign.Type, and types is TIME only when subscribed is given, otherwise null, which means
     * no trigger-type restriction in the cache read.
     */
    @Keep
    fun get(
        observer: SingleObserver<List<FrontEndCampaign>>,
        campaignID: Int? = null,
        triggerID: Int? = null,
        tagID: String? = null,
        guideID: Int? = null,
        subscribed: Boolean? = null,
        active: Boolean? = null,
        types: Array<Tables.Campaign.Realm.Type>? = if (subscribed != null) { arrayOf(Tables.Campaign.Realm.Type.TIME) } else { null },
        kinds: Array<Campaign.Type>? = Campaign.Type.values(),
        startDate: Instant? = null,
        endDate: Instant? = null,
        forceUpdate: Boolean = false,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
    ) {
        // Subscription applies only to time triggers: subscribed = true needs a non-null types
        // array holding only TIME, so types [TIME, AREA] or null fails here with
        // IllegalArgumentException, while subscribed = false or null always passes this check.
        require(subscribed != true || types?.all { it == Tables.Campaign.Realm.Type.TIME } == true) {
            "Only time based campaigns can be subscribed to."
        }

        // The observer is registered before the pipeline is built, so the callbacks below, which
        // look it up by this key, can reach it.
        val params = Params(campaignID, triggerID, tagID, guideID, subscribed, active, types, kinds, startDate, endDate)
        synchronized(observers) { observers[params].add(observer) }

        // Each call subscribes its own pipeline: campaigns pass through TimeBasedCampaignMapper,
        // are flat-mapped through CampaignSubscriptionMapper and collected into one list.
        // subscribe() gets no consumer because delivery happens in the side-effect callbacks: on
        // subscription every observer under the key receives the disposable, and on success the
        // key's observers are removed and each receives the list. If several calls with equal keys
        // overlap, the first pipeline to finish serves every observer registered by then.
        getProvider(campaignID, triggerID, tagID, guideID, subscribed, kinds, types, active, startDate, endDate, forceUpdate, database)
            .map(TimeBasedCampaignMapper)
            .flatMap(CampaignSubscriptionMapper(database))
            .toList()
            .doOnError {
                // Errors are logged here, before onErrorReturn turns them into a result.
                Timber.e(it)
            }
            .onErrorReturn {
                // Any upstream failure becomes an empty list, so observers see onSuccess with an
                // empty list rather than onError.
                emptyList()
            }
            .doOnSubscribe { disposable ->
                synchronized(observers) { observers[params].toList() }.forEach { it.onSubscribe(disposable) }
            }
            .doOnError { error ->
                synchronized(observers) { observers.removeAll(params) }?.forEach { it.onError(error) }
            }
            .doOnSuccess { list ->
                synchronized(observers) { observers.removeAll(params) }?.forEach { it.onSuccess(list) }
            }
            .subscribe()
    }

    /**
     * Shortcut for time-triggered campaigns running now for a tag. active = true drops campaigns
     * outside their start/end window, subscribed stays null so the subscription state of time
     * triggers is not filtered, and kinds keeps its default of every Campaign.Type.
     */
    @Keep
    fun getActiveRepeatingCampaigns(
        observer: SingleObserver<List<FrontEndCampaign>>,
        tagID: String?,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) {
        return get(
            observer,
            null,
            null,
            tagID = tagID,
            guideID = null,
            subscribed = null,
            active = true,
            types = arrayOf(Tables.Campaign.Realm.Type.TIME),
            startDate = null,
            endDate = null,
            forceUpdate = false,
            database = database,
        )
    }

    /**
     * Reads matching campaigns from the cache and emits each wrapped in a Datable that says
     * whether its row has passed the campaign timeout. Every query runs synchronously inside
     * subscribe, so it must be subscribed on a background scheduler. A requested guide with no
     * campaign rows is reported as NoSuchElementException, which lets getProvider fall back to the
     * backend; failures inside the guarded blocks are logged and end the stream normally instead.
     */
    @VisibleForTesting
    internal class CacheProvider internal constructor(
        private val database: () -> SQLiteDatabase,
        private val campaignID: Int? = null,
        private val triggerID: Int? = null,
        private val guideID: Int? = null,
        private val tagID: String? = null,
        private val active: Boolean? = null,
        private val subscribed: Boolean? = null,
        private val triggerTypes: Array<Tables.Campaign.Realm.Type>? = if (subscribed != null) { arrayOf(Tables.Campaign.Realm.Type.TIME) } else { null },
        private val kinds: Array<Campaign.Type>? = Campaign.Type.values(),
        private val startDate: Instant? = null,
        private val endDate: Instant? = null,
    ) : ObservableOnSubscribe<Datable<Campaign>> {

        // Loads the triggers of one campaign from the three trigger tables, consulting only the
        // tables whose type is in the triggerTypes field (all three when it is null). When
        // triggerID is given only that trigger can match, and a non-null subscribed filters time
        // triggers by their stored flag.
        private fun queryTriggers(
            database: Databases,
            areaRealmTable: Tables.Campaign.Realm.Area,
            proximityRealmTable: Tables.Campaign.Realm.Proximity,
            timeRealmTable: Tables.Campaign.Realm.Time,
            campaignIdSelectionArgs: Array<String>,
            triggerID: Int?,
            subscribed: Boolean?
        ): MutableSet<Campaign.Trigger> {
            val triggers = mutableSetOf<Campaign.Trigger>()
            // SQLite numbers named parameters in order of first appearance, so @cid binds the
            // first value and @tid the second: campaign 5 with trigger 9 gives ["5", "9"] for
            // "campaign_id = @cid AND id = @tid".
            val selectionArgs = when (triggerID) {
                null -> campaignIdSelectionArgs
                else -> campaignIdSelectionArgs + triggerID.toString()
            }

            // Area rows hold one polygon vertex each, ordered by ordinal so the vertices come back
            // in the order CampaignCacher wrote them.
            if (triggerTypes == null || triggerTypes.contains(Tables.Campaign.Realm.Type.AREA)) {
                database
                    .query(
                        areaRealmTable.tableName,
                        selection = "campaign_id = @cid ${when (triggerID) { null -> "" else -> "AND id = @tid" }}",
                        selectionArgs = selectionArgs,
                        orderBy = "ordinal"
                    )
                    .use { cursor ->
                        with (Cursors(cursor)) {
                            // Every vertex row of the campaign is collected into one polygon.
                            val polygon = mutableListOf<Coordinate>()
                            while (cursor.moveToNext()) {
                                polygon.add(
                                    Coordinate(
                                        latitude = getDouble("latitude"),
                                        longitude =  getDouble("longitude"),
                                    )
                                )
                            }
                            // After the loop the cursor is past the end, so it is rewound to read
                            // id and floor from the first row; with no rows moveToFirst is false
                            // and no area trigger is added.
                            if (cursor.moveToFirst()) {
                                triggers.add(Campaign.Trigger.AreaTrigger(
                                    id = getInt("id"),
                                    config = Campaign.Trigger.Realm.Area(
                                        polygon = polygon,
                                        floor = getInt("floor")
                                    )
                                ))
                            }
                        }
                    }
            }

            // Beacon triggers are stored one per row in the proximity table, so each row becomes
            // its own trigger.
            if (triggerTypes == null || triggerTypes.contains(Tables.Campaign.Realm.Type.BEACON)) {
                database
                    .query(
                        proximityRealmTable.tableName,
                        selection = "campaign_id = @cid ${when (triggerID) { null -> "" else -> "AND id = @tid" }}",
                        selectionArgs = selectionArgs
                    )
                    .use { cursor ->
                        with (Cursors(cursor)) {
                            while (cursor.moveToNext()) {
                                triggers.add(Campaign.Trigger.BeaconTrigger(
                                    id = getInt("id"),
                                    config = Campaign.Trigger.Realm.Beacon(
                                        uuid = getString("uuid"),
                                        major =  getLong("major"),
                                        minor =  getLong("minor"),
                                        range =  getDouble("range"),
                                        floor = getInt("floor")
                                    )
                                ))
                            }
                        }
                    }
            }

            if (triggerTypes == null || triggerTypes.contains(Tables.Campaign.Realm.Type.TIME)) {
                database
                    .query(
                        timeRealmTable.tableName,
                        selection = "campaign_id = @cid ${when (triggerID) { null -> "" else -> "AND id = @tid" }}",
                        selectionArgs = selectionArgs
                    )
                    .use { cursor ->
                        with (Cursors(cursor)) {
                            // event_time and trigger_time hold strings written with encode() by
                            // CampaignCacher and are read back with OffsetTime.decode;
                            // trigger_time and radius may be absent. A frequency that names no
                            // Frequency constant makes valueOf throw, which ends the whole cache
                            // read through the catch in subscribe.
                            while (cursor.moveToNext()) {
                                var trigger: Campaign.Trigger? = Campaign.Trigger.TimeTrigger(
                                    id = getInt("id"),
                                    config = Campaign.Trigger.Realm.Time(
                                        time = OffsetTime.decode(getString("event_time")),
                                        trigger = tryString("trigger_time")?.let { OffsetTime.decode(it) },
                                        repeat = Campaign.Trigger.Realm.Time.Frequency.valueOf(getString("frequency")),
                                        radius = tryInt("radius"),
                                    )
                                )
                                // A trigger is kept only when its stored flag equals the requested
                                // one; a flag that reads as null matches neither true nor false,
                                // so such a trigger is dropped either way.
                                if (subscribed != null) {
                                    if (tryBoolean("subscribed") != subscribed) {
                                        trigger = null
                                    }
                                }
                                if (trigger != null) {
                                    triggers.add(trigger)
                                }
                            }
                        }
                    }
            }

            return triggers
        }

        // Runs the whole cache read synchronously and then completes the emitter. The checks below
        // throw IllegalArgumentException, which Observable.create delivers as onError.
        override fun subscribe(observer: ObservableEmitter<Datable<Campaign>>) {
            // Cache reads block on disk and may not start on the main thread; getProvider
            // subscribes on Schedulers.io(), so the check holds there.
            require(Thread.currentThread() != Looper.getMainLooper().thread)
            // subscribed is only meaningful for time triggers, so it needs triggerTypes to contain
            // TIME; the constructor's default for triggerTypes already satisfies this whenever
            // subscribed is passed.
            require(subscribed == null || triggerTypes?.contains(Tables.Campaign.Realm.Type.TIME) == true) {
                "Invalid parameter combination, 'subscribed' and no 'TIME' trigger."
            }
            // Equal dates are rejected because the query keeps starts with start >= startDate and
            // start < endDate, a range that would match nothing.
            require(startDate == null || endDate == null || startDate.isBefore(endDate)) {
                "Invalid parameter combination, start date must be truly before end date."
            }

            Timber.d("Querying local cache for campaign '%s'.", mapOf(
                "campaignID" to campaignID,
                "triggerID" to triggerID,
                "guideID" to guideID,
                "tagID" to tagID,
                "active" to active,
                "subscribed" to subscribed,
                "triggerTypes" to triggerTypes,
                "kinds" to kinds,
                "startDate" to startDate,
                "endDate" to endDate
            ))

            // Taken once so every campaign in this read is judged against the same instant by the
            // active filter.
            val now = Instant.now(Clock.systemUTC())
            val database: Databases = Databases(this.database())

            listOf(
                Tables.Campaign.Type,
                Tables.Campaign.Event,
                Tables.Campaign,
                Tables.Campaign.Category,
                Tables.Campaign.Realm.Area,
                Tables.Campaign.Realm.Time,
                Tables.Campaign.Constraint,
                Tables.Campaign.Constraint.Weather,
                Tables.Campaign.Realm.Proximity,
                Tables.Campaign.Image,
                Tables.Images
            ).forEach {
                // create is called for each table the queries below read before any query runs on
                // this connection.
                it.create(database.database)
            }

            // Maps each WHERE clause to its bound value. mutableMapOf keeps insertion order, so
            // keys and values come out in the same order and the positional parameters line up
            // with the clauses.
            val campaignSelectionArgs = mutableMapOf<String, String?>()
            try {
                listOf(
                    "camp.id = @cid" to campaignID?.toString(),
                    "camp.guide_id = @gid" to guideID?.toString(),
                    "event.tag = @tid" to tagID,
                    "datetime(constr.start) >= datetime(@start)" to startDate?.toString(),
                    "datetime(constr.start) < datetime(@end)" to endDate?.toString(),
                ).forEach {
                    // Only criteria with a non-blank value become clauses. For guideID 7 plus a
                    // startDate the WHERE part is "camp.guide_id = @gid AND datetime(constr.start)
                    // >= datetime(@start)" with arguments ["7", startDate].
                    if (!it.second.isNullOrBlank()) {
                        campaignSelectionArgs[it.first] = it.second
                    }
                }
            } catch (exception: Exception) {
                Timber.w(exception, "Error while querying local cache for campaigns.")
                observer.onComplete()
                return
            }

            // The joined tables share column names such as id and type, so the campaign id and the
            // event type are selected under aliases and read through them; the other columns come
            // from *. Because of the inner joins, a campaign without both a constraint row and an
            // event row is not returned, which is the case for the placeholder campaigns
            // CampaignCacher stores.
            val query = """
                        SELECT 
                            camp.id AS campaignID,
                            event.type AS eventType,
                            *
                        FROM ${Tables.Campaign.tableName} AS camp
                        INNER JOIN ${Tables.Campaign.Constraint.tableName} AS constr   ON (camp.id = constr.campaign_id)
                        INNER JOIN ${Tables.Campaign.Event.tableName}      AS event    ON (camp.id = event.campaign_id)
                        ${if (campaignSelectionArgs.isEmpty()) "" else "WHERE " + Joiner.on(" AND ").join(campaignSelectionArgs.keys)}
                        ;
                    """.trimIndent()
            // Looks up the origin of one campaign's linked image of one type; it is bound with the
            // campaign id and an image type name, in that order.
            val imageQuery = """
                        SELECT
                            origin
                        FROM ${Tables.Campaign.Image.tableName} AS ci
                        INNER JOIN ${Tables.Images.tableName} AS image ON (ci.image_id = image.id)
                        WHERE 
                            campaign_id = @cid
                            AND
                            type = @type
                        ;
                    """.trimIndent()

            val count = try {
                // Counts all the guide's campaign rows, placeholders included, to tell a guide
                // never cached from one without matching campaigns. A null guideID is bound as the
                // string "null"; the count only matters below when guideID is non-null.
                database.singleCount(Tables.Campaign.tableName, "id", "guide_id = @gid", arrayOf(guideID.toString()), 0)
            } catch (exception: Exception) {
                Timber.w(exception, "Error while querying local cache for campaigns.")
                observer.onComplete()
                return
            }

            try {
                Timber.tag("Campaign").v("Found %d Campaigns", count!!)

                // A guide with no rows has never been cached, so this reports
                // NoSuchElementException instead of an empty result, and getProvider turns that
                // error into a backend fetch. A guide holding only the placeholder row counts as
                // cached and just completes without campaigns.
                if (count <= 0 && guideID != null) {
                    observer.tryOnError(NoSuchElementException())
                    return
                }

                // The arguments are the map's values in key order, matching the clause order of
                // the WHERE part.
                database.rawQuery(query, campaignSelectionArgs.values.filterNotNull().toTypedArray()).use { cursor ->
                    @Suppress("LocalVariableName")
                    val c = Cursors(cursor)

                    while (cursor.moveToNext()) {
                        val campaignID = c.getInt("campaignID")
                        val selectionArgs = arrayOf(campaignID.toString())

                        // Start and end come from the campaign's constraint row; a missing value
                        // means the window is open on that side.
                        val start = c.tryInstant("start")
                        val end = c.tryInstant("end")
                        // active = true skips campaigns not running now, active = false skips
                        // campaigns running now, and null keeps all. Example: a start one day ago
                        // with no end is running, so it is kept for true and skipped for false; a
                        // start tomorrow is skipped for true and kept for false.
                        when (active) {
                            true -> when ((start != null && start.isAfter(now)) || (end != null && end.isBefore(now))) {
                                true -> continue
                                false -> null
                            }

                            false -> when ((start == null || start.isBefore(now)) && (end == null || end.isAfter(now))) {
                                true -> continue
                                false -> null
                            }

                            else -> null
                        }

                        val event = Campaign.Event(
                            name = c.getString("name"),
                            type = try {
                                // An event type the enum does not know is read as UNKNOWN instead
                                // of failing the whole read.
                                Campaign.Event.Type.valueOf(c.getString("eventType"))
                            } catch (exception: Exception) {
                                Campaign.Event.Type.UNKNOWN
                            },
                            tag = c.tryString("tag"),
                            uri = c.tryString("uri"),
                            data = c.tryString("data"),
                            fallback = c.tryString("fallback"),
                            teaser = c.tryString("teaser"),
                            author = c.tryString("author"),
                            imageUri = Cursors(database.rawQuery(imageQuery, arrayOf(campaignID.toString(), Tables.Images.Type.CAMPAIGN.toString())))
                                .tryString("origin", true, true),
                            panoramaUri = Cursors(database.rawQuery(imageQuery, arrayOf(campaignID.toString(), Tables.Images.Type.CAMPAIGN_PANORAMA.toString())))
                                .tryString("origin", true, true)
                        )

                        // Types are parsed row by row and names Campaign.Type does not know are
                        // skipped, so a campaign can end up with an empty type set.
                        val type = mutableSetOf<Campaign.Type>()
                        database.query(Tables.Campaign.Type.tableName, selection = "campaign_id = @cid", selectionArgs = selectionArgs).use { cursor2 ->
                            while (cursor2.moveToNext()) {
                                runCatching {
                                    Campaign.Type.valueOf(Cursors(cursor2).getString("type"))
                                }.onSuccess {
                                    type.add(it)
                                }
                            }
                        }

                        val categories = mutableSetOf<Campaign.Category>()
                        database.query(Tables.Campaign.Category.tableName, selection = "campaign_id = @cid", selectionArgs = selectionArgs).use { cursor3 ->
                            with (Cursors(cursor3)) {
                                while (cursor3.moveToNext()) {
                                    val handle = getString("handle")
                                    val title = getString("name")
                                    val isPrimary = tryBoolean("is_primary")
                                    categories.add(Campaign.Category(handle, title, isPrimary))
                                }
                            }
                        }

                        val weatherConditions = mutableSetOf<Campaign.Weather.Condition>()
                        // The weather rows are keyed by the campaign's constraint ID ("id" of the joined row is another table's)
                        val constraintID = database.query(Tables.Campaign.Constraint.tableName, arrayOf("id"), "campaign_id = @cid", selectionArgs, move = true).use { it.getString(0) }
                        // The constraint ID is bound to a parameter named @cid here; only its
                        // position matters, so it lands in constraint_id. Unknown weather names
                        // are skipped like unknown types.
                        database.query(Tables.Campaign.Constraint.Weather.tableName, selection = "constraint_id = @cid", selectionArgs = arrayOf(constraintID)).use { cursor4 ->
                            while (cursor4.moveToNext()) {
                                runCatching {
                                    Campaign.Weather.Condition.valueOf(Cursors(cursor4).getString("weather_type"))
                                }.onSuccess {
                                    weatherConditions.add(it)
                                }
                            }
                        }

                        // Trigger loading uses the class-level triggerTypes together with this
                        // read's triggerID and subscribed filters.
                        val triggers: MutableSet<Campaign.Trigger> = queryTriggers(
                            database,
                            Tables.Campaign.Realm.Area,
                            Tables.Campaign.Realm.Proximity,
                            Tables.Campaign.Realm.Time,
                            selectionArgs,
                            triggerID,
                            subscribed,
                        )

                        // Dates go through Instants.parse and are rebuilt from epoch seconds, so
                        // any fraction of a second is dropped; a missing cool-down reads as 0 and
                        // a missing accessibility flag as false.
                        var campaign: Campaign? = Campaign(
                            id = campaignID,
                            guideID = c.getInt("guide_id"),
                            creation = kotlinx.datetime.Instant.decode(c.getString("created")),
                            type = type,
                            categories = categories,
                            event = event,
                            constraints = Campaign.Constraints(
                                duration = Campaign.Duration(
                                    from = c.tryString("start")?.let { kotlinx.datetime.Instant.fromEpochSeconds(Instants.parse(it).epochSecond) },
                                    to = c.tryString("end")?.let { kotlinx.datetime.Instant.fromEpochSeconds(Instants.parse(it).epochSecond) }
                                ),
                                cooldown = Campaign.CoolDown(
                                    enter = c.tryInt("cool_down_enter") ?: 0,
                                    exit = c.tryInt("cool_down_exit") ?: 0
                                ),
                                weather = Campaign.Weather(
                                    temperatureMin = c.tryDouble("temperature_minimum"),
                                    temperatureMax = c.tryDouble("temperature_maximum"),
                                    conditions = weatherConditions,
                                ),
                                accessibleOnly = c.tryBoolean("accessibility_only") ?: false
                            ),
                            triggers = triggers,
                        )

                        // When trigger types were requested, a campaign left without triggers
                        // after type, triggerID and subscribed filtering is dropped; with
                        // triggerTypes null it is kept even without triggers.
                        if (campaign?.triggers?.isEmpty() == true && triggerTypes != null) {
                            campaign = null
                        }

                        // With a non-empty kinds filter a campaign needs at least one type in
                        // common with it, so a campaign whose type set is empty is always dropped.
                        if (campaign != null && !kinds.isNullOrEmpty()) {
                            if (campaign.type.isEmpty() || !campaign.type.any { kinds.contains(it) }) {
                                campaign = null
                            }
                        }

                        // Each remaining campaign is emitted through isOutdated with whether the
                        // row's 'updated' time has passed TimeOut.CAMPAIGN, so consumers can tell
                        // stale cache entries apart.
                        campaign?.apply {
                            observer.onNext(
                                isOutdated(TimeOut.CAMPAIGN.hasPassed(c.tryInstant("updated")))
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                // Read failures, such as an unknown trigger frequency, end the stream with
                // onComplete rather than onError, so getProvider does not fall back to the backend
                // for them, and campaigns already emitted stay delivered.
                Timber.w(exception, "Error while querying local cache for campaigns.")
                observer.onComplete()
                return
            }

            observer.onComplete()
        }
    }

    /**
     * Writes each campaign it observes into the cache, one transaction per campaign, so a campaign
     * is stored completely or not at all. The database is taken from databaseProvider on every
     * onNext.
     */
    class CampaignCacher internal constructor(private val guideID: Int? = null, private val databaseProvider: () -> SQLiteDatabase) : SimpleObserver<Campaign>() {

        private fun upsertCampaign(database: SQLiteDatabase, campaign: Campaign) {
            Databases(database).upsert2(Tables.Campaign, ContentValues().apply {
                put("id", campaign.id)
                put("guide_id", campaign.guideID)
                put("created", campaign.creation.toString())
                // updated is set to the write time on every upsert; getBackendProvider and
                // CacheMaintainer compare it with TimeOut.CAMPAIGN to decide when to refetch.
                put("updated", Instant.now(Clock.systemUTC()).toString())
            }, "id = @id", arrayOf(campaign.id.toString()), "id")
        }

        private fun insertCategories(
            database: SQLiteDatabase,
            campaignID: Int,
            categories: Iterable<Campaign.Category>
        ) {
            // Rows are inserted with CONFLICT_REPLACE; which rows count as conflicting depends on
            // the category table's constraints.
            categories.forEach { category ->
                database.insertWithOnConflict(
                    Tables.Campaign.Category.tableName,
                    null,
                    ContentValues().apply {
                        put("campaign_id", campaignID)
                        put("handle", category.handle)
                        put("name", category.name)
                        put("is_primary", category.primary)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        private fun insertConstraints(
            database: SQLiteDatabase,
            campaignID: Int,
            constraint: Campaign.Constraints
        ) {
            // The constraint row is matched by campaign_id, and the value upsert2 returns is used
            // below as the constraint's id for its weather rows.
            val constraintId = Databases(database).upsert2(
                Tables.Campaign.Constraint,
                ContentValues().apply {
                    put("campaign_id", campaignID)
                    put("cool_down_enter", constraint.cooldown.enter)
                    put("cool_down_exit", constraint.cooldown.exit)
                    put("temperature_minimum", constraint.weather.temperatureMin)
                    put("temperature_maximum", constraint.weather.temperatureMax)
                    put("accessibility_only", constraint.accessibleOnly)
                    // NULL is written for a missing date so an update clears a previously stored
                    // start or end instead of keeping it. Dates are stored in ISO-8601 through
                    // toString, the form CacheProvider parses with Instants.parse and compares
                    // with SQLite's datetime().
                    when (constraint.duration.from) {
                        null -> putNull("start")
                        else -> put("start", constraint.duration.from.toString())
                    }
                    when (constraint.duration.to) {
                        null -> putNull("end")
                        else -> put("end", constraint.duration.to.toString())
                    }
                },
                "campaign_id = @cid",
                arrayOf(campaignID.toString()), "id"
            )

            // Weather rows are deleted and rewritten so the stored conditions equal the campaign's
            // current set; an empty set leaves none.
            database.delete(Tables.Campaign.Constraint.Weather.tableName, "constraint_id = @cid", arrayOf(constraintId.toString()))

            constraint.weather.conditions.forEach { weatherCondition ->
                database.insertWithOnConflict(
                    Tables.Campaign.Constraint.Weather.tableName,
                    null,
                    ContentValues().apply {
                        put("constraint_id", constraintId)
                        put("weather_type", weatherCondition.name)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        /**
         * Stores the event row and links the main and panorama images; the same now is used for
         * every timestamp written here.
         */
        private fun insertEvent(
            database: SQLiteDatabase,
            guideID: Int,
            campaignID: Int,
            event: Campaign.Event
        ) {
            val now = Instant.now(Clock.systemUTC())

            Databases(database).upsert2(Tables.Campaign.Event, ContentValues().apply {
                    put("campaign_id", campaignID)
                    put("name", event.name)
                    put("type", event.type.toString())
                    // Optional fields are put only when present, so a null value is left out of
                    // the values rather than written as NULL.
                    event.tag?.let { put("tag", it) }
                    event.uri?.let { put("uri", it) }
                    event.data?.let { put("data", it) }
                    event.author?.let { put("author", it) }
                    event.teaser?.let { put("teaser", it) }
                    event.fallback?.let { put("fallback", it) }
                },
                "campaign_id = @cid",
                arrayOf(campaignID.toString())
            )

            // A blank or missing image URI writes neither an image row nor a link.
            event.imageUri?.takeIf { it.isNotBlank() }?.let { origin ->
                val type = Tables.Images.Type.CAMPAIGN
                Databases(database).upsert2(Tables.Images, ContentValues().apply {
                        put("type", type.name)
                        put("format", Tables.Images.Format.UNKNOWN.name)
                        // A URI without "://" gets "https:" prefixed; the lookup argument below
                        // applies the same rule, so the match finds the origin stored here.
                        put("origin", when (origin.contains("://")) {
                                false -> "https:$origin"
                                true -> origin
                            }
                        )
                        put("updated", now.toString())
                        putNull("path")
                    },
                    "type = @type AND origin = @orig",
                    arrayOf(type.name, when (origin.contains("://")) { false -> "https:$origin"; true -> origin }), "id"
                )?.let { imageId ->
                    database.insertWithOnConflict(
                        Tables.Campaign.Image.tableName,
                        null,
                        ContentValues().apply {
                            put("guide_id", guideID)
                            put("campaign_id", campaignID)
                            put("image_id", imageId)
                            put("image_type", type.name)
                            put("updated", now.toString())
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }

            // Unlike the main image, a panorama image row and its link are written even when the
            // campaign has no panorama.
            val type = Tables.Images.Type.CAMPAIGN_PANORAMA
            // A panorama URI of "false" means the campaign has no panorama
            val origin = event.panoramaUri
                .takeUnless { it == "false" }
                ?.let {
                    when (it.contains("://")) {
                        false -> "https:$it"
                        true -> it
                    }
                }
            // With no panorama the row has origin NULL and format EMPTY, the match uses "origin IS
            // NULL", and listOfNotNull leaves only the type as argument, so the argument count
            // still fits the clause; with an origin, type and origin are both bound.
            Databases(database).upsert2(
                Tables.Images,
                ContentValues().apply {
                    put("type", Image.Type.CAMPAIGN_PANORAMA.name)
                    put("format", when (origin) {
                            null -> Image.Format.EMPTY
                            else -> Image.Format.UNKNOWN
                        }.name
                    )
                    put("updated", now.toString())
                    putNull("path")
                    when (origin) {
                        null -> putNull("origin")
                        else -> put("origin", origin)
                    }
                },
                "type = @type AND origin ${when (origin) { null -> "IS NULL" else -> "= @orig" }}",
                listOfNotNull(type.name, origin).toTypedArray(),
                "id"
            )?.let { imageId ->
                database.insertWithOnConflict(
                    Tables.Campaign.Image.tableName,
                    null,
                    ContentValues().apply {
                        put("guide_id", guideID)
                        put("campaign_id", campaignID)
                        put("image_id", imageId)
                        put("image_type", type.name)
                        put("updated", now.toString())
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        /**
         * Writes every trigger of a campaign: beacon and area rows use CONFLICT_REPLACE. Time
         * triggers use an upsert with ten placeholders bound in order, six for the INSERT and four
         * repeating radius, frequency, event_time and trigger_time for the update.
         */
        private fun insertTriggers(
            database: SQLiteDatabase,
            campaignID: Int,
            realm: Iterable<Campaign.Trigger>
        ) {
            // Each trigger kind goes to its own table; an unsupported kind throws, which rolls
            // back the whole campaign in onNext.
            realm.forEach {
                val values = ContentValues()
                when (it) {
                    is Campaign.Trigger.BeaconTrigger -> {
                        values.apply {
                            put("id", it.id)
                            put("campaign_id", campaignID)
                            put("uuid", it.config.uuid)
                            put("major", it.config.major)
                            put("minor", it.config.minor)
                            put("range", it.config.range)
                            put("floor", it.config.floor)
                        }
                        database.insertWithOnConflict(
                            Tables.Campaign.Realm.Proximity.tableName,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    is Campaign.Trigger.AreaTrigger -> {
                        // An area trigger becomes one row per vertex, all sharing the trigger id,
                        // with the vertex index as ordinal; the one ContentValues is reused, and
                        // each pass overwrites every key. A triangle becomes rows with ordinals 0,
                        // 1 and 2, which CacheProvider reads back in that order.
                        it.config.polygon.forEachIndexed { ordinal, polygon ->
                            values.apply {
                                put("id", it.id)
                                put("campaign_id", campaignID)
                                put("ordinal", ordinal)
                                put("floor", it.config.floor)
                                put("latitude", polygon.latitude)
                                put("longitude", polygon.longitude)
                            }
                            database.insertWithOnConflict(
                                Tables.Campaign.Realm.Area.tableName,
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE
                            )
                        }
                    }
                    is Campaign.Trigger.TimeTrigger -> {
                        // Keeps the user's "subscribed" flag when the trigger already exists
                        database.execSQL(
                            "INSERT INTO ${Tables.Campaign.Realm.Time.tableName} (id, campaign_id, radius, frequency, event_time, trigger_time) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET radius = ?, frequency = ?, event_time = ?, trigger_time = ?, subscribed = subscribed",
                            arrayOf(
                                it.id.toString(),
                                campaignID.toString(),
                                it.config.radius?.toString(),
                                it.config.repeat.toString(),
                                it.config.time.encode(),
                                it.config.trigger?.encode(),

                                it.config.radius?.toString(),
                                it.config.repeat.toString(),
                                it.config.time.encode(),
                                it.config.trigger?.encode()
                            )
                        )
                    }
                    else -> throw IllegalArgumentException("Unsupported realm type")
                }
            }
        }

        /**
         * One row per type, inserted with CONFLICT_REPLACE.
         */
        private fun insertTypes(database: SQLiteDatabase, campaignID: Int, types: Iterable<Campaign.Type>) {
            types.forEach {
                database.insertWithOnConflict(
                    Tables.Campaign.Type.tableName,
                    null,
                    ContentValues().apply {
                        put("campaign_id", campaignID)
                        put("type", it.name)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        /**
         * Stores one campaign inside a transaction. Any exception is logged and the transaction
         * ends without being marked successful, so none of this campaign's writes are kept and the
         * error does not propagate out of onNext.
         */
        override fun onNext(campaign: Campaign) {
            // Database writes may not start on the main thread.
            require(Thread.currentThread() != Looper.getMainLooper().thread)
            Timber.i("Caching Campaign with ID '%d'.", campaign.id)

            databaseProvider.invoke().apply {
                try {
                    beginTransaction()

                    listOf(
                        Tables.Campaign,
                        Tables.Campaign.Type,
                        Tables.Campaign.Category,
                        Tables.Campaign.Event,
                        Tables.Campaign.Realm.Area,
                        Tables.Campaign.Realm.Time,
                        Tables.Campaign.Realm.Proximity,
                        Tables.Campaign.Constraint,
                        Tables.Campaign.Constraint.Weather,
                        Tables.Campaign.Image,
                        Tables.Images
                    ).forEach { it.create(this) }

                    // The campaign row is written for placeholders too, which gives their guide an
                    // 'updated' time.
                    upsertCampaign(this, campaign)

                    // Placeholder campaigns carry a negative ID and only mark the guide as checked
                    if (campaign.id >= 0) {
                        insertTypes(this, campaign.id, campaign.type)
                        insertCategories(this, campaign.id, campaign.categories)
                        insertConstraints(this, campaign.id, campaign.constraints)
                        insertTriggers(this, campaign.id, campaign.triggers)
                        insertEvent(this, campaign.guideID, campaign.id, campaign.event)
                    }

                    setTransactionSuccessful()
                } catch (exception: Exception) {
                    Timber.e(exception, "Failed to save campaign %s to cache", campaign)
                } finally {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // checking isOpen and inTransaction keeps it from running when
                    // beginTransaction itself failed or the database is closed.
                    if (isOpen && inTransaction()) {
                        endTransaction()
                    }
                }
            }
        }
    }

    /**
     * Cache job run through CacheMaintenanceEngine under the name "Campaign": it refetches each
     * guide with outdated campaign rows and caches the results. As a Retrofit Callback it reports
     * to the inherited observer.
     */
    class CacheMaintainer internal constructor(
        context: Context,
        private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : CacheMaintenanceEngine.CacheMaintainer(context, "Campaign"), Callback<UnifiedBackendRequest.StrictResponse> {
        // Enqueues a one-time RepeatingCampaignEngine.RescheduleWorker through WorkManager.
        private fun enqueueRescheduleWork(maintainer: CacheMaintainer) {
            WorkManager.getInstance(maintainer.context).enqueue(
                OneTimeWorkRequest.Builder(RepeatingCampaignEngine.RescheduleWorker::class.java).build()
            )
        }

        // Builds one backend request per outdated row, runs them all, and reports the merged
        // completion to this maintainer.
        override fun subscribeActual(emitter: CompletableEmitter) {
            val database = this.database()

            val requests = mutableListOf<Observable<Campaign>>()

            Databases(database).apply {
                // Rows count as outdated when 'updated' is earlier than TimeOut.CAMPAIGN's
                // best-after date; without a campaign table nothing was ever cached, and the job
                // completes at once.
                if (isTablePresent(Tables.Campaign.tableName)) {
                    Databases(database).query(
                        Tables.Campaign.tableName,
                        arrayOf("guide_id", "id"),
                        "updated < @timeout",
                        arrayOf(TimeOut.CAMPAIGN.getBestAfterDate().toString()),
                        "guide_id"
                    ).use {
                        Timber.v("Found %d outdated campaign(s), checking for updates", it.count)
                        Cursors(it).run {
                            while (it.moveToNext()) {
                                val guideID = getInt("guide_id")
                                // publish().autoConnect(2) waits for two subscribers before
                                // calling the backend: CampaignCacher subscribes right here and
                                // the Completable below subscribes when the merge is subscribed,
                                // so the guide is fetched once and both see the same campaigns. If
                                // the fetch is empty, each subscriber's switchIfEmpty falls back
                                // to DefaultProvider, and the placeholder gets cached.
                                requests.add(
                                    Observable.create(
                                        BackendProvider(this@CacheMaintainer.context, guideID)
                                    )
                                        .publish()
                                        .autoConnect(2)
                                        .switchIfEmpty(Single.create(DefaultProvider(guideID)).toObservable())
                                        .also { request ->
                                            request.subscribe(CampaignCacher(guideID) { database })
                                        }
                                )
                            }
                        }
                    }

                    // The merge completes once every request has finished, then the reschedule
                    // work is enqueued; this maintainer is the merge's subscriber.
                    Completable.merge(requests.map { Completable.fromObservable(it) })
                        .doOnComplete {
                            enqueueRescheduleWork(this@CacheMaintainer)
                        }
                        .subscribe(this@CacheMaintainer)
                } else {
                    emitter.onComplete()
                }
            }
        }

        // A failed backend call is passed on to the inherited observer as an error.
        override fun onFailure(
            call: Call<UnifiedBackendRequest.StrictResponse>,
            t: Throwable
        ) {
            Timber.e("Failed to update campaign data")
            observer.onError(t)
        }

        // A successful call completes the inherited observer.
        override fun onResponse(
            call: Call<UnifiedBackendRequest.StrictResponse>,
            response: Response<UnifiedBackendRequest.StrictResponse>
        ) {
            Timber.e("Succeeded to update campaign data")
            observer.onComplete()
        }
    }

    /**
     * Fetches a guide's campaigns from the backend and emits each one; ObservedBackendProvider
     * performs the request, and this class adds the campaigns function and unpacks its result.
     */
    class BackendProvider internal constructor(
        context: Context,
        private val guideID: Int,
        private val campaignID: Int? = null,
        private val startDate: Instant? = null,
        private val endDate: Instant? = null
    ) : ObservedBackendProvider<Campaign>(context) {

        /**
         * campaignID appears only in this description; the request below asks for the whole guide
         * within the optional date range.
         */
        override val description = "Guide ('$guideID') Campaigns for '$campaignID'"

        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            return builder.add(UnifiedBackendRequest.CampaignsFunction(
                guideID,
                startDate,
                endDate
            ))
        }

        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            response.body()?.apply {
                get(UnifiedBackendRequest.Builder.Function.CAMPAIGNS)?.let {
                    // The CAMPAIGNS entry is cast to a list of results, each an iterable of
                    // possibly null campaigns; a value that is not a List makes the as? cast yield
                    // null, and nothing is emitted.
                    @Suppress("UNCHECKED_CAST")
                    (it as? List<UnifiedBackendRequest.CampaignsFunction.Result?>)?.forEach {
                        // A campaign that could not be read is null and is skipped as well
                        it?.forEach { campaign ->
                            campaign?.let(observer::onNext)
                        }
                    }
                }
            }
        }

        /**
         * Logs the query parameters and leaves the request to the base class.
         */
        override fun subscribe(emitter: ObservableEmitter<Campaign>) {
            Timber.d("Querying backend for campaign '%s'.", mapOf(
                "guideID" to guideID,
                "campaignID" to campaignID,
                "startDate" to startDate,
                "endDate" to endDate
            ))
            super.subscribe(emitter)
        }
    }

    /**
     * Returns backend campaigns for a guide when its cache needs refreshing, otherwise an empty
     * stream. Every fetched campaign is cached, but only those matching the caller's criteria are
     * emitted.
     */
    @VisibleForTesting
    fun getBackendProvider(
        guideID: Int? = null,
        campaignID: Int? = null,
        triggerID: Int? = null,
        tagID: String? = null,
        kinds: Array<Campaign.Type>? = null,
        types: Array<Tables.Campaign.Realm.Type>? = null,
        startDate: Instant? = null,
        endDate: Instant? = null,
        forceUpdate: Boolean = false,
        database: () -> SQLiteDatabase
    ): Observable<Campaign> {
        // forceUpdate always refetches, and without a guide there is nothing to fetch. Otherwise
        // the oldest 'updated' among the guide's rows decides: no row means the guide was never
        // fetched, so it is fetched, and a row past TimeOut.CAMPAIGN also triggers a fetch. This
        // check queries the database on the calling thread when the observable is built.
        val needsUpdate = when (forceUpdate) {
            true -> true
            else -> when (guideID) {
                null -> false
                else -> Databases(database()).singleStringValue(
                    Tables.Campaign.tableName,
                    "updated",
                    "guide_id = @gid",
                    guideID.toString(),
                    "updated ASC"
                ).let {
                    when (it) {
                        null -> true
                        else -> TimeOut.CAMPAIGN.hasPassed(Instants.parse(it))
                    }
                }
            }
        }

        return if (guideID != null && needsUpdate) {
            // Collects every fetched campaign so deleteStaleCampaigns knows which cached ids to
            // keep.
            val counter = ArrayList<Campaign>()
            // As in CacheMaintainer, autoConnect(2) starts the backend call only after both
            // CampaignCacher and the caller have subscribed, and a fetch without campaigns makes
            // both fall back to DefaultProvider's placeholder.
            Observable.create(BackendProvider(context, guideID, null, startDate, endDate))
                .doOnNext {
                    counter.add(it)
                }
                .doOnComplete {
                    // Runs before completion reaches switchIfEmpty. When an unbounded fetch
                    // returns nothing, every cached campaign of the guide is deleted first and the
                    // placeholder from DefaultProvider is cached afterwards.
                    if (startDate == null && endDate == null) deleteStaleCampaigns(database, guideID, counter)
                }
                .publish()
                .autoConnect(2)
                .switchIfEmpty(Single.create(DefaultProvider(guideID)).toObservable())
                .also {
                    // The filter sits after the cacher's subscription, so every campaign is cached
                    // while only matches reach the caller: tag compared ignoring case, trigger id,
                    // a shared kind, and a trigger of a requested realm type, with any trigger
                    // other than area or beacon counting as TIME. With a non-null kinds, the
                    // typeless placeholder is cached but never emitted.
                    it.subscribe(CampaignCacher(guideID, database))
                }
                .filter { campaign ->
                    (campaignID == null || campaign.id == campaignID) &&
                        (tagID == null || campaign.event.tag.equals(tagID, ignoreCase = true)) &&
                        (triggerID == null || campaign.triggers.any { it.id == triggerID }) &&
                        (kinds == null || campaign.type.any { kinds.contains(it) }) &&
                        (types == null || campaign.triggers.any { trigger ->
                            types.contains(
                                when (trigger) {
                                    is Campaign.Trigger.AreaTrigger -> Tables.Campaign.Realm.Type.AREA
                                    is Campaign.Trigger.BeaconTrigger -> Tables.Campaign.Realm.Type.BEACON
                                    else -> Tables.Campaign.Realm.Type.TIME
                                }
                            )
                        })
                }
        } else {
            // Completes at once, so the backend side adds nothing.
            Observable.empty<Campaign>().doOnSubscribe {
                Timber.v("No campaign cache update needed.")
            }
        }
    }

    /**
     * Finds the guide of a request from the cache, trying tagID, then campaignID, then triggerID;
     * with none of them given it returns null.
     */
    @VisibleForTesting
    fun getGuideID(databaseProvider: () -> SQLiteDatabase, tagID: String?, campaignID: Int?, triggerID: Int?): Int? {
        val databases = Databases(databaseProvider())
        return when {
            tagID != null -> {
                // A tag's guide is read from the tag table's building_id column.
                databases.singleIntValue(
                    Tables.Tag.tableName,
                    "building_id", "id = @tid",
                    tagID
                )
            }

            campaignID != null -> {
                databases.singleIntValue(
                    Tables.Campaign.tableName,
                    "guide_id", "id = @cid",
                    campaignID.toString()
                )
            }

            triggerID != null -> {
                // @tid occurs three times, but SQLite gives repeated named parameters one index,
                // so the single trigger id binds all three; LIMIT 1 takes the first campaign whose
                // area, time or beacon trigger has that id.
                Cursors(databases.rawQuery("""
                    SELECT
                        guide_id
                    FROM ${Tables.Campaign.tableName} AS c
                    LEFT JOIN ${Tables.Campaign.Realm.Area.tableName} AS ar ON (c.id = ar.campaign_id)
                    LEFT JOIN ${Tables.Campaign.Realm.Time.tableName} AS tr ON (c.id = tr.campaign_id)
                    LEFT JOIN ${Tables.Campaign.Realm.Proximity.tableName} AS pr ON (c.id = pr.campaign_id)
                    WHERE 
                        ar.id = @tid
                        OR
                        tr.id = @tid
                        OR
                        pr.id = @tid
                    LIMIT 1
                    ;
                """, arrayOf(triggerID.toString()))).tryInt("guide_id", true, true)
            }

            else -> null
        }
    }

    /**
     * Builds the campaign stream for a query: the cache first, the backend when the cache errors
     * or forceUpdate is set. Its defaults differ from get(): active is true, and with subscribed
     * null every trigger type is requested, which drops campaigns without triggers in the cache
     * read.
     */
    fun getProvider(
        campaignID: Int? = null,
        triggerID: Int? = null,
        tagID: String? = null,
        guideID: Int? = null,
        subscribed: Boolean? = null,
        kinds: Array<Campaign.Type>? = Campaign.Type.values(),
        types: Array<Tables.Campaign.Realm.Type>? = if (subscribed != null) { arrayOf(Tables.Campaign.Realm.Type.TIME) } else { Tables.Campaign.Realm.Type.values() },
        active: Boolean? = true,
        startDate: Instant? = null,
        endDate: Instant? = null,
        forceUpdate: Boolean = false,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ): Observable<Campaign> {
        // CacheProvider blocks, so it is subscribed and observed on the I/O scheduler, and
        // CampaignValueExtractor maps its Datable output.
        val cacheProvider = Observable.create(
            CacheProvider(
                database,
                campaignID, triggerID, guideID, tagID,
                active, subscribed, types, kinds,
                startDate, endDate
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(CampaignValueExtractor)

        // The backend stream is assembled right away, so the guide lookup and the staleness check
        // query the database on the calling thread even when the cache ends up answering; without
        // a guideID the guide is found from tag, campaign or trigger.
        val backendProvider = getBackendProvider(
            guideID
                ?: this.getGuideID(database, tagID, campaignID, triggerID),
            campaignID,
            triggerID,
            tagID,
            kinds,
            types,
            startDate,
            endDate,
            forceUpdate,
            database
        )
            .doOnError(CampaignLoadErrorLogger)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

        // With forceUpdate only the backend is used. Otherwise any cache error, such as the
        // NoSuchElementException for an uncached guide or a failed argument check, switches to the
        // backend stream; a cache read that completes normally never reaches the backend.
        return when (forceUpdate) {
            true -> backendProvider
            else -> cacheProvider.onErrorResumeNext(backendProvider)
        }
    }

    /**
     * Uses DataHub's cache database as the database supplier.
     */
    fun loadGalleries(observer: Observer<Iterable<Gallery>>, guideID: Int, campaignID: Int) {
        this.loadGalleries(observer, guideID, campaignID) {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
    }

    @VisibleForTesting
    fun loadGalleries(
        observer: Observer<Iterable<Gallery>>,
        guideID: Int,
        campaignID: Int,
        database: () -> SQLiteDatabase
    ) {
        // Runs the suspending CampaignGalleriesLoader for the guide and campaign on an I/O thread,
        // blocking it with runBlocking until the galleries are loaded, and hands the single result
        // to observer.
        Observable
            .fromCallable<Iterable<Gallery>> {
                runBlocking {
                    CampaignGalleriesLoader(guideID, campaignID)()
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    internal companion object : SingletonHolder<CampaignProvider, Context>(CampaignProviderConstructor) {
        /**
         * Removes cached campaigns of a guide that are missing from the latest full fetch.
         * Example: cached ids 10, 11 and 12 with 10 and 12 fetched deletes 11; an empty fetch
         * deletes every row of the guide, an earlier placeholder included, before the new
         * placeholder is cached.
         */
        private fun deleteStaleCampaigns(database: () -> SQLiteDatabase, guideID: Int, updateables: List<Campaign>) {
            database.invoke().query(Tables.Campaign.tableName, arrayOf("id"), "guide_id = @gid", arrayOf(guideID.toString()), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    // A missing id column gives index -1, and the row is skipped.
                    cursor.getColumnIndex("id").takeIf { it >= 0 }?.also { columnIndex ->
                        val campaignID = cursor.getInt(columnIndex)
                        when (updateables.any { it.id == campaignID }) {
                            true -> Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Keeping Campaign with ID $campaignID")
                            false -> {
                                Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Deleting Campaign with ID $campaignID")
                                database.invoke().delete(Tables.Campaign.tableName, "guide_id = @gid AND id = @cid", arrayOf(guideID.toString(), campaignID.toString()))
                            }
                        }
                    }
                }
            }
        }
    }
}
