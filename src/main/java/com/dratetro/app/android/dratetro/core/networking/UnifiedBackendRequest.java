/*
 * Packs one or more backend calls into a single JSON request, sends it through Retrofit and reads
 * the reply into a StrictResponse whose results are keyed by backend function name. Each
 * BackendFunction subclass pairs a Builder.Function constant, which supplies the wire name, with a
 * Parameter object whose fields become that call's arguments. Builder collects the functions in
 * order and puts a login call first when it holds no user token. It then wraps the functions with
 * the API key, token and locale string in a UnifiedBackendRequest and sends it through call,
 * callRaw, execute or executeRaw. The Gson from Builder.getGson writes the request as one object:
 * its "functions" member joins the names with commas, and its members "0", "1" and so on hold each
 * call's parameters by list position. The same Gson turns reply fragments into the Result classes
 * declared beside each function.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionParameters;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult;
import com.dratetro.app.android.dratetro.base.data.Campaign2;
import com.dratetro.app.android.dratetro.base.data.CampaignDetails;
import com.dratetro.app.android.dratetro.base.data.RawBackendCall;
import com.dratetro.app.android.dratetro.base.data.Stroolean;
import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider;
import com.dratetro.base.data.Campaign;
import com.dratetro.base.data.SearchResult2;
import com.dratetro.base.persistence.GuideModule;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.threeten.bp.Instant;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Wire form of a batched call. The constructor stores the Builder's own FunctionsWrapper rather
 * than a copy, so the request and the Builder share one list.
 */
@Keep
public class UnifiedBackendRequest {

    /**
     * getGson replaces Gson's default exclusion of static and transient fields with a
     * transient-only rule, so static fields are serialized too. Every request therefore carries
     * "v": 21, and the two flags below go out as "lenient" and "strict".
     */
    @SerializedName("v")
    private static final int version = 21;
    /**
     * Passed as useDefault by the four-argument GuideMapStyleFunction constructor, which makes a
     * named-style request send useDefault false.
     */
    private final static boolean lenient = false;
    /**
     * Passed as the structure argument, stored in vtmMapStyle, by both GuideMapStyleFunction
     * constructors, so both send vtmMapStyle true.
     */
    private final static boolean strict = true;

    /**
     * Taken from the settings provider's config key at send time. Null members are left out of the
     * JSON because getGson never enables null serialization.
     */
    @Nullable
    private final String apiKey;
    /**
     * Copied from the Builder. When it is null or empty, ensureLoginFunction has already put a
     * LoginFunction at the head of the list before this object is made.
     */
    @Nullable
    private final String userToken;
    /**
     * Not written by reflection in the usual way: serializeRequest replaces it with the
     * comma-joined name list and one numbered member per function.
     */
    @NonNull
    private final FunctionsWrapper functions;
    /**
     * Language and country joined by an underscore, for example "en_US" for Locale.US.
     */
    @Nullable
    private final String i18n;

    /**
     * The Builder's send methods build this object, passing either the locale set through i18n or
     * the one from DratetroManager.getLocale.
     */
    @VisibleForTesting
    UnifiedBackendRequest(@Nullable String apiKey, @Nullable String userToken,
                          @Nullable Locale locale, @NonNull FunctionsWrapper functions) {
        this.apiKey = apiKey;
        this.userToken = userToken;
        this.functions = functions;

        // A null locale falls back to Locale.GERMANY, so i18n becomes "de_DE".
        if (locale == null) {
            locale = Locale.GERMANY;
        }

        // Locale.getCountry is empty for a language-only locale, so Locale.ENGLISH yields "en_"
        // with a trailing underscore.
        this.i18n = String.format("%s_%s", locale.getLanguage(), locale.getCountry());
    }

    /**
     * Static accessor that lets serializeRequest reach the private list. It returns the live list,
     * so the order seen there is the Builder's current order.
     */
    static FunctionsWrapper getFunctions(UnifiedBackendRequest r) {
        return r.functions;
    }

    /**
     * A distinct subclass so the serialization exclusion in getGson can recognise the list by its
     * exact class. isFunctionsWrapper compares with ==, so a further subclass would not match.
     */
    @Keep
    static class FunctionsWrapper extends ArrayList<BackendFunction<? extends BackendFunctionParameters>> {

        /**
         * Overloads ArrayList.contains(Object). An argument whose static type is Builder.Function
         * lands here, and each element's function constant is compared by identity; any other
         * argument type uses the list's equals-based contains instead.
         */
        public boolean contains(@Nullable Builder.Function f) {
            return Iterables.tryFind(this, bf -> bf.function == f).isPresent();
        }

    }

    /**
     * Writes a Boolean as a JSON number, true as 1 and false as 0, the same form
     * serializeNumBoolean uses for Backend.NumBoolean.
     */
    public static class JsonBooleanNumericSerializer implements JsonSerializer<Boolean> {

