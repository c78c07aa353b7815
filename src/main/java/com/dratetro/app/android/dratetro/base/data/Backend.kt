/*
 * Defines the data shapes that pass between the app and its backend, plus a few records kept in
 * the local database. Gson maps JSON onto them through SerializedName annotations. Alternate keys
 * let several spellings of one field land in the same property. Request payloads extend
 * BackendFunctionParameters and responses implement BackendFunctionResult. Several classes also
 * have secondary constructors that read the current row of a SQLCipher Cursor through the Cursors
 * helper. Other classes derive values when they are built: guide image URLs from a base URL and
 * guide ID, module URIs from a parameter string and credentials, and account modification requests
 * from an existing Account.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.FloatRange
import androidx.annotation.Keep

import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.base.data.Image
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Locale

import net.sqlcipher.Cursor

import org.threeten.bp.Clock
import org.threeten.bp.Instant

/**
 * This class contains the app's own data classes as well as the data classes
 * of the API requests and responses. Some of them are implemented as subclasses of abstract
 * classes and interfaces (e.g. [BackendFunctionParameters] or [BackendFunctionResult]).
 */
@Keep
sealed class Backend {
    /**
     * A plain value pair; as a data class, its equality and hash cover both the alias and the URI,
     * so two wrappers holding the same strings are interchangeable as map keys.
     */
    @Keep
    data class AssetImageRetrieverWrapper(
        val assetAlias: String,
        val assetUri: String
    )

    /**
     * A plain value pair of an account ID and a flag; equality and hash cover both fields, so the
     * same account with a different fallback value counts as a different wrapper.
     */
    @Keep
    data class AccountImageRetrieverWrapper(
        val accountId: Int,
        val fallback: Boolean
    )

    /**
     * Contains the image URLs of a guide. The secondary constructor builds them with [getGuideImageURL],
     * except for panorama, which is passed in directly.
     */
    @Keep
    data class Imagery(
        val portrait: String? = null,
        val landscape: String? = null,
        val square: String? = null,
        val panorama: String? = null,
        val updateInstant: Instant? = null
    ) {
        /**
         * The helper lives in the companion so the secondary constructor can call it while
         * delegating to the primary constructor, before any instance exists.
         */
        companion object {
            /**
             * Returns the image url of a guide for the given guide image type.
             */
            fun getGuideImageURL(baseUrl: String, guideID: Int, type: Image.Type): String {
                val buildingsUrl = baseUrl.replaceFirst("access", "static") + "/content/buildings/"
                // Any other image type yields an empty string rather than null, so callers get a
                // non-null String for every type.
                return when (type) {
                    // For guideID 42, this produces ".../content/buildings/42.0.png"; the portrait
                    // and landscape branches differ only in the digit before ".png".
                    Image.Type.GUIDE_SQUARE -> "$buildingsUrl$guideID.0.png"
                    Image.Type.GUIDE_PORTRAIT -> "$buildingsUrl$guideID.2.png"
                    Image.Type.GUIDE_LANDSCAPE -> "$buildingsUrl$guideID.1.png"
                    else -> ""
                }
            }
        }

        /**
         * Builds the portrait, landscape and square URLs from the base URL and guide ID, and
         * passes panorama through unchanged. updateInstant stays null.
         */
        constructor(backendBaseUrl: String, guideID: Int, panorama: String? = null) : this(
            portrait = getGuideImageURL(backendBaseUrl, guideID,
                com.dratetro.base.data.Image.Type.GUIDE_PORTRAIT
            ),
            landscape = getGuideImageURL(backendBaseUrl, guideID,
                com.dratetro.base.data.Image.Type.GUIDE_LANDSCAPE
            ),
            square = getGuideImageURL(backendBaseUrl, guideID,
                com.dratetro.base.data.Image.Type.GUIDE_SQUARE
            ),
            panorama = panorama
        )
    }

    /**
     * An open class rather than a data class, so instances compare by identity. The JSON field
     * "building" goes through Base64UnzipTypeAdapter before it is stored in data.
     */
    @Keep
    open class GuideContent(
        val v: Int,
        val success: Boolean,
        @SerializedName("building")
        @JsonAdapter(Base64UnzipTypeAdapter::class)
        val data: String?
    )

