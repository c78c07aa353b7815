/*
 * Models a location-triggered campaign, built from a raw campaign or from JSON, and tracks the
 * timing of its enter and exit events. Callers use isActive to check that an instant lies strictly
 * inside the validity window and past the cooldown since the last opposite transition. They then
 * call schedule, which records the transition time, cancels pending exit actions on enter, and
 * posts the action to a main-thread handler. The campaignCurrentlyTriggered flag makes schedule
 * alternate between enter and exit and ignore repeats. update copies configuration from another
 * instance with the same id, while keeping the timing state and pending callbacks.
 */
package com.dratetro.app.android.dratetro.base.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.base.data.Coordinate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

@Keep
public class Campaign {

    /**
     * Both handlers run actions on the main thread. Keeping enter and exit apart lets
     * checkSchedules cancel only the pending exit actions.
     */
    private final Handler enterTriggerHandler = new Handler(Looper.getMainLooper());
    private final Handler exitTriggerHandler = new Handler(Looper.getMainLooper());
    private final List<Instant> triggeredTimes;
    /**
     * enterTime and exitTime are set only by updateTimes, and are read by hasDwelt and
     * getShortestExitTimeout.
     */
    @VisibleForTesting Instant enterTime;
    @VisibleForTesting Instant exitTime;
    /**
     * A null id makes isActive always return false, and update requires the two ids to be equal.
     */
    @Nullable private final Integer id;
    @Nullable private Uri uri;
    @Nullable private Data eventData;
    @Nullable private Instant validFrom;
    @Nullable private Instant validTo;
    @Nullable private RealmType type;
    @Nullable private Realm location;
    @Nullable private TriggerConfiguration event;

    /**
     * Read from the JSON key panorama_uri; the other fields use their Java names as keys.
     */
    @Nullable
    @SerializedName("panorama_uri")
    private String panoramaUri;
    /**
     * True between an enter and the next exit accepted by schedule; only schedule changes it.
     */
    private boolean campaignCurrentlyTriggered = false;


    /**
     * Gson builds instances through this no-arg constructor, so the handler initializers run and
     * triggeredTimes is non-null before the JSON fields are filled in.
     */
    public Campaign() {
        this(null, null, null, null, null, null, null, null, null);
    }

    private Campaign(@Nullable final Integer id, @Nullable final Uri uri,
        @Nullable final Data eventData,
        @Nullable final Instant validFrom,
        @Nullable final Instant validTo,
        @Nullable final RealmType type, @Nullable final Realm location,
        @Nullable final TriggerConfiguration event,
        @Nullable final String panoramaUri) {
        this.id = id;
        this.uri = uri;
        this.eventData = eventData;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.type = type;
        this.location = location;
        this.event = event;
        this.panoramaUri = panoramaUri;
        this.triggeredTimes = new ArrayList<>();
    }

    public Campaign(com.dratetro.base.data.Campaign rawCampaign, @Nullable RealmType type, @Nullable Realm location, @Nullable TriggerConfiguration event) {
        this.id = rawCampaign.getId();
        // The URI is parsed only when the raw event has one; otherwise uri stays null.
        this.uri = rawCampaign.getEvent().getUri() != null ? Uri.parse(rawCampaign.getEvent().getUri()) : null;
        this.eventData = new Data(rawCampaign.getEvent());
        this.validFrom = Instants.Companion.map(rawCampaign.getConstraints().getDuration().getFrom());
        this.validTo = Instants.Companion.map(rawCampaign.getConstraints().getDuration().getTo());
        this.type = type;
        this.location = location;
        this.event = event;
        this.panoramaUri = rawCampaign.getEvent().getPanoramaUri();
        this.triggeredTimes = new ArrayList<>();
    }

    /**
     * Only the enter case acts: it removes every pending exit callback and message, so a quick
     * re-entry cancels a delayed exit action.
     */
    private void checkSchedules(Instant newTime, boolean enter) {
        // remove pending exit callbacks when entering
        if (enter) {
            exitTriggerHandler.removeCallbacksAndMessages(null);
        }
    }

    @VisibleForTesting
    boolean isInPast(Instant newTime, @NonNull List<Instant> times) {
        // check if list already contains a more recent trigger and was not yet reset
        Instant mostRecentTime = Ordering.natural().nullsFirst().max(times);
        return mostRecentTime != null && (mostRecentTime.isAfter(newTime) || mostRecentTime.equals(newTime));
    }

