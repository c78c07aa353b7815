/*
 * Supplies locations for the device, the user, a guide and a tag. It reads a CPS position
 * controller when GNSS is enabled and permitted, and otherwise falls back to cached database rows
 * or a last-known location. One instance is built through SingletonHolder from a context and a
 * database factory, and the factory is called again for each query. Lookups that read the
 * controller first call registered(), which reattaches the controller whenever the CPS instance
 * has changed. ofTag runs its query on the io scheduler through a Maybe, while ofGuide and ofUser
 * query on the caller's thread.
 */
package com.dratetro.app.android.dratetro.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.base.data.CoreConfiguration
import com.dratetro.base.data.Location
import com.dratetro.base.data.Locations
import com.dratetro.base.data.UserPosition
import com.dratetro.cps.interfaces.ICps
import com.dratetro.cps.listener.PositionController
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class LocationProvider private constructor(private val appContext: Context, private val databaseProvider: () -> SQLiteDatabase) {

    /**
     * Receives positions from CPS; its latest position, floor, bearing, inaccuracy and position
     * type are read by ofDevice and ofUser.
     */
    private val positionController = PositionController()
    /**
     * The CPS instance the controller was last registered with, compared by identity so
     * registration happens once per CPS instance.
     */
    private var registeredWith: ICps? = null

    init {
        // Registering at construction lets the controller start collecting positions before the
        // first lookup.
        registered()
    }

    /** The controller, registered again with CPS when CPS was shut down and made anew (a new Activity). */
    private fun registered() = positionController.also {
        // When the current CPS is the same object as registeredWith nothing happens; otherwise the
        // controller is registered and that CPS is remembered.
        DratetroManager.getInstance().cps.takeIf { cps -> cps !== registeredWith }?.let { cps -> cps.registerPositionController(it); registeredWith = cps }
    }

    /**
     * The factory lambda builds the provider from the Pair's context and database supplier.
     */
    companion object : SingletonHolder<LocationProvider, Pair<Context, () -> SQLiteDatabase>>({ LocationProvider(it.first, it.second) }) {
        fun getInstance(context: Context): LocationProvider {
            // The default supplier fetches the readable cache database from DataHub each time it
            // is invoked, not once.
            return getInstance(context) { DataHub.getDataHub(context).cacheDatabase.readableDatabase }
        }

        fun getInstance(context: Context, database: () -> SQLiteDatabase): LocationProvider {
            return getInstance(Pair(context, database))
        }
    }

    enum class LocationType {
        NONE,
        COARSE,
        FINE
    }

    /**
     * Reads at most one row for the tag id and emits it as a Location; with no row only onComplete
     * fires, and an onComplete after onSuccess is ignored by the Maybe, so an empty result
     * completes without a value.
     */
    private fun loadTagLocation(tagID: String, emitter: MaybeEmitter<Location>) {
        val cursor: Cursor
        try {
            cursor = Databases(databaseProvider()).query(
                Tables.Tag.Details.tableName,
                arrayOf(
                    "lat",
                    "lon",
                    "floor"
                ),
                "id = @tid",
                arrayOf(
                    tagID
                ),
                null,
                null,
                null,
                1,
                false,
                false
            )
        } catch (e: Exception) {
            // tryOnError skips delivering the error if the subscriber has already disposed.
            emitter.tryOnError(e)
            return
        }

        try {
            cursor.use {
                val cursors = Cursors(cursor)
                if (cursor.moveToFirst()) {
                    emitter.onSuccess(
                        Location(
                            cursors.getDouble("lat"),
                            cursors.getDouble("lon"),
                            cursors.getInt("floor")
                        )
                    )
                }
                emitter.onComplete()
            }
        } catch (e: Exception) {
            emitter.tryOnError(e)
        }
    }

    /**
     * Yields NONE unless the GPS provider is on and the GNSS preference is true; the == true also
     * treats a missing preference as off. When both hold, FINE wins over COARSE, and NONE is
     * returned if neither permission is granted.
     */
    fun hasGNSS(): LocationType {
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val gnssEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && Preferences.POSITIONING_GNSS.getBoolean(appContext) == true

        return if (gnssEnabled) {
            when {
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
                    LocationType.FINE

                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
                    LocationType.COARSE

                else ->
                    LocationType.NONE
            }
        } else {
            LocationType.NONE
        }
    }

    /**
     * Uses the controller's latest position, with floor 0 when none is known, only when hasGNSS()
     * is not NONE; otherwise, or with no position yet, returns Utils.getLastKnownLocation.
     */
    fun ofDevice(): Locations? {
        (registered().takeIf { hasGNSS() != LocationType.NONE })?.latestPosition?.let { position ->
            return Location(position.latitude, position.longitude, positionController.latestFloor ?: 0)
        }

        return Utils.getLastKnownLocation(appContext)
    }

    /**
     * A null guide yields null. Any query exception is swallowed by runCatching and counts as "not
     * found", so the next source is tried.
     */
    fun ofGuide(guide: Number?): Location? {
        val databases = Databases(databaseProvider())
        return guide?.toString()?.let { gid ->
            databases.runCatching {
                query(
                    Tables.Tag.Details.tableName,
                    arrayOf(
                        "lat",
                        "lon",
                        "floor"
                    ),
                    "building_id = @gid AND parent_id IS NULL",
                    arrayOf(
                        gid
                    ),
                    null,
                    null,
                    null,
                    1,
                    false,
                    false
                ).use { cursor ->
                    val cursors = Cursors(cursor)
                    if (cursor.moveToFirst()) {
                        Location(
                            cursors.getDouble("lat"),
                            cursors.getDouble("lon"),
                            cursors.getInt("floor")
                        )
                    } else
                        null
                }
            }.getOrNull()
                ?: databases.runCatching {
                    // Second source: the guide's address joined through address_id; addresses
                    // carry no floor, so 0 is used.
                    rawQuery(
                        """
                    SELECT 
                        lat,
                        lon
                    FROM ${Tables.Guide.List.tableName} AS g
                    JOIN ${Tables.Address.tableName} AS a ON (g.address_id = a.id)
                    WHERE _id = @gid;
                    """.trimIndent(),
                        arrayOf(gid)
                    ).use { cursor ->
                        val cursors = Cursors(cursor)
                        if (cursor.moveToFirst()) {
                            Location(
                                cursors.getDouble("lat"),
                                cursors.getDouble("lon"),
                                0
                            )
                        } else
                            null
                    }
                }.getOrNull()
        }
    }

    fun ofTag(tagID: String): Maybe<Location> {
        // subscribeOn moves the database work onto the io scheduler, whichever thread subscribes.
        return Maybe.create<Location> { emitter -> loadTagLocation(tagID, emitter) }.subscribeOn(Schedulers.io())
    }

    /**
     * Returns the current user position.
     * If GNSS is available, the latest position of the position controller is used,
     * otherwise the guide's location if the configured fallback is the guide.
     */
    fun ofUser() = ofUser(false)

    /**
     * With restrictToGuide, a GNSS position is accepted only if it lies inside the bounds of the
     * current tag's building; if no building is known, any position is accepted.
     */
    fun ofUser(restrictToGuide: Boolean): UserPosition? {
        val buildingID = DratetroManager.getInstance().currentTag?.buildingID

        (registered().takeIf { hasGNSS() != LocationType.NONE })?.let { positionController ->
            positionController.latestPosition
                ?.takeIf {
                    // Example: restrictToGuide true, building 7, a position outside the guide
                    // bounds or bounds returning null gives false, so the guide fallback below is
                    // used instead.
                    restrictToGuide.not() ||
                            buildingID == null ||
                            GuideContentProvider.getInstance(appContext).getGuideBounds(buildingID.toInt())?.contains(
                                Location(
                                    it.latitude, it.longitude,
                                    positionController.latestFloor ?: 0
                                )
                            ) == true
                }?.let { position ->

                    val positionType = positionController
                        .latestPositionType
                        ?.toType()
                        ?: UserPosition.Type.UNKNOWN

                    // Returning here skips the fallback; bearing and inaccuracy come straight from
                    // the controller, and its position type defaults to UNKNOWN.
                    return UserPosition(
                        position.latitude,
                        position.longitude,
                        positionController.latestFloor ?: 0,
                        positionController.latestBearing,
                        positionController.latestInaccuracy,
                        positionType,
                        false
                    )
                }
        }

        // ofGuide is queried first, then discarded unless the configured fallback is GUIDE; a null
        // building ID also ends in null.
        return ofGuide(buildingID)
            .takeIf { ConfigurationProvider.configuration?.userLocationFallback == CoreConfiguration.LocationFallbacks.GUIDE }
            ?.let {

                val positionType = positionController
                    .latestPositionType
                    ?.toType()
                    ?: UserPosition.Type.UNKNOWN

                // A guide location has no bearing or measured inaccuracy, so 0.0 and NaN are
                // passed, with the position type still taken from the controller.
                UserPosition(
                    it.latitude,
                    it.longitude,
                    it.floor,
                    0.0,
                    Double.NaN,
                    positionType,
                    false
                )
            }
    }
}