    /**
     * The JSON key "building_id" fills guideID, and mapCSS must arrive as a nested object that
     * carries a "style" string.
     */
    @Keep
    open class MapStyle(
        @SerializedName("building_id")
        val guideID: Int,
        val mapCSS: Style
    ) {
        /**
         * A wrapper for the nested mapCSS object; its only field is read from the JSON key
         * "style".
         */
        data class Style(val style: String)
    }

    /**
     * Gson accepts the primary name or any alternate for each annotated field. The defaults for
     * imagery and position are only computed when this constructor actually runs, which is why
     * withDefaults exists.
     */
    @Keep
    data class GuideAbstract(
        @SerializedName(alternate = ["id", "buildingId"], value = "guideID")
        val guideID: Int,
        @SerializedName(alternate = ["roottag"], value = "rootTag")
        val rootTag: String?,
        @SerializedName(alternate = ["name", "buildingName"], value = "guideName")
        val guideName: String,
        val address: Backend.Address,
        var imagery: Backend.Imagery? = Backend.Imagery("https://access.guide.example", guideID),
        val distance: Double? = null,
        val position: LatLong = LatLong(address.latitude, address.longitude),
        @SerializedName(alternate = ["auth"], value = "isAuthenticationRequired")
        val isAuthenticationRequired: Boolean = false,
        val isAvailableOffline: Boolean = false,
        val isCurrentlyLoaded: Boolean = false,
        val updateInstant: Instant? = null
    ): BackendFunctionResult
    {
        // Reads the columns "_id", "roottag" and "name" from the current row. Address(cursor) and
        // LatLong(cursor) read the same "lat" and "lon" columns, so position always equals the
        // address coordinates here. distance is the only value read with tryDouble, and its result
        // fills the nullable field. The offline, loaded and authentication flags stay false, and
        // imagery is built from the guide ID.
        constructor(cursor: Cursor):
            this(
                guideID = Cursors(cursor).getInt("_id"),
                rootTag = Cursors(cursor).getString("roottag"),
                guideName = Cursors(cursor).getString("name"),
                address = Backend.Address(cursor),
                distance = Cursors(cursor).tryDouble("distance"),
                position = Backend.LatLong(cursor)
            )

        /**
         * Gson fills the fields without running the constructor, so a guide read from JSON without
         * a position or imagery lacks the defaults above; the copy takes them from the constructor.
         */
        @Suppress("SENSELESS_COMPARISON")
        fun withDefaults(): GuideAbstract {
            // Passing only the four required fields makes the constructor compute its own imagery
            // and position defaults from guideID and address.
            val defaults = GuideAbstract(guideID, rootTag, guideName, address)
            // copy keeps every other field. The explicit null check on position is needed because
            // Gson can leave a non-null Kotlin property holding null; the Suppress annotation
            // silences the compiler's warning about that comparison.
            return copy(imagery = imagery ?: defaults.imagery, position = if (position == null) defaults.position else position)
        }
    }

    /**
     * Gives the bluetooth flag of LocationStatisticsDatum its own type rather than a plain
     * Boolean.
     */
    data class NumBoolean(val value: Boolean)

    /**
     * The response holding the user token returned by the backend.
     */
    @Keep
    data class Token(val userToken: String) : BackendFunctionResult