    @VisibleForTesting
    boolean hasDwelt(Instant instant, boolean enter) {
        // With no recorded opposite time the result is true. For example, an enter cooldown of
        // 5000 ms with the last exit 3 s before instant gives 5 s > 3 s, so false; from 5 s on it
        // is true.
        if (enter) {
            // enter case: check if last trigger occurred longer ago than defined cooldown time
            return exitTime == null || getCoolDown(enter)
                .compareTo(Duration.between(exitTime, instant)) <= 0;
        } else {
            // exit case
            return enterTime == null || getCoolDown(enter)
                .compareTo(Duration.between(enterTime, instant)) <= 0;
        }
    }

    public boolean isActive(Instant instant, boolean enter) {
        // The window is open at both ends, so an instant equal to validFrom or validTo is
        // inactive. A null bound leaves that side unbounded.
        if (id == null
            || (validFrom != null && !validFrom.isBefore(instant))
            || (validTo != null && !validTo.isAfter(instant))) {
            return false;
        }
        return hasDwelt(instant, enter);
    }

    public synchronized void schedule(long delay, Runnable action, boolean enterGeofence) {
        // Ignores an enter while already triggered and an exit while not triggered. Neither the
        // times nor the handlers are touched then.
        if ((enterGeofence == campaignCurrentlyTriggered)) {
            return;
        }
        // The timestamp is recorded before posting, so hasDwelt and getShortestExitTimeout already
        // see this transition.
        updateTimes(enterGeofence);
        checkSchedules(Instant.now(), enterGeofence);
        if (enterGeofence) {
            enterTriggerHandler.postDelayed(action, delay);
            campaignCurrentlyTriggered = true;
        } else if (campaignCurrentlyTriggered) {
            exitTriggerHandler.postDelayed(action, delay);
            campaignCurrentlyTriggered = false;
        }
    }

    public void updateTimes(boolean enterGeofence) {
        if (enterGeofence) {
            enterTime = Instant.now();
        } else {
            exitTime = Instant.now();
        }
    }

    public long getShortestExitTimeout() {
        if (enterTime != null) {
            // Gives the exit cooldown still remaining since entering. For example, a 10000 ms
            // cooldown with entry 4 s ago gives 6000. The result goes negative once the cooldown
            // has passed, and it is 0 if there was never an entry.
            Duration dwellTime = getCoolDown(false).minus(Duration.between(enterTime, Instant.now()));
            return dwellTime.toMillis();
        }
        return 0;
    }

    public long getExitCooldown() {
        return getCoolDown(false).toMillis();
    }

    private Instant getLastTriggerTime() {
        // The empty list is checked before taking the max.
        return triggeredTimes.isEmpty() ? null : Ordering.natural().nullsFirst().max(triggeredTimes);
    }

    @VisibleForTesting
    Duration getCoolDown(boolean enterGeofence) {
        // A missing event, enter/exit part or cooldown yields zero, which lets hasDwelt pass at
        // once.
        if (enterGeofence) {
            if (event != null && event.enter != null && event.enter.cooldown != null) {
                return event.enter.cooldown;
            } else {
                return Duration.ZERO;
            }
        } else {
            if (event != null && event.exit != null && event.exit.cooldown != null) {
                return event.exit.cooldown;
            } else {
                return Duration.ZERO;
            }
        }
    }

    @Nullable
    public Integer getID() {
        return id;
    }

    @Nullable
    public String getPanoramaUri() {
        return panoramaUri;
    }

    public TriggerConfiguration getEvent() {
        return event;
    }

    public Campaign update(Campaign other) {
        // Objects.equals lets two null ids match.
        Preconditions.checkArgument(Objects.equals(id, other.id),
            "Campaign must have the same ID");
        // Only configuration is copied. enterTime, exitTime, the triggered flag, triggeredTimes
        // and any posted callbacks stay with this instance.
        this.uri = other.uri;
        this.eventData = other.eventData;
        this.validFrom = other.validFrom;
        this.validTo = other.validTo;
        this.type = other.type;
        this.location = other.location;
        this.event = other.event;
        this.panoramaUri = other.panoramaUri;
        return this;
    }

    @Keep
    protected static class Data {

        @Keep
        protected enum Type {
            NONE, WEB, AUDIO
        }

        String name;
        String data;
        String fallbackData;
        Type type;