        @Override
        public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src ? 1 : 0);
        }

    }

    /**
     * Base of every call. The function constant decides the wire name listed in "functions", and
     * the parameters object becomes that call's numbered member. Every subclass shown only passes
     * both values to this constructor and keeps no state of its own.
     */
    @Keep
    public static abstract class BackendFunction<P extends BackendFunctionParameters> {

        /**
         * Compared by identity in FunctionsWrapper.contains, and read through getFunctionName when
         * serializeRequest joins the names.
         */
        @VisibleForTesting
        protected final Builder.Function function;
        private final P parameters;

        protected BackendFunction(Builder.Function function, P parameters) {
            this.function = function;
            this.parameters = parameters;
        }

        /**
         * Raw-typed static accessor, so serializeRequest can read the private parameters from a
         * wildcard-typed list element without a cast.
         */
        static BackendFunctionParameters extractParameters(BackendFunction or) {
            return or.parameters;
        }

        public P getParameters() {
            return parameters;
        }

    }

    //region Authenticate

    public static final class AuthenticateFunction extends BackendFunction<Backend.Authentication> {

        /**
         * The Backend.Authentication object is sent as given. Builder.add places this function
         * directly after the first LoginFunction instead of at the end.
         */
        public AuthenticateFunction(Backend.Authentication parameter) {
            super(Builder.Function.AUTHENTICATE, parameter);
        }

    }

    //endregion
    //region Campaigns

    public static final class CampaignsFunction extends BackendFunction<CampaignsFunction.Parameter> {

        /**
         * No date window: both dates stay null, so only building_id is sent.
         */
        public CampaignsFunction(int guideId) {
            super(Builder.Function.CAMPAIGNS, new Parameter(guideId));
        }

        /**
         * validBefore fills startDate and validAfter fills endDate. Each value is encoded through
         * Instants when present and left out of the JSON when null.
         */
        public CampaignsFunction(int guideId, Instant validBefore, Instant validAfter) {
            super(Builder.Function.CAMPAIGNS, new Parameter(guideId, validBefore, validAfter));
        }

        /**
         * Sends a reference string in place of a numeric id. For example, GUIDE_INFO with index 2
         * and label "id" gives "$GetBuildingInfo.2.id". Locale.ENGLISH keeps the number in ASCII
         * digits whatever the device locale.
         */
        public CampaignsFunction(Builder.Function indexBased, int index, String label) {
            super(Builder.Function.CAMPAIGNS, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), index, label)));
        }

        /**
         * guideId is a String so it can hold either a plain id or a $name.index.label reference.
         * The dates are pre-encoded strings, so no Instant adapter is involved when this is
         * serialized.
         */
        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Sent as building_id. startDate and endDate keep their Java names on the wire.
             */
            @SerializedName("building_id")
            private final String guideId;
            private final String startDate;
            private final String endDate;

            /**
             * Delegates with null dates, which are then omitted from the request.
             */
            Parameter(int guideId) {
                this(guideId, null, null);
            }

            /**
             * Reference form only; both dates are always null here.
             */
            Parameter(String guideId) {
                this.guideId = guideId;
                this.startDate = null;
                this.endDate = null;
            }

            /**
             * The id is turned into text, for example 42 becomes "42".
             */
            public Parameter(int guideId, Instant startDate, Instant endDate) {
                this.guideId = String.valueOf(guideId);
                this.startDate = startDate != null ? Instants.Companion.encode(startDate) : null;
                this.endDate = endDate != null ? Instants.Companion.encode(endDate) : null;
            }

        }

        /**
         * Filled by deserializeCampaigns, not by Gson's reflective mapping.
         */
        @Keep
        public static final class Result extends ArrayList<Campaign> implements BackendFunctionResult {}

    }

    /**
     * Its Parameter is written by serializeCampaignDetailsParameter, which emits building_id and
     * campaign_id by hand rather than through these annotations.
     */
    public static final class CampaignDetailsFunction extends BackendFunction<CampaignDetailsFunction.Parameter> {

        public CampaignDetailsFunction(int guideId, int campaignId) {
            super(Builder.Function.CAMPAIGN_DETAILS, new Parameter(guideId, campaignId));
        }

        @Keep
        public static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final int guideId;
            @SerializedName("campaign_id")
            private final int campaignId;

            public Parameter(int guideId, int campaignId) {
                this.guideId = guideId;
                this.campaignId = campaignId;
            }

            /**
             * Static accessors that let the Builder's serializer read the private fields.
             */
            static int getGuideId(Parameter p) {
                return p.guideId;
            }

            static int getCampaignId(Parameter p) {
                return p.campaignId;
            }

        }

        /**
         * The reply's "proximity" array maps into campaign. With the Gson from getGson, each
         * Campaign element goes through deserializeCampaign.
         */
        @Keep
        public static final class Result implements BackendFunctionResult {

            @SerializedName("proximity")
            public List<Campaign> campaign;

        }

    }

    //endregion
    //region Content

    public static final class GuidesListFunction extends BackendFunction<GuidesListFunction.Parameter> {

        /**
         * latlong goes through the private constructor. A null latlong leaves lat and lon out of
         * the request entirely.
         */
        public GuidesListFunction(int rangeStart, int rangeLength, Backend.LatLong latlong) {
            super(Builder.Function.GUIDES_LIST, new Parameter(rangeStart, rangeLength, latlong));
        }

        /**
         * radius is an instance field with a fixed value, so every request carries radius
         * Double.MAX_VALUE, written as 1.7976931348623157E308.
         */
        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final int rangeStart;
            private final int rangeEnd;
            /**
             * Boxed so that a missing location omits the members instead of sending 0.
             */
            private final Double lat;
            private final Double lon;
            private final double radius = Double.MAX_VALUE;

            /**
             * Delegates with no location, so lat and lon stay null.
             */
            Parameter(int rangeStart, int rangeLength) {
                this(rangeStart, rangeLength, null);
            }

            private Parameter(int rangeStart, int rangeLength, Backend.LatLong latlong) {
                this.rangeStart = rangeStart;
                // rangeEnd receives the length unchanged. For example, (20, 10) sends rangeStart
                // 20 and rangeEnd 10.
                this.rangeEnd = rangeLength;
                this.lat = latlong != null ? latlong.getLat() : null;
                this.lon = latlong != null ? latlong.getLon() : null;
            }

        }

        /**
         * Filled by deserializeGuidesList, which passes every entry through withDefaults.
         */
        @Keep
        public static final class Result extends ArrayList<Backend.GuideAbstract> implements BackendFunctionResult {}

    }

    /**
     * The search term is sent under the key "value".
     */
    public static final class GuideSearchFunction extends BackendFunction<GuideSearchFunction.Parameter> {

        public GuideSearchFunction(String searchTerm) {
            super(Builder.Function.GUIDE_SEARCH, new Parameter(searchTerm));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String value;

            Parameter(String value) {
                this.value = value;
            }

        }

        /**
         * Filled by deserializeGuideSearch, which handles entries the same way as the guides list.
         */
        @Keep
        public static final class Result extends ArrayList<Backend.GuideAbstract> implements BackendFunctionResult {}

    }

    public static final class GuideInfoFunction extends BackendFunction<GuideInfoFunction.Parameter> {

        /**
         * Builds the same $name.index.label reference as CampaignsFunction, with guideId in the
         * number slot.
         */
        public GuideInfoFunction(Builder.Function indexBased, int guideId, String label) {
            super(Builder.Function.GUIDE_INFO, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label)));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;

            Parameter(long guideId) {
                this.guideId = String.valueOf(guideId);
            }

            Parameter(String guideId) {
                this.guideId = guideId;
            }

        }

        /**
         * Plain reflective mapping: id, name and roottag come straight from the reply, and address
         * and position use the Backend types' own mapping.
         */
        @Keep
        public static final class Result implements BackendFunctionResult {

            public long id;
            public String name;
            public Backend.Address address;
            public Backend.LatLong position;
            public String roottag;

        }

    }

    public static final class GuideContentFunction extends BackendFunction<GuideContentFunction.Parameter> {

        /**
         * expires is sent under "expires" through the lastUpdated field, and includeMetadata is
         * sent as "structure".
         */
        public GuideContentFunction(Builder.Function indexBased, int guideId, String label, long expires, boolean includeMetadata) {
            super(Builder.Function.GUIDE_CONTENT, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label), expires, includeMetadata));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Static, but still serialized under "gzip" because getGson does not exclude static
             * fields, so every content request carries gzip true.
             */
            @SerializedName("gzip")
            private static final boolean compressed = true;
            @SerializedName("building_id")
            private final String guideId;
            @SerializedName("expires")
            private final long lastUpdated;

            @SerializedName("structure")
            private final boolean structure;

            Parameter(String guideId, long lastUpdated, boolean structure) {
                this.guideId = guideId;
                this.lastUpdated = lastUpdated;
                this.structure = structure;
            }

        }

        /**
         * The fields come from Backend.GuideContent; this constructor only forwards its arguments.
         */
        @Keep
        public static final class Result extends Backend.GuideContent implements BackendFunctionResult {

            public Result(int version, boolean expired, String data) {
                super(version, expired, data);
            }

        }

    }

    public static final class GuideMapFileFunction extends BackendFunction<GuideMapFileFunction.Parameter> {

        /**
         * lastUpdated goes out under the key "expires".
         */
        public GuideMapFileFunction(Builder.Function indexBased, int guideId, String label, long lastUpdated) {
            super(Builder.Function.GUIDE_MAP_FILE, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label), lastUpdated));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;

            @SerializedName("expires")
            private final long lastUpdated;

            Parameter(String guideId, long lastUpdated) {
                this.guideId = guideId;
                this.lastUpdated = lastUpdated;
            }

        }

        /**
         * Filled by deserializeGuideMapFiles, which parses through the intermediate Gson built in
         * getGson.
         */
        @Keep
        public static final class Result extends ArrayList<Backend.MapFile> implements BackendFunctionResult {}

    }

    public static final class GuideMapStyleFunction extends BackendFunction<GuideMapStyleFunction.Parameter> {

        /**
         * Default style: styleName "default", vtmMapStyle true (strict) and useDefault true.
         */
        public GuideMapStyleFunction(Builder.Function indexBased, int guideId, String label) {
            super(Builder.Function.GUIDE_MAP_STYLE, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label), strict, "default", true));
        }

        /**
         * Named style: vtmMapStyle true (strict) and useDefault false (lenient), with the given
         * style name.
         */
        public GuideMapStyleFunction(Builder.Function indexBased, int guideId, String label, String style) {
            super(Builder.Function.GUIDE_MAP_STYLE, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label), strict, style, lenient));
        }

        @Keep
        public static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            public final String guideId;
            /**
             * Serialized as "default". styleName and vtmMapStyle keep their Java names.
             */
            @SerializedName("default")
            public final boolean useDefault;
            public final String styleName;
            public final boolean vtmMapStyle;

            /**
             * The argument called structure is stored in vtmMapStyle.
             */
            Parameter(String guideId, boolean structure, String styleName, boolean useDefault) {
                this.guideId = guideId;
                this.vtmMapStyle = structure;
                this.styleName = styleName;
                this.useDefault = useDefault;
            }

        }

        @Keep
        public static final class Result extends Backend.MapStyle implements BackendFunctionResult {

            public Result(int version, Backend.MapStyle.Style style) {
                super(version, style);
            }

        }

    }

    //endregion
    //region Customer Images

    public static final class CustomerImageFunction extends BackendFunction<CustomerImageFunction.Parameter> {

        /**
         * The image size is fixed at 200 for every function built here. categoryFallback is sent
         * as includeCategoryFallback.
         */
        public CustomerImageFunction(@NonNull String tag, boolean categoryFallback) {
            super(Builder.Function.CUSTOMER_IMAGE, new Parameter(tag, 200, categoryFallback));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final int size;
            private final String tag;
            private final boolean includeCategoryFallback;

            private Parameter(String tag, int size, boolean includeCategoryFallback) {
                this.tag = tag;
                this.size = size;
                this.includeCategoryFallback = includeCategoryFallback;
            }

        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public String tag;
            public String image;
            public String mimeType;

        }

    }

    /**
     * Both ids are sent as JSON numbers under building_id and room_id.
     */
    public static final class LoadRoomFunction extends BackendFunction<LoadRoomFunction.Parameter> {

        public LoadRoomFunction(long guideId, long roomId) {
            super(Builder.Function.LOAD_ROOM, new Parameter(guideId, roomId));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final long guideId;
            @SerializedName("room_id")
            private final long roomId;

            Parameter(long guideId, long roomId) {
                this.guideId = guideId;
                this.roomId = roomId;
            }

        }

        /**
         * The reply's room object maps into Room. Room's camelCase keys differ from the snake_case
         * keys used in the request.
         */
        @Keep
        public static final class Result implements BackendFunctionResult {

            public Room room;

            public static final class Room {

                @SerializedName("buildingId")
                public long guideId;

                @SerializedName("roomId")
                public long roomId;

                @SerializedName("roomName")
                public String name;

                @SerializedName("panoramaThumbUri")
                public String panoramaThumbUriPart;

                @SerializedName("panoramaUri")
                public String panoramaImageUriPart;

                @SerializedName("imageUri")
                public String imageUriPart;
            }
        }

    }

    public static final class MultiDestinationImageFunction extends BackendFunction<MultiDestinationImageFunction.Parameter> {

        /**
         * The two ids go out as numbers, next to the static mode member.
         */
        public MultiDestinationImageFunction(int guideId, int routeId) {
            super(Builder.Function.MULTI_DESTINATION_ROUTE_IMAGE, new Parameter(guideId, routeId));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final int guideId;
            @SerializedName("route_id")
            private final int routeId;

            /**
             * Serialized as "mode": "uri" because static fields are not excluded by getGson.
             */
            private static final String mode = "uri";

            Parameter(int guideId, int routeId) {
                this.guideId = guideId;
                this.routeId = routeId;
            }

        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * Stroolean, read by StrooleanDeserializer.INSTANCE in the final Gson.
             */
            public Stroolean image;

        }


    }

    public static final class CategoryImageFunction extends BackendFunction<CategoryImageFunction.Parameter> {

        /**
         * guideId goes out as text, for example 7 becomes "7"; category is sent as given.
         */
        public CategoryImageFunction(long guideId, String category) {
            super(Builder.Function.CATEGORY_IMAGE, new Parameter(guideId, category));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;
            private final String category;

            Parameter(long guideId, String category) {
                this.guideId = String.valueOf(guideId);
                this.category = category;
            }

        }

    }

    public static final class GuideImageFunction extends BackendFunction<GuideImageFunction.Parameter> {

        /**
         * size is stored in the Parameter's type field and sent as "type". The id slot holds the
         * $name.index.label reference.
         */
        public GuideImageFunction(Builder.Function indexBased, int guideId, String label, int size) {
            super(Builder.Function.GUIDE_IMAGE, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s",
                    indexBased.getName(), guideId, label), size));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;
            private final int type;

            Parameter(long guideId, int type) {
                this.guideId = String.valueOf(guideId);
                this.type = type;
            }

            Parameter(String guideId, int type) {
                this.guideId = guideId;
                this.type = type;
            }

        }

    }

    public static final class GuideImageBundleFunction extends BackendFunction<GuideImageBundleFunction.Parameter> {

        /**
         * Without an expiry the Parameter sends expires 0.
         */
        public GuideImageBundleFunction(int guideId) {
            super(Builder.Function.GUIDE_IMAGE_BUNDLE, new Parameter(guideId));
        }

        public GuideImageBundleFunction(int guideId, long expires) {
            super(Builder.Function.GUIDE_IMAGE_BUNDLE, new Parameter(guideId, expires));
        }

        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final int guideId;
            @SerializedName("expires")
            private final long expires;

            Parameter(int guideId) {
                this(guideId, 0);
            }

            Parameter(int guideId, long expires) {
                this.guideId = guideId;
                this.expires = expires;
            }

        }

    }

    public static final class GuideWeatherFunction extends BackendFunction<GuideWeatherFunction.Parameter> {

        /**
         * Numeric id converted to text; the other constructor sends the $name.index.label
         * reference instead.
         */
        public GuideWeatherFunction(int guideId) {
            super(Builder.Function.WEATHER_FOR_GUIDE, new Parameter(guideId));
        }

        public GuideWeatherFunction(Builder.Function indexBased, int guideId, String label) {
            super(Builder.Function.WEATHER_FOR_GUIDE, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label)));
        }

        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;

            Parameter(int guideId) {
                this.guideId = String.valueOf(guideId);
            }

            Parameter(String guideId) {
                this.guideId = guideId;
            }

        }

        /**
         * Keeps the reply fragment as an untouched JsonElement for the caller to read.
         */
        @Keep
        public static final class RawResult extends GenericBackendFunctionResult {

            RawResult(JsonElement r) {
                super(r);
            }

        }

    }

    public static final class LocationWeatherFunction extends BackendFunction<LocationWeatherFunction.Parameter> {

        /**
         * The coordinates are primitives, so they are always sent, including 0.
         */
        public LocationWeatherFunction(double lat, double lon) {
            super(Builder.Function.WEATHER_AT_LOCATION, new Parameter(lat, lon));
        }

        static final class Parameter extends BackendFunctionParameters {

            // The request keys are "a" and "b"
            @SerializedName("a")
            private final double latitude;
            @SerializedName("b")
            private final double longitude;

            Parameter(double lat, double lon) {
                this.latitude = lat;
                this.longitude = lon;
            }

        }

    }

    //endregion
    //region Account Actions

    public static final class LoginFunction extends BackendFunction<LoginFunction.Parameter> {

        /**
         * ensureLoginFunction also builds one of these, from the configured API user and password,
         * when the Builder holds no token.
         */
        public LoginFunction(String username, String password) {
            super(Builder.Function.LOGIN, new Parameter(username, password));
        }

        /**
         * Written by serializeLoginParameter, which reads the private fields through the static
         * getters below and emits only username and password.
         */
        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String username;
            private final String password;

            Parameter(String username, String password) {
                this.username = username;
                this.password = password;
            }

            static String getUsername(Parameter p) {
                return p.username;
            }

            static String getPassword(Parameter p) {
                return p.password;
            }

        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * Filled from the reply's userToken member when the Login result is parsed.
             */
            public String userToken;

        }

    }

    //endregion
    //region Search

    public static final class SearchFunction extends BackendFunction<SearchFunction.Parameter> {

        /**
         * Sends no locales or category filter; those members are null.
         */
        public SearchFunction(int guideId, String searchTerm) {
            super(Builder.Function.SEARCH, new Parameter(guideId, searchTerm));
        }

        public SearchFunction(int guideId, String searchTerm, String locales, String categoryFilter) {
            super(Builder.Function.SEARCH, new Parameter(guideId, searchTerm, locales, categoryFilter));
        }

        /**
         * The Gson from getGson writes this class with serializeSearchParameter, so the
         * annotations here do not decide the keys. That serializer uses "buildingId" rather than
         * "building_id", puts locales under "userToken" and categoryFilter under "sharedSecret",
         * and sends the term as "value".
         */
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideId;
            @SerializedName("userToken")
            private final String locales;
            @SerializedName("sharedSecret")
            private final String categoryFilter;
            private final String value;

            Parameter(int guideId, String value) {
                this(guideId, value, null, null);
            }

            Parameter(int guideId, String value, String locales, String categoryFilter) {
                this.guideId = String.valueOf(guideId);
                this.locales = locales;
                this.categoryFilter = categoryFilter;
                this.value = value;
            }

            /**
             * Static accessors read by serializeSearchParameter. Their names follow the wire keys,
             * not the field names.
             */
            static String getBuildingId(Parameter p) {
                return p.guideId;
            }

            static String getUserToken2(Parameter p) {
                return p.locales;
            }

            static String getSharedSecret(Parameter p) {
                return p.categoryFilter;
            }

            static String getValue(Parameter p) {
                return p.value;
            }

        }

        /**
         * Built by deserializeSearchResult, which decodes the whole fragment into one
         * SearchResult2.
         */
        @Keep
        public static final class Result implements BackendFunctionResult {

            public final SearchResult2 result;

            public Result(SearchResult2 result) {
                this.result = result;
            }

        }

    }

    //endregion
    //region Statistics

    public static final class UsageStatisticsFunction extends BackendFunction<UsageStatisticsFunction.Parameter> {

        /**
         * The array is stored as given, without a copy, so later changes to its elements before
         * sending are serialized.
         */
        public UsageStatisticsFunction(Backend.UsageStatisticsDatum[] data) {
            super(Builder.Function.STATISTICS_USAGE, new Parameter(data));
        }

        @Keep
        private static final class Parameter extends BackendFunctionParameters {

            private final Backend.UsageStatisticsDatum[] data;

            private Parameter(Backend.UsageStatisticsDatum[] data) {
                this.data = data;
            }

        }

    }

    public static final class LocationStatisticsFunction extends BackendFunction<LocationStatisticsFunction.Parameter> {

        public LocationStatisticsFunction(List<Backend.LocationStatisticsDatum> fragment) {
            super(Builder.Function.STATISTICS_LOCATION, new Parameter(fragment));
        }

        /**
         * Wraps a single datum in a one-element list and delegates to the list constructor.
         */
        public LocationStatisticsFunction(Backend.LocationStatisticsDatum fragment) {
            this(Lists.newArrayList(fragment));
        }

        @Keep
        private static final class Parameter extends BackendFunctionParameters {

            private final Backend.LocationStatisticsDatum[] fragment;

            public Parameter(List<Backend.LocationStatisticsDatum> fragments) {
                // Copies the list into an array, so adding to or removing from the list afterwards
                // does not change the request.
                this.fragment = fragments.toArray(new Backend.LocationStatisticsDatum[0]);
            }

        }

    }

    //endregion
    //region Tags

    public static final class RequestPintagFunction extends BackendFunction<RequestPintagFunction.Parameter> {

        /**
         * Sends building_id, lat, lon and floor as numbers.
         */
        public RequestPintagFunction(int guideId, int floor, double latitude, double longitude) {
            super(Builder.Function.PIN_TAG_REQUEST, new Parameter(guideId, floor, latitude, longitude));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final int guideId;
            @SerializedName("lat")
            private final double latitude;
            @SerializedName("lon")
            private final double longitude;
            /**
             * Sent under its Java name "floor".
             */
            private final int floor;

            private Parameter(int guideId, int floor, double latitude, double longitude) {
                this.guideId = guideId;
                this.floor = floor;
                this.latitude = latitude;
                this.longitude = longitude;
            }

        }

        /**
         * Filled by deserializeRequestPintag as a list of strings.
         */
        @Keep
        public static final class Result extends ArrayList<String> implements BackendFunctionResult {}

    }

    public static final class ResolvePintagFunction extends BackendFunction<ResolvePintagFunction.Parameter> {

        public ResolvePintagFunction(String tag) {
            super(Builder.Function.PIN_TAG_RESOLVE, new Parameter(tag));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Sent as "pintag".
             */
            @SerializedName("pintag")
            private final String tag;

            private Parameter(String tag) {
                this.tag = tag;
            }

        }

    }

    public static final class TagInfoFunction extends BackendFunction<TagInfoFunction.Parameter> {

        public TagInfoFunction(String tagCode) {
            super(Builder.Function.TAG_INFO, new Parameter(tagCode));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Sent as "tagcode".
             */
            @SerializedName("tagcode")
            private final String tagCode;

            Parameter(String tagCode) {
                this.tagCode = tagCode;
            }

        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public Backend.Tag tag;

        }

    }

    public static final class GuideByBeaconFunction extends BackendFunction<GuideByBeaconFunction.Parameter> {

        /**
         * The beacon's uuid, major and minor are sent under their own names, together with the
         * position.
         */
        public GuideByBeaconFunction(String uuid, long major, long minor, LatLong latLong) {
            super(Builder.Function.GUIDE_BY_BEACON, new Parameter(uuid, major, minor, latLong));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String uuid;
            private final long major;
            private final long minor;
            private final double lat;
            private final double lon;

            Parameter(String uuid, long major, long minor, LatLong latLong) {
                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
                // A null latLong sends lat and lon as 0, because these fields are primitive
                // doubles.
                this.lat = latLong != null ? latLong.latitude : 0;
                this.lon = latLong != null ? latLong.longitude : 0;
            }

        }

        /**
         * Maps the reply keys roottag, distance and building_id onto tagId, distance and guideId.
         */
        @Keep
        public static final class Result implements BackendFunctionResult {

            @SerializedName("roottag")
            public String tagId;
            @SerializedName("distance")
            public double distance;
            @SerializedName("building_id")
            public long guideId;

        }

    }

    //endregion
    //region Guide

    public static final class GuideModulesFunction extends BackendFunction<GuideModulesFunction.Parameter> {

        /**
         * The numeric id is turned into text so both constructors share one Parameter type.
         */
        public GuideModulesFunction(int guideId) {
            super(Builder.Function.GUIDE_MODULES, new Parameter(String.valueOf(guideId)));
        }

        public GuideModulesFunction(Builder.Function indexBased, int guideId, String label) {
            super(Builder.Function.GUIDE_MODULES, new Parameter(String.format(Locale.ENGLISH,
                    "$%s.%d.%s", indexBased.getName(), guideId, label)));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Sent as camelCase "buildingId", unlike the building_id key most other parameters
             * use.
             */
            @SerializedName("buildingId")
            private final String guideId;

            private Parameter(String guideId) {
                this.guideId = guideId;
            }

        }

        /**
         * Filled by deserializeGuideModules through GuideModule.Companion.decode.
         */
        @Keep
        public static final class Result extends ArrayList<GuideModule> implements BackendFunctionResult {}

    }


    //endregion

    public static class StrictResponse {

        /**
         * Fixed at construction and read through isSuccessful.
         */
        private final boolean successful;

        public final int code;

        /**
         * When filled by reflection, either a "message" or an "error" member supplies this value.
         */
        @SerializedName(alternate = "error", value = "message")
        public final String message;

        public final String authenticationMethod;

        /**
         * One list per function name, kept in the order of put calls. Several results under the
         * same name accumulate instead of replacing each other.
         */
        private final ArrayListMultimap<String, BackendFunctionResult> responses;

        StrictResponse(boolean successful, int code, String message, String authenticationMethod,
                       ArrayListMultimap<String, BackendFunctionResult> responses) {
            this.successful = successful;
            this.code = code;
            this.message = message;
            this.authenticationMethod = authenticationMethod;
            this.responses = responses;
        }

        /**
         * Looks up by the constant's wire name. UNKNOWN has a null name, so it reads the null key.
         */
        public List<? extends BackendFunctionResult> get(@NonNull Builder.Function key) {
            return get(key.getName());
        }

        /**
         * Returns the live multimap, so changes made through it are seen by get and put.
         */
        public ArrayListMultimap<String, BackendFunctionResult> getResponse() {
            return responses;
        }

        public boolean isSuccessful() {
            return this.successful;
        }

        @CanIgnoreReturnValue
        public boolean put(@NonNull Builder.Function key, @Nullable BackendFunctionResult value) {
            return put(key.getName(), value);
        }

        /**
         * ArrayListMultimap.get never returns null. A name with no results gives an empty list
         * that is a view onto that key.
         */
        public List<? extends BackendFunctionResult> get(@Nullable String key) {
            return this.responses.get(key);
        }

        /**
         * ArrayListMultimap keeps duplicate entries, so this returns true for every put.
         */
        @CanIgnoreReturnValue
        public boolean put(@Nullable String key, @Nullable BackendFunctionResult value) {
            return this.responses.put(key, value);
        }



    }


    /**
     * Holds a reply fragment without interpreting it. deserializeGenericResult stores whatever
     * element arrives.
     */
    @Keep
    public static class GenericBackendFunctionResult implements BackendFunctionResult {

        private final JsonElement result;

        GenericBackendFunctionResult(JsonElement r) {
            result = r;
        }

        public JsonElement getResult() {
            return result;
        }

    }

    /**
     * Keeps the ordered function list, an optional locale and the token. Each send method builds a
     * fresh Retrofit client, Gson and request around the same list, so a Builder can be sent
     * again, and a login added automatically stays in the list.
     */
    public static final class Builder {

        /**
         * Shared by reference with every request this Builder creates.
         */
        private final FunctionsWrapper functions = new FunctionsWrapper();
        /**
         * Null means the send methods use DratetroManager.getLocale(context) instead.
         */
        private Locale locale;
        /**
         * The token is read from DratetroManager when the Builder is created. A token set elsewhere
         * afterwards is not seen unless token() is called.
         */
        private String userToken = DratetroManager.getInstance().getUserToken();

        /**
         * Used by add to find where an AuthenticateFunction is inserted.
         */
        private static boolean isLoginFunction(BackendFunction bf) {
            return bf instanceof LoginFunction;
        }

        /**
         * Exact-class test given to the serialization exclusion strategy; subclasses do not match.
         */
        private static boolean isFunctionsWrapper(Class<?> clazz) {
            return clazz == FunctionsWrapper.class;
        }

        /**
         * Exact-class test given to the deserialization exclusion strategy; it matches the
         * Multimap interface itself, not ArrayListMultimap.
         */
        private static boolean isMultimap(Class<?> clazz) {
            return clazz == Multimap.class;
        }

        /**
         * Wraps any element, JSON null included, without looking inside it.
         */
        private static GenericBackendFunctionResult deserializeGenericResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new GenericBackendFunctionResult(json);
        }

        /**
         * Hands the element to Campaign2's own parser instead of reflective mapping.
         */
        private static Campaign2 deserializeCampaign2(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Campaign2.Companion.fromJson(json);
        }

        private static CampaignDetails deserializeCampaignDetails(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CampaignDetails.Companion.fromJson(json);
        }

        /**
         * Reads the element as a string. A JSON object or array here makes getAsString throw.
         */
        private static Instant deserializeInstant(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Instants.parse(json.getAsString());
        }

        /**
         * Turns the element back into text and hands it to Campaign's own decoder, bypassing
         * Gson's field mapping.
         */
        private static Campaign deserializeCampaign(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Campaign.Companion.decode(json.toString());
        }

        private static SearchFunction.Result deserializeSearchResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new SearchFunction.Result(SearchResult2.Companion.decode(json.toString()));
        }

        /**
         * Parses into a plain List type through the given Gson, then copies each entry into the
         * Result subclass after withDefaults. The returned object is the Result subclass that
         * callers look for.
         */
        private static List deserializeGuidesList(Gson gson, JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GuidesListFunction.Result ret = new GuidesListFunction.Result();
            List<Backend.GuideAbstract> guides = gson.fromJson(json, new TypeToken<List<Backend.GuideAbstract>>(){}.getType());
            for (Backend.GuideAbstract guide : guides) ret.add(guide.withDefaults());
            return ret;
        }

        private static List deserializeGuideSearch(Gson gson, JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GuideSearchFunction.Result ret = new GuideSearchFunction.Result();
            List<Backend.GuideAbstract> guides = gson.fromJson(json, new TypeToken<List<Backend.GuideAbstract>>(){}.getType());
            for (Backend.GuideAbstract guide : guides) ret.add(guide.withDefaults());
            return ret;
        }

        /**
         * Same pattern as the guides list but without withDefaults: entries are added exactly as
         * parsed.
         */
        private static List deserializeGuideMapFiles(Gson gson, JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GuideMapFileFunction.Result ret = new GuideMapFileFunction.Result();
            ret.addAll(gson.fromJson(json, new TypeToken<List<Backend.MapFile>>(){}.getType()));
            return ret;
        }

        /**
         * Decodes the fragment's text with GuideModule's own decoder and wraps the list in the
         * Result subclass.
         */
        private static List deserializeGuideModules(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GuideModulesFunction.Result ret = new GuideModulesFunction.Result();
            ret.addAll(GuideModule.Companion.decode(json.toString()));
            return ret;
        }

        /**
         * A true value becomes 1 and a false value 0.
         */
        private static JsonElement serializeNumBoolean(Backend.NumBoolean src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue() ? 1 : 0);
        }

        /**
         * Anything but an array yields an empty Result. Inside an array, elements that are JSON
         * null or not objects are skipped, so [{…}, 5, null] keeps one campaign.
         */
        private static List deserializeCampaigns(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            CampaignsFunction.Result ret = new CampaignsFunction.Result();
            if (json.isJsonArray()) {
                for (JsonElement campaign : json.getAsJsonArray())
                    if (campaign != null && campaign.isJsonObject())
                        ret.add(Campaign.Companion.decode(campaign.toString()));
            }
            return  ret;
        }

        /**
         * The fragment must be an array of strings; all of them are copied into the Result.
         */
        private static List deserializeRequestPintag(Gson gson, JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            RequestPintagFunction.Result ret = new RequestPintagFunction.Result();
            ret.addAll(gson.fromJson(json, new TypeToken<List<String>>(){}.getType()));
            return  ret;
        }

        /**
         * A Stroolean holding null is sent as an empty string, not as JSON null.
         */
        private static JsonElement serializeStroolean(Stroolean src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue() != null ? src.getValue() : "");
        }

        /**
         * A null Instant becomes JsonNull; anything else is encoded through Instants.
         */
        private static JsonElement serializeInstant(Instant src, Type typeOfSrc, JsonSerializationContext context) {
            return src != null
                    ? new JsonPrimitive(Instants.Companion.encode(src)) : JsonNull.INSTANCE;
        }

        /**
         * Builds the object by hand, so only username and password are written, whatever other
         * fields Parameter gains.
         */
        private static JsonElement serializeLoginParameter(LoginFunction.Parameter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("username", LoginFunction.Parameter.getUsername(src));
            o.addProperty("password", LoginFunction.Parameter.getPassword(src));
            return o;
        }

        /**
         * Emits both ids as JSON numbers under explicit snake_case keys.
         */
        private static JsonElement serializeCampaignDetailsParameter(CampaignDetailsFunction.Parameter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("building_id", CampaignDetailsFunction.Parameter.getGuideId(src));
            o.addProperty("campaign_id", CampaignDetailsFunction.Parameter.getCampaignId(src));
            return o;
        }

        /**
         * Key order on the wire is value, buildingId, userToken, sharedSecret. Fields are read
         * through the static getters.
         */
        private static JsonElement serializeSearchParameter(SearchFunction.Parameter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("value", SearchFunction.Parameter.getValue(src));
            o.addProperty("buildingId", SearchFunction.Parameter.getBuildingId(src));
            o.addProperty("userToken", SearchFunction.Parameter.getUserToken2(src));
            o.addProperty("sharedSecret", SearchFunction.Parameter.getSharedSecret(src));
            return o;
        }

        /**
         * Maps each list element to its wire name for the joined "functions" string.
         */
        private static String getFunctionName(BackendFunction function) {
            return Function.nameOf(function.function);
        }

        /**
         * Worked example: with [LoginFunction, TagInfoFunction("X")], the reflective tree gains
         * "functions": "Login,GetTag", "0": {"username": …, "password": …} and "1": {"tagcode":
         * "X"}. These sit next to apiKey, userToken, i18n, v, lenient and strict.
         */
        private static JsonElement serializeRequest(Gson gson, UnifiedBackendRequest src, Type typeOfSrc, JsonSerializationContext context) {
            // Iterating over the list of functions inside the request and transforming them
            JsonObject o = (JsonObject) gson.toJsonTree(src);
            // addProperty replaces any member already named functions, so the comma-joined string
            // is what goes out.
            o.addProperty("functions", Joiner.on(",")
                    .join(Lists.transform(UnifiedBackendRequest.getFunctions(src), Builder::getFunctionName)));

            // The index keys come from list position at serialization time. The order built up in
            // the Builder, with login first and authenticate after login, is the numbering the
            // backend sees.
            ListIterator<BackendFunction<? extends BackendFunctionParameters>> l = UnifiedBackendRequest.getFunctions(src).listIterator();
            while (l.hasNext()) {
                // Parameters go through the same Gson g, so the Login, CampaignDetails and Search
                // serializers apply inside each numbered member.
                o.add(String.valueOf(l.nextIndex()), gson.toJsonTree(BackendFunction.extractParameters(l.next())));
            }

            return o;
        }

        /**
         * Called as isSameFunctionType(new, existing). It is true when the existing element's
         * class equals the new one's class or extends it; with the final subclasses here, that
         * means the same class.
         */
        private static boolean isSameFunctionType(BackendFunction oldValue, BackendFunction newValue) {
            return oldValue.getClass().isAssignableFrom(newValue.getClass());
        }

        /**
         * Mutates the Builder's own list, so the login stays there for later sends. The contains
         * check keeps it from being added twice.
         */
        private void ensureLoginFunction(ISettingsProvider settingsProvider) {
            // TextUtils.isEmpty treats null and "" alike, so both trigger the automatic login.
            if (TextUtils.isEmpty(userToken) && !functions.contains(Function.LOGIN)) {
                Timber.i("No token and no login call, adding it automatically…");
                // Inserted at index 0, ahead of everything, including an AuthenticateFunction that
                // add placed at 0 earlier, so the authenticate call ends up at position 1.
                functions.add(0, new LoginFunction(
                        settingsProvider.getConfigApiUser(),
                        settingsProvider.getConfigApiPassword()));
            }
        }

        /**
         * Built in stages on one GsonBuilder: first the request serializers, then a snapshot Gson
         * g, then the request adapter and all deserializers, then a second snapshot for
         * JsonResponseDeserializer, then the returned Gson. Registration order matters, because
         * each snapshot only sees what was registered before it.
         */
        @VisibleForTesting
        public static Gson getGson() {
            final GsonBuilder gb = new GsonBuilder();

            // Exclude these
            gb.excludeFieldsWithModifiers(Modifier.TRANSIENT);
            // The strategy receives isFunctionsWrapper as its class test, so the request's
            // FunctionsWrapper field is treated separately from reflective serialization.
            gb.addSerializationExclusionStrategy(new LambdaSerializationExclusionStrategy(Builder::isFunctionsWrapper, null));
            // The deserialization strategy receives isMultimap as its class test.
            gb.addDeserializationExclusionStrategy(new LambdaSerializationExclusionStrategy(Builder::isMultimap, null));

            // Serialization of simple types
            gb.registerTypeAdapter(Backend.NumBoolean.class, (JsonSerializer<Backend.NumBoolean>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeNumBoolean);
            // Stroolean and Instant get a serializer here and a deserializer further down. Gson
            // tries the later registration first and falls through to the earlier one for the
            // direction it lacks.
            gb.registerTypeAdapter(Stroolean.class, (JsonSerializer<Stroolean>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeStroolean);
            gb.registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeInstant);
            gb.registerTypeAdapter(LoginFunction.Parameter.class, (JsonSerializer<LoginFunction.Parameter>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeLoginParameter);
            gb.registerTypeAdapter(CampaignDetailsFunction.Parameter.class, (JsonSerializer<CampaignDetailsFunction.Parameter>)com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeCampaignDetailsParameter);
            gb.registerTypeAdapter(SearchFunction.Parameter.class, (JsonSerializer<SearchFunction.Parameter>)com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::serializeSearchParameter);

            // Serialize the request itself with the Gson built so far
            final Gson g = gb.create();
            // The lambda captures g, which was made before this adapter existed. g.toJsonTree(src)
            // in serializeRequest therefore serializes reflectively instead of re-entering this
            // adapter.
            gb.registerTypeAdapter(UnifiedBackendRequest.class,
                    (JsonSerializer<UnifiedBackendRequest>) (src, typeOfSrc, context) ->
                            serializeRequest(g, src, typeOfSrc, context));

            // Deserialization of simple types
            gb.registerTypeAdapter(boolean.class, new JsonBooleanDeserializer());
            // Boxed and primitive booleans both go through JsonBooleanDeserializer.
            gb.registerTypeAdapter(Boolean.class, new JsonBooleanDeserializer());
            // Stroolean reading uses the shared singleton deserializer.
            gb.registerTypeAdapter(Stroolean.class, StrooleanDeserializer.INSTANCE);

            // Backend call results
            gb.registerTypeAdapter(GenericBackendFunctionResult.class, (JsonDeserializer<GenericBackendFunctionResult>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeGenericResult);
            // Campaign2, CampaignDetails, Campaign and SearchFunction.Result are decoded by their
            // own Kotlin companions rather than reflectively.
            gb.registerTypeAdapter(Campaign2.class, (JsonDeserializer<Campaign2>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeCampaign2);
            gb.registerTypeAdapter(CampaignDetails.class, (JsonDeserializer<CampaignDetails>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeCampaignDetails);
            gb.registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeInstant);
            gb.registerTypeAdapter(Campaign.class, (JsonDeserializer<Campaign>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeCampaign);
            gb.registerTypeAdapter(SearchFunction.Result.class, (JsonDeserializer<SearchFunction.Result>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeSearchResult);
            // These list adapters parse elements with g, created before any deserializer from here
            // on was registered. Nested Boolean, Stroolean, Instant and Campaign values inside
            // those elements get g's handling, not these adapters.
            gb.registerTypeAdapter(GuidesListFunction.Result.class, (JsonDeserializer<List>) (json, typeOfT, context) -> deserializeGuidesList(g, json, typeOfT, context));
            gb.registerTypeAdapter(GuideSearchFunction.Result.class, (JsonDeserializer<List>) (json, typeOfT, context) -> deserializeGuideSearch(g, json, typeOfT, context));
            gb.registerTypeAdapter(GuideMapFileFunction.Result.class, (JsonDeserializer<List>) (json, typeOfT, context) -> deserializeGuideMapFiles(g, json, typeOfT, context));
            gb.registerTypeAdapter(GuideModulesFunction.Result.class, (JsonDeserializer<List>) com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeGuideModules);
            gb.registerTypeAdapter(CampaignsFunction.Result.class, (JsonDeserializer<List>)com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder::deserializeCampaigns);
            gb.registerTypeAdapter(RequestPintagFunction.Result.class, (JsonDeserializer<List>) (json, typeOfT, context) -> deserializeRequestPintag(g, json, typeOfT, context));

            // Special deserializing strict backend response
            gb.registerTypeAdapter(StrictResponse.class, new JsonResponseDeserializer(gb.create()));

            // Final Gson. The one given to JsonResponseDeserializer lacks only the StrictResponse
            // adapter, so parsing inner parts with it cannot recurse into that deserializer.
            return gb.create();
        }

        /**
         * Each call makes a new Retrofit, Gson and API proxy.
         */
        @VisibleForTesting
        static API createApi(Context context) {
            return createRetrofit(context).create(API.class);
        }

        private static final ExecutorService CALLBACK_EXECUTOR = Executors.newFixedThreadPool(3);

        /**
         * The base URL is read from settings on every call, so a changed configuration applies to
         * the next request.
         */
        @VisibleForTesting
        static Retrofit createRetrofit(Context context) {
            Retrofit.Builder rb = new Retrofit.Builder();
            rb.baseUrl(DratetroManager.getInstance().getSettingsProvider().getConfigApiUri());
            // Retrofit runs callbacks on this three-thread pool, not on the Android main thread.
            // All createRetrofit calls share the one pool.
            rb.callbackExecutor(CALLBACK_EXECUTOR);
            // Request bodies and replies both use the staged Gson from getGson.
            rb.addConverterFactory(GsonConverterFactory.create(getGson()));
            try {
                rb.client(CacheUtils.getHttpClient(context));
            } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
                // Fall back to Retrofit's default client
            }
            return rb.build();
        }


        /**
         * Example: with [Login, TagInfo], adding an AuthenticateFunction gives [Login,
         * Authenticate, TagInfo]; with [TagInfo] it gives [Authenticate, TagInfo]. Every other
         * function is appended at the end.
         */
        public Builder add(BackendFunction<? extends BackendFunctionParameters> bof) {
            if (bof instanceof AuthenticateFunction) {
                Optional<BackendFunction<? extends BackendFunctionParameters>> lf =
                        Iterables.tryFind(functions, Builder::isLoginFunction);

                // Stays 0 when no LoginFunction is present yet.
                int insertIdx = 0;
                if (lf.isPresent()) {
                    insertIdx = functions.indexOf(lf.get()) + 1;
                }

                functions.add(insertIdx, bof);
            } else {
                functions.add(bof);
            }
            return this;
        }

        /**
         * Appends in the given order without the AuthenticateFunction placement that add applies.
         */
        public Builder addAll(@NonNull Collection<? extends BackendFunction<? extends BackendFunctionParameters>> backendFunctions) {
            functions.addAll(backendFunctions);
            return this;
        }

        /**
         * Index into the current list, including a login added by an earlier send; an out-of-range
         * index throws IndexOutOfBoundsException.
         */
        public BackendFunction<? extends BackendFunctionParameters> get(int index) {
            return functions.get(index);
        }

        /**
         * Asynchronous. Nothing is sent and the callback is never invoked when the list is empty.
         */
        public void call(@NonNull Context context, @NonNull Callback<StrictResponse> callback) {
            if (!functions.isEmpty()) {
                ISettingsProvider sp = DratetroManager.getInstance().getSettingsProvider();

                // Must come before the request is built, so the login lands at index 0 of the list
                // the request serializes.
                ensureLoginFunction(sp);

                API api = createApi(context);
                UnifiedBackendRequest call = new UnifiedBackendRequest(sp.getConfigApiKey(),
                        userToken, locale != null ? locale :
                        DratetroManager.getLocale(context), functions);
                // Retrofit delivers the callback on the shared three-thread executor.
                api.call(call).enqueue(callback);
            } else {
                Timber.w("Not calling backend without any functions defined");
            }
        }

        /**
         * Same steps as call, but the reply body is handed over unparsed.
         */
        public void callRaw(@NonNull Context context, @NonNull Callback<ResponseBody> callback) {
            if (!functions.isEmpty()) {
                ISettingsProvider sp = DratetroManager.getInstance().getSettingsProvider();

                ensureLoginFunction(sp);

                API api = createApi(context);
                UnifiedBackendRequest call = new UnifiedBackendRequest(sp.getConfigApiKey(),
                        userToken, locale != null ? locale : DratetroManager.getLocale(context), functions);
                api.callRaw(call).enqueue(callback);
            } else {
                Timber.w("Not calling backend without any functions defined");
            }
        }

        /**
         * Blocking; on Android it must run off the main thread. Returns null when no functions
         * were added, so callers must check for null before using the result.
         */
        public Response<StrictResponse> execute(@NonNull Context context) throws IOException {
            Response<StrictResponse> response = null;

            if (!functions.isEmpty()) {
                ISettingsProvider sp = DratetroManager.getInstance().getSettingsProvider();

                ensureLoginFunction(sp);

                API api = createApi(context);
                UnifiedBackendRequest call = new UnifiedBackendRequest(sp.getConfigApiKey(),
                        userToken, locale != null ? locale : DratetroManager.getLocale(context), functions);

                // Any IOException from the transport propagates to the caller.
                response = api.call(call).execute();
            } else {
                Timber.w("Not calling backend without any functions defined");
            }

            return response;
        }

        /**
         * Unlike execute, sends whether or not the list is empty. With no token, the login added
         * by ensureLoginFunction is then the only function.
         */
        public Response<ResponseBody> executeRaw(@NonNull Context context) throws IOException {
            ISettingsProvider sp = DratetroManager.getInstance().getSettingsProvider();

            ensureLoginFunction(sp);

            API api = createApi(context);
            UnifiedBackendRequest call = new UnifiedBackendRequest(sp.getConfigApiKey(),
                    userToken, locale != null ? locale : DratetroManager.getLocale(context), functions);
            return api.callRaw(call).execute();
        }

        /**
         * Passing null goes back to the context's locale at send time.
         */
        public Builder i18n(Locale locale) {
            this.locale = locale;
            return this;
        }

        /**
         * Example: [Login, TagInfo(a), Search] with insertOrReplace(TagInfo(b)) becomes [Login,
         * Search, TagInfo(b)]. Only the first match is removed, and the numbered keys of later
         * functions shift down by one.
         */
        public Builder insertOrReplace(@NonNull BackendFunction<? extends BackendFunctionParameters> bf) {
            Optional<BackendFunction<? extends BackendFunctionParameters>> exactFunction =
                    Iterables.tryFind(functions, f -> isSameFunctionType(bf, f));

            if (exactFunction.isPresent()) {
                functions.remove(exactFunction.get());
            }

            // Re-adding through add keeps the AuthenticateFunction placement rule.
            return add(bf);
        }

        /**
         * Empties the function list only; the locale and token are kept.
         */
        @VisibleForTesting
        protected Builder reset() {
            functions.clear();
            return this;
        }

        /**
         * Also stores the token in DratetroManager, so Builders created later start with it. A
         * null or empty token makes the next send add a login.
         */
        public Builder token(String token) {
            this.userToken = token;
            DratetroManager.getInstance().setUserToken(token);
            return this;
        }

        /**
         * Wire names of the backend functions, each paired with a result class.
         */
        public enum Function {
            /**
             * UNKNOWN has a null name. get returns it for any name that no constant matches, and a
             * null name matches it directly.
             */
            UNKNOWN(null, GenericBackendFunctionResult.class),

            LOGIN("Login", LoginFunction.Result.class),
            AUTHENTICATE("Authenticate", GenericBackendFunctionResult.class),

            TAG_INFO("GetTag", TagInfoFunction.Result.class),
            PIN_TAG_REQUEST("LoadPintagWithPosition", GenericBackendFunctionResult.class),
            PIN_TAG_RESOLVE("LoadPintag", Backend.PintagResolved.class),

            GUIDES_LIST("DownloadListOfBuildings", GuidesListFunction.Result.class),
            GUIDE_INFO("GetBuildingInfo", GuideInfoFunction.Result.class),
            GUIDE_CONTENT("GetBuildingViaId", GuideContentFunction.Result.class),
            GUIDE_MAP_FILE("GetMapfilesOfBuilding", GuideMapFileFunction.Result.class),
            GUIDE_MAP_STYLE("GetAvailableMapstyle", GuideMapStyleFunction.Result.class),
            GUIDE_MODULES("GetActiveModules", GuideModulesFunction.Result.class),
            GUIDE_BY_BEACON("GetBuildingByBLEBeacon", GuideByBeaconFunction.Result.class),
            GUIDE_SEARCH("SearchListOfBuildings", GuideSearchFunction.Result.class),
            LOAD_ROOM("LoadRoom", LoadRoomFunction.Result.class),
            GUIDE_IMAGE("LoadBuildingImage", GenericBackendFunctionResult.class),
            CATEGORY_IMAGE("LoadCategoryImage", GenericBackendFunctionResult.class),
            MULTI_DESTINATION_ROUTE_IMAGE("LoadMultiDestRouteImage", MultiDestinationImageFunction.Result.class),
            CUSTOMER_IMAGE("GetCustomerImage", CustomerImageFunction.Result.class),
            GUIDE_IMAGE_BUNDLE("LoadImageBundle", RawBackendCall.class),

            CAMPAIGNS("LoadCampaignDefinitions", CampaignsFunction.Result.class),
            CAMPAIGN_DETAILS("LoadCampaign", CampaignDetails.class),

            WEATHER_FOR_GUIDE("GetCurrentWeatherForBuilding", Backend.Weather.class),
            WEATHER_AT_LOCATION("GetCurrentWeather", Backend.Weather.class),

            SEARCH("Search", SearchFunction.Result.class),

            ACCOUNT_ADD("AddAccount", Backend.AccountCreation.class),
            ACCOUNT_LOGIN("LoginViaEmail", Backend.AccountCreation.class),
            ACCOUNT_GET("GetAccount", Backend.Account.class),
            ACCOUNT_MODIFY("AlterAccount", Backend.Account.class),
            ACCOUNT_DELETE("DeleteAccount", Backend.AccountDeletion.class),
            ACCOUNT_CHECK_USAGE("CheckLinkusage", Backend.Token.class),

            STATISTICS_USAGE("AddAppStatistic", GenericBackendFunctionResult.class),
            STATISTICS_LOCATION("AddStatsFragment", GenericBackendFunctionResult.class);

            private final String name;
            /**
             * Exposed through getResultType for code that reads the reply of each function.
             */
            private final Class<? extends BackendFunctionResult> resultType;

            Function(String functionName, Class<? extends BackendFunctionResult> resultType) {
                this.name = functionName;
                this.resultType = resultType;
            }

            /**
             * Static helper for getFunctionName; same value as getName.
             */
            static String nameOf(Function f) {
                return f.name;
            }

            /**
             * Objects.equals makes a null name compare equal only to a null name.
             */
            private static boolean matchesName(String name, Function func) {
                return Objects.equals(func.name, name);
            }

            @NonNull
            public static Function get(String name) {
                // Linear search over values(), never returning null. For example, "GetTag" gives
                // TAG_INFO and an unlisted name gives UNKNOWN.
                return Iterables.find(Arrays.asList(values()), (func) -> matchesName(name, func), UNKNOWN);
            }

            public String getName() {
                return name;
            }

            public Class<? extends BackendFunctionResult> getResultType() {
                return resultType;
            }
        }

    }

}