    /**
     * Each alternate key accepts the lowercase or short spelling, so "lat"/"lon" and
     * "latitude"/"longitude" both fill the coordinates.
     */
    @Keep
    data class Address(
        val id: Int,
        @SerializedName(alternate = ["administrativarea"], value = "administrativeArea")
        val administrativeArea: String?,
        val city: String,
        val thoroughfare: String,
        @SerializedName(alternate = ["thoroughfare_no"], value = "thoroughfareNo")
        val thoroughfareNo: String,
        @SerializedName(alternate = ["postalcode"], value = "postalCode")
        val postalCode: String,
        @SerializedName(alternate = ["lat"], value = "latitude")
        val latitude: Double,
        @SerializedName(alternate = ["lon"], value = "longitude")
        val longitude: Double
    ) {
        /**
         * Reads the current cursor row using the lowercase column names. The "lat" and "lon"
         * columns are shared with LatLong(cursor), so both objects built from one row agree on the
         * position.
         */
        constructor(cursor: Cursor) :
            this(
                id = Cursors(cursor).getInt("id"),
                administrativeArea = Cursors(cursor).tryString("administrativarea",
                    defaultValue = Cursors(cursor).tryString("administrativarea", defaultValue = ""))!!,
                city = Cursors(cursor).getString("city"),
                thoroughfare = Cursors(cursor).getString("thoroughfare"),
                thoroughfareNo = Cursors(cursor).getString("thoroughfare_no"),
                postalCode = Cursors(cursor).getString("postalcode"),
                latitude = Cursors(cursor).getDouble("lat"),
                longitude = Cursors(cursor).getDouble("lon")
            )
    }

    /**
     * Holds one floor's map for a guide; "building_id" and "floor_name" map to guideID and
     * floorName.
     */
    @Keep
    data class MapFile(
        val floor: Int,
        @SerializedName("building_id")
        val guideID: Int,
        @SerializedName("floor_name")
        val floorName: String,
        val map: String
    )

    /**
     * The longitude comes from either "lon" or "lng", so both backend spellings deserialize into
     * the same class.
     */
    @Keep
    data class LatLong(val lat: Double, @SerializedName(alternate = ["lng"], value = "lon") val lon: Double) {
        /**
         * Reads the "lat" and "lon" columns of the cursor's current row.
         */
        constructor(cursor: Cursor):
            this(
                lat = Cursors(cursor).getDouble("lat"),
                lon = Cursors(cursor).getDouble("lon")
            )
    }

    /**
     * parentID is the only nullable identifier. nodeID is a Long, while the group and guide IDs
     * are Ints.
     */
    @Keep
    data class Tag(
        @SerializedName("id")
        val tagID: String,
        @SerializedName("parent_id")
        val parentID: String?,
        @SerializedName("building_id")
        val guideID: Int,
        @SerializedName("group_id")
        val groupID: Int,
        @SerializedName("node_id")
        val nodeID: Long,
        val attributes: Attributes
    ) {
        /**
         * The nested attributes object; the coordinates accept both long and short keys, as
         * Address does.
         */
        data class Attributes(
            @SerializedName("displayname")
            val displayName: String,
            @SerializedName(alternate = ["lat"], value = "latitude")
            val latitude: Double,
            @SerializedName(alternate = ["lon"], value = "longitude")
            val longitude: Double,
            val floor: Int
        )
    }

    /**
     * The JSON key "value" fills key, while type is serialized by Gson under its own name.
     */
    @Keep
    data class Authentication(val type: Type, @SerializedName("value") val key: String) : BackendFunctionParameters() {
        /**
         * The private key equals each constant's name, so BUN and PW look the same whether written
         * by name or by toString.
         */
        enum class Type(private val key: String) {
            BUN("BUN"), PW("PW");

            /**
             * toString returns the key, so string templates and concatenation produce "BUN" or
             * "PW".
             */
            override fun toString(): String = key

            companion object {
                /**
                 * The input is upper-cased with Locale.ENGLISH, so case-mapping rules of the
                 * device locale cannot change the letters. For example, "pw" finds PW, and an
                 * unknown string returns null instead of throwing.
                 */
                fun get(type: String): Type? = values().find { it.key == type.uppercase(Locale.ENGLISH) }
            }
        }
    }

    /**
     * Pairs a pin ID with its guide, location and last modification instant.
     */
    @Keep
    data class Pintag(
        val id: String,
        val guideID: Int,
        val location: com.dratetro.base.data.Location,
        val modified: Instant
    )