        public Data(com.dratetro.base.data.Campaign.Event event) {
            this.name = event.getName();
            this.data = event.getData();
            this.fallbackData = event.getFallback();
            // The raw URI type becomes WEB, AUDIO stays AUDIO, and every other type becomes NONE.
            switch (event.getType()) {
            case URI:
                this.type = Type.WEB;
                break;
            case AUDIO:
                this.type = Type.AUDIO;
                break;
            default:
                this.type = Type.NONE;
                break;
            }
        }
    }
    @Keep
    public static class TriggerConfiguration {

        @Keep
        public static class CoolDown {

            public Duration cooldown;
        }

        public CoolDown enter;
        public CoolDown exit;

        public TriggerConfiguration(com.dratetro.base.data.Campaign.CoolDown coolDown) {
            this.enter = new CoolDown();
            this.exit = new CoolDown();
            // Raw cooldown values are read as milliseconds.
            this.enter.cooldown = Duration.ofMillis(coolDown.getEnter());
            this.exit.cooldown = Duration.ofMillis(coolDown.getExit());
        }
    }

    @Keep
    public static abstract class Realm {

        @Keep
        public static final class GeoFence extends Realm {

            public GeoFence(int floor, @NotNull List<Coordinate> position) {
                this.floor = floor;
                // Copies the coordinates in order into a list sized to the input.
                this.position = new ArrayList<>(position.size());
                for (Coordinate coordinate : position) {
                    this.position.add(new MyLatLon(coordinate.getLatitude(), coordinate.getLongitude()));
                }
            }

            Integer floor;
            List<MyLatLon> position;

        }

        @Keep
        public static final class Beacon extends Realm {

            public Beacon(com.dratetro.base.data.Campaign.Trigger.Realm.Beacon beacon) {
                this.uuid = beacon.getUuid();
                this.major = beacon.getMajor();
                this.minor = beacon.getMinor();
                this.range = beacon.getRange();
            }

            String uuid;
            Long major;
            Long minor;
            Double range;

        }

        @Keep
        static final class Area extends Realm {

            Integer floor;
            Double lat;
            Double lng;
            Double range;

        }

    }

    @Keep
    protected static class MyLatLon {

        Double lat;
        Double lng;

        public MyLatLon(double latitude, double longitude) {
            this.lat = latitude;
            this.lng = longitude;
        }
    }

    @Keep
    public enum RealmType {
        Beacon, Geofence, Area
    }

    private static Gson getGson() {
        // Instants are read as epoch seconds, while Durations are read as milliseconds.
        return new Gson().newBuilder()
            .registerTypeAdapter(Uri.class,
                (JsonDeserializer<Uri>) (json, typeOfT, context) -> Uri.parse(json.getAsString()))
            .registerTypeAdapter(Instant.class,
                (JsonDeserializer<Instant>) (json, typeOfT, context) -> Instant
                    .ofEpochSecond(json.getAsLong()))
            .registerTypeAdapter(Duration.class,
                (JsonDeserializer<Duration>) (json, typeOfT, context) -> Duration
                    .ofMillis(json.getAsLong()))
            .registerTypeAdapter(Campaign.Realm.class,
                (JsonDeserializer<Campaign.Realm>) (json, typeOfT, context) -> {
                    //conditionally deserialization
                    Gson gson = new Gson();
                    // Chooses the subclass by key, in this order: uuid means Beacon even when
                    // range is also present, then position means GeoFence, then range means Area.
                    // Non-objects and objects with none of these keys become null. The plain Gson
                    // used here has none of the custom adapters.
                    if (json.isJsonObject()) {
                        JsonObject jsonObject = json.getAsJsonObject();
                        if (jsonObject.has("uuid")) {
                            return gson.fromJson(json, Campaign.Realm.Beacon.class);
                        } else if (jsonObject.has("position")) {
                            return gson.fromJson(json, Campaign.Realm.GeoFence.class);
                        } else if (jsonObject.has("range")) {
                            return gson.fromJson(json, Campaign.Realm.Area.class);
                        }
                    }
                    return null;
                }).create();
    }

    /**
     * Builds a fresh Gson with the custom adapters on every call.
     */
    public static Campaign fromJson(String campaignJson) {
        Gson gson = getGson();
        return gson.fromJson(campaignJson, Campaign.class);
    }

    /**
     * Same as the String overload but reads from the given Reader, and is visible only inside the
     * package.
     */
    static Campaign fromJson(Reader campaignReader) {
        Gson gson = getGson();
        return gson.fromJson(campaignReader, Campaign.class);
    }
}