    /**
     * The short JSON keys "bid", "lat", "lon", "inaccuracy" and "ble" map onto readable property
     * names. timestamp defaults to the current UTC time in epoch seconds, taken when the object is
     * created, and id stays null unless it is given.
     */
    @Keep
    data class LocationStatisticsDatum(
        @SerializedName("bid")
        val guideID: Int,
        @SerializedName("lat")
        val latitude: Double,
        @SerializedName("lon")
        val longitude: Double,
        val floor: Int,
        val bearing: Int,
        @SerializedName("inaccuracy")
        val accuracy: Double,
        @SerializedName("ble")
        val bluetooth: Backend.NumBoolean,
        @SerializedName("timestamp")
        val timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond,
        val id: Int? = null
    ) : BackendFunctionParameters() {
        /**
         * Takes a plain Boolean and wraps it in NumBoolean, which sets this overload apart from
         * the primary constructor. id stays null.
         */
        constructor(
            guideID: Int,
            latitude: Double,
            longitude: Double,
            floor: Int,
            bearing: Int,
            accuracy: Double,
            bluetooth: Boolean,
            timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond
        ) : this(
            guideID = guideID,
            latitude = latitude,
            longitude = longitude,
            floor = floor,
            bearing = bearing,
            accuracy = accuracy,
            bluetooth = Backend.NumBoolean(bluetooth),
            timestamp = timestamp
        )

        /**
         * Like the previous overload, but with an id. Because id follows the defaulted timestamp,
         * callers that omit timestamp must pass id by name.
         */
        constructor(
            guideID: Int,
            latitude: Double,
            longitude: Double,
            floor: Int,
            bearing: Int,
            accuracy: Double,
            bluetooth: Boolean,
            timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond,
            id: Int
        ) : this(
            guideID = guideID,
            latitude = latitude,
            longitude = longitude,
            floor = floor,
            bearing = bearing,
            accuracy = accuracy,
            bluetooth = Backend.NumBoolean(bluetooth),
            id = id,
            timestamp = timestamp
        )

        /**
         * Builds a record from a database row rather than from JSON.
         */
        companion object {
            // Reads each column by name from the cursor's current row; the caller must position
            // the cursor first.
            fun from(cursor: Cursor): Backend.LocationStatisticsDatum {
                val cursors = Cursors(cursor)
                val id = cursors.getInt("id")
                val guideID = cursors.getInt("guide_id")
                val latitude = cursors.getDouble("latitude")
                val longitude = cursors.getDouble("longitude")
                val floor = cursors.getInt("floor")
                val bearing = cursors.getInt("bearing")
                val accuracy = cursors.getDouble("accuracy")
                // A null "has_bluetooth" value is treated as false before it is wrapped.
                val bluetooth = Backend.NumBoolean(cursors.tryBoolean("has_bluetooth") ?: false)
                // The "time" column is converted to whole epoch seconds, so any fraction of a
                // second is dropped.
                val timestamp = cursors.getInstant("time").epochSecond
                // Calls the primary constructor directly, because bluetooth is already a
                // NumBoolean here.
                return Backend.LocationStatisticsDatum(
                    guideID = guideID,
                    latitude = latitude,
                    longitude = longitude,
                    floor = floor,
                    bearing = bearing,
                    accuracy = accuracy,
                    bluetooth = bluetooth,
                    id = id,
                    timestamp = timestamp
                )
            }
        }
    }

    /**
     * timestamp defaults to the UTC epoch seconds at creation, params serializes as a list of
     * name/value objects, and id stays null unless it is given.
     */
    @Keep
    data class UsageStatisticsDatum(
        @SerializedName("building_id")
        val guideID: Int,
        @SerializedName("api_method")
        val methodName: String,
        @SerializedName("timestamp")
        val timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond,
        @SerializedName("params")
        val parameters: List<Parameter>,
        val id: Int? = null
    ) {
        /**
         * One name/value pair sent with a usage record under "param_name" and "param_value".
         */
        data class Parameter(
            @SerializedName("param_name")
            val name: String,
            @SerializedName("param_value")
            val value: String
        )
    }

    /**
     * The response that resolves a pintag; target is the only nullable field, and "pintag" fills
     * pin.
     */
    @Keep
    data class PintagResolved(
        @SerializedName("building_id")
        val guideID: Int,
        @SerializedName("root_tag")
        val rootTag: String,
        @SerializedName(alternate = ["lat"], value = "latitude")
        val latitude: Double,
        @SerializedName(alternate = ["lon"], value = "longitude")
        val longitude: Double,
        val floor: Int,
        val target: String?,
        @SerializedName("pintag")
        val pin: String
    ) : BackendFunctionResult

    /**
     * The FloatRange annotations are lint hints only: nothing checks humidity or windDirection
     * when Gson fills them. "last_refresh" must deserialize into an Instant.
     */
    @Keep
    data class Weather(
        val status: String,
        @SerializedName("temperature_min")
        val temperatureMinimal: Double,
        @SerializedName("temperature_max")
        val temperatureMaximal: Double,
        @SerializedName("temperature_current")
        val temperatureCurrent: Double,
        @SerializedName("temperature_feel")
        val temperatureFelt: Double,
        @SerializedName("air_pressure")
        val airPressure: Double,
        @FloatRange(from = 0.0, to = 100.0)
        val humidity: Double,
        val rising: Double,
        val visibility: Double,
        @SerializedName("wind_speed")
        val windSpeed: Double,
        @SerializedName("wind_chill")
        val windChill: Double,
        @FloatRange(from = 0.0, to = 360.0, toInclusive = false)
        @SerializedName("wind_direction")
        val windDirection: Double,
        @SerializedName("last_refresh")
        val updateInstant: Instant,
        @SerializedName("icon")
        val iconID: Int
    ) : BackendFunctionResult

    /**
     * major and minor are Longs, so values up to the Long range fit without overflow.
     */
    @Keep
    data class Beacon(
        val id: String,
        val major: Long,
        val minor: Long
    )

    /**
     * The primary constructor takes moduleUri as it is and is private. Code in this file and Gson
     * can use it, while other callers either go through the constructor below, which builds the
     * URI, or call withModuleUri.
     */
    @Keep
    data class Module private constructor(
        @SerializedName(alternate = ["name"], value = "moduleName")
        val name: String,
        val paramString: String,
        val iconString: String,
        val sortkey: Int,
        val moduleUri: String?
    ) {
        /**
         * Appends paramString, then apiKey, bid, userToken and i18n, each inserted as given. For
         * example, paramString "a=1", guideID 7 and locale "de" give
         * "...?a=1&apiKey=K&bid=7&userToken=T&i18n=de".
         */
        constructor(
            name: String,
            paramString: String,
            iconString: String,
            sortkey: Int,
            guideID: Int,
            apiKey: String,
            token: String,
            locale: String
        ) : this(
            name,
            paramString,
            iconString,
            sortkey,
            "https://modules.guide.example/modules/?" +
                    "$paramString&" +
                    "apiKey=$apiKey&" +
                    "bid=$guideID&" +
                    "userToken=$token&" +
                    "i18n=$locale"
        )

        /**
         * Uses the same query layout as the constructor above, so the two must be changed
         * together; copy leaves every other field as it is.
         */
        fun withModuleUri(guideID: Int, apiKey: String, token: String, locale: String) =
            copy(
                moduleUri = "https://modules.guide.example/modules/?" +
                        "$paramString&" +
                        "apiKey=$apiKey&" +
                        "bid=$guideID&" +
                        "userToken=$token&" +
                        "i18n=$locale"
            )
    }

    /**
     * The id can come from "account_id", "id" or "accountId". token and secret are read from
     * "userToken" and "sharedSecret". The profile fields are held as Stroolean values.
     */
    @Keep
    data class Account(
        @SerializedName(alternate = ["id", "accountId"], value = "account_id")
        val id: String,
        val email: String,
        val username: String? = null,
        val firstname: String? = null,
        val lastname: String? = null,
        val birthday: Stroolean? = null,
        val image: Stroolean? = null,
        val twitter: Stroolean? = null,
        val facebook: Stroolean? = null,
        val instagram: Stroolean? = null,
        val linkedin: Stroolean? = null,
        val xing: Stroolean? = null,
        val skype: Stroolean? = null,
        val teams: Stroolean? = null,
        val zoom: Stroolean? = null,
        val showEmail: Boolean? = null,
        val biography: Stroolean? = null,
        @SerializedName("userToken")
        val token: String? = null,
        @SerializedName("sharedSecret")
        val secret: String? = null,
        // Whether the account has an email address (AccountProvider sets it; the backend hides the address as "false")
        val emailSet: Boolean? = null
    ) : BackendFunctionResult {
        /**
         * Each non-null profile string is wrapped in a Stroolean, and null stays null. secret and
         * emailSet are not taken here, so they remain null. This constructor takes token before
         * biography, which is a different order from the primary constructor.
         */
        constructor(
            id: String,
            email: String,
            username: String? = null,
            firstname: String? = null,
            lastname: String? = null,
            birthday: String? = null,
            image: String? = null,
            twitter: String? = null,
            facebook: String? = null,
            instagram: String? = null,
            linkedin: String? = null,
            xing: String? = null,
            skype: String? = null,
            teams: String? = null,
            zoom: String? = null,
            token: String? = null,
            biography: String? = null,
            showEmail: Boolean? = null
        ) : this(
            id = id,
            email = email,
            username = username,
            firstname = firstname,
            lastname = lastname,
            birthday = birthday?.let { Stroolean(it) },
            image = image?.let { Stroolean(it) },
            twitter = twitter?.let { Stroolean(it) },
            facebook = facebook?.let { Stroolean(it) },
            instagram = instagram?.let { Stroolean(it) },
            linkedin = linkedin?.let { Stroolean(it) },
            xing = xing?.let { Stroolean(it) },
            skype = skype?.let { Stroolean(it) },
            teams = teams?.let { Stroolean(it) },
            zoom = zoom?.let { Stroolean(it) },
            showEmail = showEmail,
            biography = biography?.let { Stroolean(it) },
            token = token
        )
    }

    /**
     * secret accepts either "token" or "sharedSecret", so both response shapes fill the same
     * property.
     */
    @Keep
    data class AccountCreation(
        @SerializedName(alternate = ["id", "accountId"], value = "account_id")
        val id: String,
        @SerializedName(alternate = ["sharedSecret"], value = "token")
        val secret: String
    ) : BackendFunctionResult

    /**
     * The account deletion result: the ID and whether the backend reports the account as deleted.
     */
    @Keep
    data class AccountDeletion(
        @SerializedName("account_id")
        val id: String,
        val deleted: Boolean
    ) : BackendFunctionResult

    /**
     * Unlike Account, zoom is a plain String that defaults to empty, and birthday is an Instant
     * rather than a Stroolean.
     */
    @Keep
    data class AccountModification(
        @SerializedName(alternate = ["accountId"], value = "account_id")
        val id: String,
        @SerializedName("userToken")
        val token: String,
        @SerializedName("sharedSecret")
        val secret: String,
        val firstname: String? = null,
        val lastname: String? = null,
        val email: String,
        val showEmail: Boolean,
        val zoom: String = "",
        val birthday: Instant? = null,
        val image: Stroolean? = null,
        val twitter: Stroolean? = null,
        val facebook: Stroolean? = null,
        val instagram: Stroolean? = null,
        val linkedin: Stroolean? = null,
        val xing: Stroolean? = null,
        val skype: Stroolean? = null,
        val biography: Stroolean? = null,
        val teams: Stroolean? = null
    ) : BackendFunctionParameters() {
        /**
         * An explicit token or secret takes precedence; otherwise the account's value is used, and
         * !! throws a NullPointerException if both are null. showEmail falls back to true, zoom is
         * unwrapped to its value or "", and birthday is parsed from its value with Instants.parse.
         * The username and emailSet fields are not carried over.
         */
        constructor(
            account: Account,
            token: String? = null,
            secret: String? = null
        ) : this(
            id = account.id,
            token = token ?: account.token!!,
            secret = secret ?: account.secret!!,
            firstname = account.firstname,
            lastname = account.lastname,
            email = account.email,
            showEmail = account.showEmail ?: true,
            zoom = account.zoom?.value ?: "",
            birthday = account.birthday?.value?.let { Instants.parse(it) },
            image = account.image,
            twitter = account.twitter,
            facebook = account.facebook,
            instagram = account.instagram,
            linkedin = account.linkedin,
            xing = account.xing,
            skype = account.skype,
            biography = account.biography,
            teams = account.teams
        )
    }
}
