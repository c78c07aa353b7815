/*
 * Keeps the app-wide state that links scanned guide tags to the positioning system (CPS).
 * `initialize` creates the single instance, which holds recent scanned tags and pins, stored tags,
 * destinations, floors and the positioning plugins the current building supports. Opening a guide
 * from a tag URI takes one of three paths: load it fresh, reopen the cached guide of the same
 * building, or switch to another building. Each full load records the tag, reloads the building's
 * plugins and campaigns, moves the position to the tag and broadcasts the new state. Preference
 * listeners, created once, load or unload single plugins and the statistics recorder as settings
 * change. Most plugin, floor and activity work goes through the lifecycle controller, which is
 * expected to be set before guides are opened.
 */
package com.dratetro.app.android.dratetro.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.core.cache.Broadcast;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.EvictingStack;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider;
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest;
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.app.android.dratetro.core.utils.SimpleMaybeObserver;
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver;
import com.dratetro.base.data.Event;
import com.dratetro.base.data.Location;
import com.dratetro.base.data.UserPosition;
import com.dratetro.cps.Cps;
import com.dratetro.cps.abstracts.AProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.proximity.BeaconProximityEvent;
import com.dratetro.routing.MapDataProvider;
import com.google.common.collect.Iterables;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import kotlin.Unit;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DratetroManager implements IDratetroManager, ICpsConnector, IBeaconProximityCallback {
    public static String ROUTING_PARCEL = "com_dratetro_routes_";
    private static final Logger log = LoggerFactory.getLogger(DratetroManager.class);
    private final Context context;
    private final String defaultPassword;
    private final String defaultUser;
    /**
     * Stays null until `setWhileListIds` stores a list, and the getter returns that same
     * reference.
     */
    private ArrayList<String> whiteListedDratetroIds = null;
    /**
     * Assigned by `initialize` only after the constructor has returned, so it is still null while
     * the constructor runs.
     */
    protected DataHub dataHub = null;
    /**
     * Filled by `setStoredTag`, which also hands each tag to the data hub for storage.
     */
    protected EvictingStack<Tag> storedTags = EvictingStack.create(5);
    /**
     * Created with size argument 1. `getDestination` pops from it, so reading a destination that
     * way consumes it, while `getCurrentDestination` only peeks.
     */
    protected EvictingStack<Tag> destinationTags = EvictingStack.create(1);
    /**
     * Coordinate-and-floor destinations are kept apart from tag destinations. `removeDestination`
     * clears only the tag ones.
     */
    protected EvictingStack<Pair<LatLong, Integer>> destinationLatLongFloorPairs = EvictingStack.create(1);
    private IBeaconProximityCallback proximityCallback = null;
    /**
     * `getCurrentTag` peeks at this collection. Whether it is empty decides whether `openGuide`
     * treats a guide as already loaded and what `hasBuildingContext` returns.
     */
    private final EvictingStack<Tag> scannedTags = EvictingStack.create(5);
    private final EvictingStack<Uri> scannedPins = EvictingStack.create(1);
    private ADratetroLifecycleController lifecycleController = null;
    /**
     * Null until the first state change. Both `setState` and `setCurrentState` broadcast only when
     * the value really changes.
     */
    private IDratetroManager.State currentState = null;
    /**
     * Cache of the current building's floors. `getFloors` refreshes it whenever a current tag
     * exists.
     */
    private ArrayList<Integer> floors = null;
    private Tag markedLocation = null;
    /**
     * Full plugin set the current building supports, as reported by the data hub. It is null
     * before the first guide load, which makes `isPluginAvailable` return false for every plugin.
     */
    private HashSet<ICps.Plugins> activePlugins = null;
    private IDratetroManager.AndroidState androidState = IDratetroManager.AndroidState.INITIALIZING;
    private String userToken;
    private StatisticsPositionCallback statisticsCallback;
    private PositionController positionController;
    /**
     * Set by `forceStartStatisticalCps` and cleared by `stopStatisticalCps`. The statistics
     * preference listener checks it so it does not start a second time.
     */
    private boolean statisticsRunning = false;
    private LocalePreferenceChangeListener localeListener;
    private PositioningSystemPreferenceChangeListener networkListener;
    private PositioningSystemPreferenceChangeListener bleListener;
    private PositioningSystemPreferenceChangeListener stepDetectionListener;
    private PositioningSystemPreferenceChangeListener statisticsListener;
    private IDratetroManagerUIO managerUIO;
    private MapDataProvider mapDataProvider;
    /**
     * Floor number stored with every statistic datum. It starts at 0 until `setCurrentFloor` runs.
     */
    private int currentFloor = 0;
    private ProximityController internalProximityController;
    private ProximityController proximityController;
    /**
     * Null means `getRoutingFlavour` falls back to the routing preference.
     */
    @Deprecated
    private Integer routingFlavour = null;

    private DratetroManager(Context context, IDratetroManagerUIO managerUIO, Configuration configuration) {
        this.context = context;
        this.managerUIO = managerUIO;

        // The defaults are captured from the passed configuration before any override below.
        // `getDefaultUser` and `getDefaultPassword` therefore always report the configured
        // account, not the custom one.
        defaultUser = configuration.getApi().getUser();
        defaultPassword = configuration.getApi().getPassword();

        String customPassword = getCustomApiPassword();
        String customUsername = getCustomApiUsername();

        // Stored custom credentials replace the configured ones only when both are present and the
        // username differs from the default. For example, a stored username equal to the default
        // leaves the configuration unchanged.
        if (customPassword != null && customUsername != null && !customUsername.equals(defaultUser)) {
            configuration = new Configuration(
                    configuration.getApi().getBaseUrl(),
                    configuration.getApi().getKey(),
                    customUsername,
                    customPassword,
                    configuration.getApi().getSharingUserToken(),
                    configuration.getApi().getSharingSecret(),
                    configuration.getFeatures()
            );
        }

        // Publishes the configuration that `getConfiguration`, `getSettingsProvider` and
        // `updateConfiguration` read back later.
        ConfigurationProvider.INSTANCE.setDeprecated(configuration);

        // ThreeTenABP must be initialised with a context before its date-time classes are used.
        AndroidThreeTen.init(context);
        Utils.loadSqlite(context);
    }


    /**
     * Created lazily and registered with the CPS only on the first call. Later calls return the
     * same controller, and `getBeaconData` registers beacon proximity events on it.
     */
    public ProximityController getInternalProximityController() {
        if (internalProximityController == null) {
            internalProximityController = new ProximityController();
            getCps().registerProximityController(internalProximityController);
        }
        return internalProximityController;
    }

    /**
     * A second controller, separate from the internal one, which is likewise created and
     * registered once on first use.
     */
    public ProximityController getProximityController() {
        if (proximityController == null) {
            proximityController = new ProximityController();
            getCps().registerProximityController(proximityController);
        }
        return proximityController;
    }

    /**
     * Only `positionChanged` does anything; floor, bearing, debug and height updates are ignored.
     * The class is static, so it keeps the manager as an explicit field.
     */
    private static class StatisticsPositionCallback implements IOnPositionCallback {

        private final DratetroManager manager;

        private StatisticsPositionCallback(DratetroManager manager) {
            this.manager = manager;
        }

        @Override
        public void onFloorChanged(int newFloor) {
        }

        @Override
        public void bearingChanged(double bearing) {
        }

        @Override
        public void positionChanged(LatLong currentPosition, double accuracy, double speedAvg, PositionType type) {
            // Builds a fresh `LatLong` from latitude and longitude only, before storing it.
            currentPosition = new LatLong(currentPosition.latitude, currentPosition.longitude);
            // `storeStatistic` writes only when the statistics preference is on and a current tag
            // exists.
            storeStatistic(manager, currentPosition, accuracy, speedAvg);
        }

        @Override
        public void onDebuggableObject(IDebuggable debuggableObjectToLog) {
        }

        @Override
        public void relativeHeightChanged(double relativeHeight) {
        }
    }

    /**
     * The callback and the controller are created once and reused across start and stop cycles,
     * polling at the SLOWEST update speed.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public void forceStartStatisticalCps() {
        log.trace("Statistics Enabled");

        if (statisticsCallback == null) {
            statisticsCallback = new StatisticsPositionCallback(this);
        }

        if (positionController == null) {
            positionController = new PositionController();
            positionController.setUpdateSpeed(Cps.UpdateSpeed.SLOWEST);
            positionController.setOnPositionCallback(statisticsCallback);
        }

        ICps cps = getCps();
        // Registers the same controller on every call; `stopStatisticalCps` unregisters exactly
        // this instance.
        cps.registerPositionController(positionController);
        StatisticsEngine.Companion
                .getInstance(context)
                .start();

        statisticsRunning = true;
    }

    @Nullable
    public Configuration getConfiguration() {
        return ConfigurationProvider.INSTANCE.getDeprecated();
    }

    public final String getDefaultPassword() {
        return defaultPassword;
    }

    public final String getDefaultUser() {
        return defaultUser;
    }

    /**
     * Reads the token from preferences when nothing is held in memory, which is on first use or
     * after it was set to null.
     */
    public final String getUserToken() {
        if (userToken == null) {
            setUserToken(Preferences.APP_STATE_API_TOKEN.getString(context));
        }
        return userToken;
    }

    public final String getCustomApiUsername() {
        return Preferences.APP_STATE_API_USERNAME.getString(context);
    }

    public final String getCustomApiPassword() {
        return Preferences.APP_STATE_API_PASSWORD.getString(context);
    }

    /**
     * Writes through to the preference, so memory and stored value always change together.
     */
    public final void setUserToken(String userToken) {
        this.userToken = userToken;
        Preferences.APP_STATE_API_TOKEN.setValue(context, userToken);
    }

    /**
     * Null until `initialize` runs, so `getInstance` returns null before that.
     */
    private static DratetroManager instance;

    /**
     * Returns the same field as `getInstance`; it is used inside the login callback, which runs
     * later.
     */
    private static DratetroManager requireInstance() {
        return instance;
    }

    public static DratetroManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent calls cannot interleave. A second call replaces the instance and
     * all state held by the earlier one. The data hub is attached right after construction.
     */
    public static synchronized void initialize(Context context, IDratetroManagerUIO managerUIO, Configuration configuration) {
        instance = new DratetroManager(context, managerUIO, configuration);
        instance.dataHub = DataHub.getDataHub(context);
    }

    /**
     * Logs in with the new credentials first. Only after a successful response does it republish
     * the configuration with the new user and password, keeping base URL, key, sharing values and
     * features. It then clears the token, stores the credentials, drops scanned tags and asks for
     * cache deletion. An unsuccessful HTTP response reaches the caller as `onFailure` with a
     * generic Throwable. `initialize` must have run first.
     */
    public static synchronized void updateConfiguration(
            @androidx.annotation.NonNull String username,
            @androidx.annotation.NonNull String password,
            @androidx.annotation.NonNull Callback<UnifiedBackendRequest.StrictResponse> callback
    ) {
        instance.login(username, password, new Callback<UnifiedBackendRequest.StrictResponse>() {
            @Override
            public void onResponse(@androidx.annotation.NonNull Call<UnifiedBackendRequest.StrictResponse> call,
                                   @androidx.annotation.NonNull Response<UnifiedBackendRequest.StrictResponse> response) {
                if (response.isSuccessful()) {
                    Configuration configuration = requireInstance().getConfiguration();
                    API api = configuration.getApi();
                    ConfigurationProvider.INSTANCE.setDeprecated(new Configuration(
                            api.getBaseUrl(),
                            api.getKey(),
                            username,
                            password,
                            api.getSharingUserToken(),
                            api.getSharingSecret(),
                            configuration.getFeatures()
                    ));
                    // Clearing both the in-memory and the stored token keeps `getUserToken` from
                    // returning the previous account's token.
                    requireInstance().setUserToken(null);
                    requireInstance().setApiUsernameAndPassword(username, password);
                    // With no scanned tags, `getCurrentTag` returns null, so the next `openGuide`
                    // takes the fresh-load path.
                    resetScannedTags();
                    getLifecycleOf(requireInstance()).confirmedCacheDeletion(
                            R.string.confirmation_title_api_account_changed,
                            R.string.confirmation_message_api_account_changed
                    );
                    callback.onResponse(call, response);
                } else {
                    callback.onFailure(call, new Throwable("Failed"));
                }
            }

            @Override
            public void onFailure(@androidx.annotation.NonNull Call<UnifiedBackendRequest.StrictResponse> call,
                                  @androidx.annotation.NonNull Throwable throwable) {
                callback.onFailure(call, throwable);
            }
        });
    }

    /**
     * The token is explicitly null and the request carries a single login function with the given
     * credentials.
     */
    private void login(String username, String password, Callback<UnifiedBackendRequest.StrictResponse> callback) {
        UnifiedBackendRequest.Builder builder = new UnifiedBackendRequest.Builder();
        builder.token(null);
        builder.add(new UnifiedBackendRequest.LoginFunction(username, password));
        builder.call(context, callback);
    }

    /**
     * Passed as a method reference, so the writable cache database is fetched only when the guide
     * provider asks for it.
     */
    private SQLiteDatabase getCacheWritableDatabase() {
        return dataHub.getCacheDatabase().getWritableDatabase();
    }

    /**
     * Fresh-load path used when no guide is loaded yet. On success it records a tag built from the
     * ID string and runs `onGuideLoaded`, then forwards the guide. Every forward to the observer
     * is skipped when the observer is null.
     */
    private void loadGuide(@Nullable Observer<Frontend.Guide> observer, String tagID) {
        SimpleObserver<Event> eventObserver = new SimpleObserver<Event>() {
            @Override
            public void onNext(@NonNull Event event) {
                throw new RuntimeException("TODO: Handle this event! " + event);
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                throw new RuntimeException("TODO: Handle this error event!", throwable);
            }
        };

        GuideContentProvider.Companion
                .getInstance(context, eventObserver)
                .openGuideObservable(
                        tagID,
                        this::getCacheWritableDatabase,
                        DratetroManager::getUnit
                ).subscribe(new MaybeObserver<Frontend.Guide>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (observer != null) {
                            observer.onSubscribe(disposable);
                        }
                    }

                    @Override
                    public void onSuccess(@NotNull Frontend.Guide guide) {
                        // Unlike `openGuide`, which builds its tag from a Uri, this tag is built
                        // from the plain ID string.
                        Tag tag = new Tag(dataHub, tagID);
                        setScannedTag(tag);
                        onGuideLoaded(tag);

                        if (observer != null) {
                            observer.onNext(guide);
                            observer.onComplete();
                        }
                    }

                    @Override
                    public void onError(@NotNull Throwable throwable) {
                        Timber.w(throwable, "Failed to load Guide for Tag '%s'", tagID);
                        if (observer != null) {
                            observer.onError(throwable);
                        }
                    }

                    @Override
                    public void onComplete() {
                        // A Maybe completing means no guide was emitted. The caller sees
                        // completion without `onNext`, and `onGuideLoaded` does not run.
                        if (observer != null) {
                            observer.onComplete();
                        }
                    }
                });
    }

    /**
     * Supplies Kotlin's `Unit` to the guide provider's Kotlin API through a method reference.
     */
    private static Unit getUnit() {
        return Unit.INSTANCE;
    }

    private void finishGuideOpen(
            Tag tag,
            Observer<Frontend.Guide> observer,
            ADratetroLifecycleController.Callback unused,
            Frontend.Guide guide
    ) {
        // The building ID comes from the loaded guide and is set before `onGuideLoaded`, which
        // uses it to pick plugins and campaigns. Later `openGuide` calls also compare this ID to
        // decide if a scan is the same building.
        tag.setBuildingID(guide.getId());
        setScannedTag(tag);
        onGuideLoaded(tag);

        if (observer != null) {
            observer.onNext(guide);
            observer.onComplete();
        }

        // The callback is optional and runs last, after the observer has received the guide.
        if (unused != null) {
            unused.invoke();
        }
    }

    @Override
    public void openGuide(Uri tag, @Nullable Observer<Frontend.Guide> observer, ADratetroLifecycleController.Callback unused) {
        Timber.i("Opening Guide for '%s'", tag);
        Tag scannedTag = new Tag(dataHub, tag);

        // Check if we already have a Guide loaded
        if (getCurrentTag() == null) {
            // Start loading the Guide...
            if (scannedTag.getTagID() == null && observer != null) {
                // Without an ID there is nothing to load, so an observer, if one was given,
                // receives an `IllegalArgumentException`.
                observer.onError(new IllegalArgumentException("Tag without ID"));
                return;
            }

            loadGuide(observer, scannedTag.getTagID());
            return;
        }

        // We already have a Guide loaded...

        // Check if we are dealing w/ the same Guide again
        if (
                scannedTag.getTagID() == null
                        || (
                        getCurrentTag().getBuildingID() != null
                                && getCurrentTag().getBuildingID().equals(scannedTag.getBuildingID())
                )
        ) {
            // We are currently in the same Guide
            Maybe.create(new GuideContentProvider.GuideCacheProvider2(context, getCurrentTag().getBuildingID().intValue(), true))
                    .doOnSubscribe(disposable -> {
                        // This path is reached when the scanned tag has no ID or shares the
                        // current tag's building ID. The guide is reread from the cache for the
                        // current building on an io thread. Subscribe, completion and error are
                        // each forwarded through doOn hooks, and only when an observer exists.
                        if (observer != null) {
                            observer.onSubscribe(disposable);
                        }
                    })
                    .doOnComplete(() -> {
                        if (observer != null) {
                            observer.onComplete();
                        }
                    })
                    .doOnError(throwable -> {
                        if (observer != null) {
                            observer.onError(throwable);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(guide -> {
                        // On success, `finishCachedGuideOpen` delivers the guide. The final
                        // subscribe uses empty consumers because all results are already forwarded
                        // by the hooks, and the empty error consumer keeps RxJava from treating
                        // errors as unhandled.
                        finishCachedGuideOpen(
                                scannedTag,
                                observer,
                                unused,
                                guide
                        );
                    })
                    .subscribe(guide -> { }, throwable -> { });

            return;
        }

        // We are currently in a different Guide
        Disposable disposable = GuideContentProvider.Companion
                .getInstance(context, new SimpleObserver<Event>() {
                    // Provider events are ignored on this path.
                    @Override
                    public void onNext(@androidx.annotation.NonNull Event event) {

                    }
                })
                .openGuideObservable(
                        scannedTag.getTagID()
                )
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> notifyComplete(observer))
                .subscribe(guide -> {
                    // This is the different-building path: the guide for the scanned ID is opened
                    // on an io thread. `finishGuideOpen` then takes the building ID from the guide
                    // and reruns `onGuideLoaded`, which reloads plugins and campaigns for the new
                    // building.
                    finishGuideOpen(
                            scannedTag,
                            observer,
                            unused,
                            guide
                    );
                }, throwable -> {
                    notifyObserverError(observer, throwable);
                });

        // The observer receives the disposable returned by `subscribe`, so it can cancel the load.
        if (observer != null) {
            observer.onSubscribe(disposable);
        }
    }

    /**
     * Declared `throws Exception` so it fits RxJava's Action and Consumer signatures. Both helpers
     * do nothing when the observer is null.
     */
    private static void notifyComplete(Observer<Frontend.Guide> observer) throws Exception {
        if (observer != null) {
            observer.onComplete();
        }
    }

    private static void notifyObserverError(Observer<Frontend.Guide> observer, Throwable throwable) throws Exception {
        if (observer != null) {
            observer.onError(throwable);
        }
    }

    private void finishCachedGuideOpen(
            Tag tag,
            Observer<Frontend.Guide> observer,
            ADratetroLifecycleController.Callback unused,
            Frontend.Guide guide
    ) {
        // We are currently in the same Guide
        if (tag.getTagID() != null) {
            forcePositionToTag(tag);
        }

        if (observer != null) {
            observer.onNext(guide);
            observer.onComplete();
        }

        if (unused != null) {
            unused.invoke();
        }
    }

    protected final void setScannedTag(Tag tag) {
        // The newest entry becomes the tag that `getCurrentTag` and the rest of the class work
        // from.
        scannedTags.add(tag);
    }

    private static boolean pluginNameMatches(ICps.Plugins plugin, ICps.Plugins __) {
        // Plugins are compared by name through `equalsName`, not by identity.
        return __.equalsName(plugin.pluginName);
    }

    /**
     * Takes the last path segment of the raw path as the tag ID; for example, "tags/ABC" yields
     * "ABC". Both observers ignore what they receive. `updateGuide` runs this on a new thread, and
     * it needs a lifecycle controller with an activity.
     */
    private void openTag(String rawTagPath) {
        GuideContentProvider.Companion.getInstance(
                context,
                new SimpleObserver<Event>() {
                    @Override
                    public void onNext(@androidx.annotation.NonNull Event event) {

                    }
                }
        ).processTagID(
                getLifecycleController().getActivity(),
                new SimpleObserver<Frontend.Guide>() {
                    @Override
                    public void onNext(@androidx.annotation.NonNull Frontend.Guide guide) {

                    }
                },
                Uri.parse(rawTagPath).getLastPathSegment()
        );
    }


    /**
     * Returns true if a CPS plugin is currently available (use at your own risk),
     *
     * @param plugin plugin to check
     * @return true if plugin is available
     */
    private boolean isPluginAvailable(final ICps.Plugins plugin) {
        if (activePlugins == null) {
            return false;
        }
        // Step detection counts as available whenever a building's plugin set has been loaded,
        // even if the building does not list it. Before any guide load, every plugin, step
        // detection included, is reported unavailable.
        return Iterables.tryFind(activePlugins, __ -> pluginNameMatches(plugin, __)).isPresent() ||
                plugin.pluginName.equals(ICps.Plugins.STEP_DETECTION.pluginName);
    }

    private void onGuideLoaded(Tag tag) {
        Timber.d("Successfully loaded Guide %d for Tag '%s'", tag.getBuildingID(), tag.getTagID());

        // Listeners are created only once. On first creation each one evaluates its preference
        // immediately, before this building's plugins are loaded below.
        initPreferenceListeners();

        loadCpsPluginsForBuilding(tag.getBuildingID());
        // Reloads campaigns for the building; the Long ID is narrowed to int for the campaign
        // engine.
        CampaignEngine.Companion.getInstance(context).reload(tag.getBuildingID().intValue());
        forcePositionToTag(tag);
        // The state broadcast is sent only when the state actually changes.
        setState(IDratetroManager.State.DATA_AVAILABLE);

        if (lifecycleController != null) {
            lifecycleController.onGuideChange(tag);
        }
    }

    private void initPreferenceListeners() {
        // Update CPS state upon preference change
        if (localeListener == null) {
            // Each listener is created only if missing, and the constructors register themselves.
            // Repeated calls from `setLifecycleController` and every `onGuideLoaded` therefore add
            // no duplicate registrations.
            localeListener = new LocalePreferenceChangeListener(Preferences.ACCESSIBILITY_LANGUAGE, this);
        }

        if (networkListener == null) {
            networkListener = new PositioningSystemPreferenceChangeListener(this, ICps.Plugins.NETWORK_POSITION, Preferences.POSITIONING_GNSS);
        }

        if (bleListener == null) {
            bleListener = new PositioningSystemPreferenceChangeListener(this, ICps.Plugins.BLUETOOTH_LE_SCANNER, Preferences.POSITIONING_BLE);
        }

        if (stepDetectionListener == null) {
            stepDetectionListener = new PositioningSystemPreferenceChangeListener(this, ICps.Plugins.STEP_DETECTION, Preferences.POSITIONING_STEP);
        }

        if (statisticsListener == null) {
            // The statistics listener has no plugin, so `onPreferenceChanged` checks only the
            // preference. Its overrides start or stop statistics recording instead of loading a
            // CPS plugin.
            statisticsListener =
                    new PositioningSystemPreferenceChangeListener(this, null, Preferences.STATISTICS_POSITION) {
                        @Override
                        void unloadPlugin() {
                            stopStatisticalCps();
                        }

                        @Override
                        void loadPlugin() {
                            // The running flag stops the position controller from being registered
                            // again while statistics are already on.
                            if (!statisticsRunning) {
                                forceStartStatisticalCps();
                            }
                        }
                    };
        }
    }

    private void loadCpsPluginsForBuilding(Long buildingID) {

        // All six positioning plugins are unloaded first, so nothing from the previous building
        // stays active.
        lifecycleController.unloadCpsPlugins(
                ICps.Plugins.STEP_DETECTION,
                ICps.Plugins.WIFI_MEASURER,
                ICps.Plugins.WIFI_POSITION,
                ICps.Plugins.ULTRASONIC,
                ICps.Plugins.BLUETOOTH_LE_SCANNER,
                ICps.Plugins.NETWORK_POSITION
        );

        lifecycleController.resetPositionType();

        activePlugins = dataHub.getCPSPluginsFromBuilding(buildingID);

        // The clone lets `activePlugins` keep the building's full set for `isPluginAvailable`
        // while only the filtered copy is loaded. For example, a building with BLE, network and
        // WiFi, with the BLE preference off, loads network and WiFi. BLE remains available, so its
        // listener can load it once the preference is switched on.
        HashSet<ICps.Plugins> tempPlugins = (HashSet<ICps.Plugins>) activePlugins.clone();
        // Comparing against `Boolean.TRUE` treats an unset (null) preference as off.
        if (Preferences.POSITIONING_GNSS.getBoolean(context) != Boolean.TRUE) {
            tempPlugins.remove(ICps.Plugins.NETWORK_POSITION);
        }
        if (Preferences.POSITIONING_BLE.getBoolean(context) != Boolean.TRUE) {
            tempPlugins.remove(ICps.Plugins.BLUETOOTH_LE_SCANNER);
        }

        log.trace("load {} CPS plugins", activePlugins.size());

        // The check uses the full set's size. A building whose plugins are all filtered out by
        // preferences still calls `loadCpsPlugins`, with an empty array.
        if (activePlugins.size() > 0) {
            lifecycleController.loadCpsPlugins(tempPlugins.toArray(new ICps.Plugins[tempPlugins.size()]));
        }
        lifecycleController.updatePositionAndFloorInCPS();
        // The weather at the guide, for the weather constraints of its campaigns
        getCps().registerWeatherDataProvider(dataHub);
    }


    /**
     * Binds one boolean preference to one CPS plugin. The constructor evaluates the preference
     * once and then registers the listener, and `finalize` unregisters it when the object is
     * collected.
     */
    private static class PositioningSystemPreferenceChangeListener implements Preferences.OnPreferenceChangeListener {

        private final DratetroManager manager;
        private final ICps.Plugins plugin;
        private final Preferences preferences;

        void unloadPlugin() {
            // Unloads only when the lifecycle controller lists the plugin as active, so a plugin
            // that was never loaded is left alone.
            if (isPluginActiveFor(manager, plugin)) {
                getLifecycleOf(manager).unloadCpsPlugins(plugin);
            }
        }

        void loadPlugin() {
            if (!isPluginActiveFor(manager, plugin)) {
                // After loading, the current position and floor are pushed to the CPS.
                getLifecycleOf(manager).loadCpsPlugins(plugin);
                getLifecycleOf(manager).updatePositionAndFloorInCPS();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            preferences.removeChangeListener(getContextOf(manager), this);
            super.finalize();
        }

        @Override
        public void onPreferenceChanged(@NotNull Preferences preferences) {
            // A change to any preference other than the one given at construction is ignored.
            if (preferences != this.preferences) {
                String.format("Registering preference change listener to wrong preference! Should be '%s' but was '%s'", this.preferences, preferences);
                return;
            }

            // Worked cases: with the BLE preference on and BLE listed for the building, BLE is
            // loaded. With the preference on but the building lacking BLE, or the preference off,
            // it is unloaded. With a null plugin, only the preference decides.
            if (preferences.getBoolean(getContextOf(manager)) == Boolean.TRUE &&
                    (plugin == null || isPluginAvailableFor(manager, plugin))
            ) {
                loadPlugin();
            } else {
                unloadPlugin();
            }
        }

        private PositioningSystemPreferenceChangeListener(DratetroManager manager, ICps.Plugins plugin, Preferences preferences) {
            this.manager = manager;
            this.plugin = plugin;
            this.preferences = preferences;

            // Update initial list of active plugins
            onPreferenceChanged(preferences);

            // Registration follows the initial evaluation above, so the stored value takes effect
            // at once and later changes arrive through the callback.
            preferences.addChangeListener(getContextOf(manager), this);
        }
    }

    /**
     * These static helpers let the static nested listener and callback classes reach the manager's
     * private members.
     */
    private static boolean isPluginAvailableFor(DratetroManager manager, ICps.Plugins plugin) {
        return manager.isPluginAvailable(plugin);
    }

    private static boolean isPluginActiveFor(DratetroManager manager, ICps.Plugins plugin) {
        return manager.isPluginActive(plugin);
    }

    private static ADratetroLifecycleController getLifecycleOf(DratetroManager manager) {
        return manager.lifecycleController;
    }

    private static Context getContextOf(DratetroManager manager) {
        return manager.context;
    }

    /**
     * Asks the lifecycle controller for its active plugins and matches by name. Without a
     * controller the answer is always false.
     */
    private boolean isPluginActive(ICps.Plugins plugin) {
        if (getActiveCPSPlugins() != null) {
            for (ICps.Plugins p : getActiveCPSPlugins()) {
                if (plugin.equalsName(p.pluginName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Any change it is notified of asks the lifecycle controller to confirm cache deletion. Unlike
     * the positioning listeners, it does not act on the current value when constructed.
     */
    private static class LocalePreferenceChangeListener implements Preferences.OnPreferenceChangeListener {

        @Override
        public void onPreferenceChanged(@NotNull Preferences preferences) {
            getLifecycleOf(manager).confirmedCacheDeletion();
        }
        private final DratetroManager manager;
        private LocalePreferenceChangeListener(Preferences preferences, DratetroManager manager) {
            this.manager = manager;
            preferences.addChangeListener(getContextOf(manager), this);
        }
    }

    /**
     * Uses the first configured locale, or `Locale.GERMANY` when none is configured. The country
     * is replaced by "SP" when the easy-language preference is true, and a null preference counts
     * as false. For example, de_AT gives de_SP with easy language on and de_AT with it off.
     */
    public static Locale getLocale(Context context) {
        Boolean easyLanguage = Preferences.ACCESSIBILITY_LANGUAGE.getBoolean(context);
        LocaleListCompat locales = ConfigurationCompat.getLocales(context.getResources().getConfiguration());

        Locale locale;
        if (locales.isEmpty()) {
            locale = Locale.GERMANY;
        } else {
            locale = locales.get(0);
        }

        return new Locale(locale.getLanguage(), easyLanguage != null && easyLanguage ? "SP" : locale.getCountry());
    }

    public void stopStatisticalCps() {
        log.trace("Statistics Disabled");

        // Uses the same factory as `getCps` and unregisters the controller that
        // `forceStartStatisticalCps` registered.
        ICps cps = ICps.Factory.getInstance(context, this);
        cps.unregisterPositionController(positionController);

        statisticsRunning = false;
    }

    public List<ICps.Plugins> getActiveCPSPlugins() {
        if (lifecycleController != null) {
            return lifecycleController.getActivePlugins();
        }
        return null;
    }

    @Nullable
    public final Tag getAndRemoveCurrentTag() {
        // Returns null instead of removing from an empty collection.
        return scannedTags != null && !scannedTags.isEmpty() ? scannedTags.remove() : null;
    }

    @javax.annotation.Nullable
    @Deprecated
    public LatLong getPosition() {
        // Reads the position from `LocationProvider`, not from anything `setPosition` receives.
        UserPosition pos = LocationProvider.Companion.getInstance(context).ofUser(true);
        return pos != null ? new LatLong(pos.getLatitude(), pos.getLongitude()) : null;
    }

    public final void removeAllTags() {
        // Clears tags stored in preferences as well as those in memory, and needs a lifecycle
        // controller.
        getLifecycleController().clearTagsFromPreferences();
        if (scannedTags != null && !scannedTags.isEmpty()) {
            scannedTags.clear();
        }
    }

    @Override
    public boolean isBluetoothAdapterEnabled() {
        // The result is true only when the BLE scanner plugin is active and the default adapter is
        // not reported as disabled.
        boolean bleEnabled = isBLEEnabled();
        if (bleEnabled) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bleEnabled = false;
            }
        }
        return bleEnabled;
    }

    public boolean hasBuildingContext() {
        return getCurrentTag() != null;
    }

    public Tag getMarkedLocation() {
        return markedLocation;
    }

    public void markLocation(Tag tag) {
        // Passing null clears the mark without notifying the lifecycle controller.
        markedLocation = tag;

        if (lifecycleController != null && tag != null) {
            lifecycleController.atMarkLocation();
        }
    }

    public final void storeTag(Tag tag) {
        log.trace("Storing tagID '{}'", tag);
        setStoredTag(tag);
    }

    protected final void setStoredTag(Tag tag) {
        storedTags.add(tag);
        dataHub.storeTag(tag);
    }

    public final Tag getDestination() {
        // Popping consumes the destination, so a second call without a new `setDestination`
        // returns null.
        return destinationTags.isEmpty() ? null :
                destinationTags.pop();
    }


    public final void setDestination(@NonNull Tag tag) {
        log.trace("Setting destination to '{}'", tag);
        // Tag destinations and coordinate destinations are stored separately. Both variants notify
        // the lifecycle controller when one is set.
        destinationTags.add(tag);

        if (lifecycleController != null) {
            lifecycleController.atSetDestination();
        }
    }


    public final void setDestination(@NonNull LatLong latlong, int floor) {
        log.trace("Setting destination to '{}'", latlong);
        destinationLatLongFloorPairs.add(new Pair<>(latlong, floor));

        if (lifecycleController != null) {
            lifecycleController.atSetDestination();
        }
    }

    public final void removeDestination() {
        log.trace("removing destination");
        try {
            // Only tag destinations are cleared; any coordinate-and-floor destination stays.
            destinationTags.clear();
        } catch (NoSuchElementException e) {
            // no problem.
        }
    }

    @Nullable
    public final Tag getCurrentTag() {
        return scannedTags.peek();
    }

    @Nullable
    public final Uri getCurrentPin() {
        return scannedPins.peek();
    }

    @Nullable
    public ArrayList<String> getWhiteListedDratetroIds() {
        return whiteListedDratetroIds;
    }

    public void setWhileListIds(ArrayList<String> whiteListIds) {
        this.whiteListedDratetroIds = whiteListIds;
    }

    public final Pair<LatLong, Integer> getDestinationLocation() {
        // Also pops, so a coordinate destination can be read only once.
        return destinationLatLongFloorPairs.isEmpty() ? null :
                destinationLatLongFloorPairs.pop();
    }

    @Deprecated
    public final Tag getCurrentDestination() {
        return destinationTags.isEmpty() ? null :
                destinationTags.peek();
    }

    public final ArrayList<Integer> getFloors() {
        // Refetches from the data hub on every call while a current tag exists. Otherwise it
        // returns the last fetched or set list, which may be null.
        if (getCurrentTag() != null) {
            log.trace("Looking list of floors up");
            floors = dataHub.getFloors(getCurrentTag());
        }
        return floors;
    }

    public final void setApiUsernameAndPassword(@NonNull String username, @NonNull String password) {
        // Stores the values only when both differ from the defaults, and removes stored values
        // when the username equals the default. For example, a new username with the default
        // password changes nothing and keeps earlier stored values.
        if (!username.equals(getDefaultUser())
                && !password.equals(getDefaultPassword())
        ) {
            Preferences.APP_STATE_API_USERNAME.setValue(context, username);
            Preferences.APP_STATE_API_PASSWORD.setValue(context, password);
        } else if (username.equals(getDefaultUser())) {
            removeApiUsernameAndPassword();
        }
    }

    public final void removeApiUsernameAndPassword() {
        Preferences.APP_STATE_API_USERNAME.remove(context);
        Preferences.APP_STATE_API_PASSWORD.remove(context);
    }

    public ADratetroLifecycleController getLifecycleController() {
        return this.lifecycleController;
    }

    public void setLifecycleController(ADratetroLifecycleController lifecycleController) {
        this.lifecycleController = lifecycleController;
        // Creating the listeners here means their first evaluation can run before any building's
        // plugins are known. In that case `isPluginAvailable` is false and each listener takes its
        // unload branch.
        if (this.lifecycleController != null) {
            initPreferenceListeners();
        }
    }

    public IDratetroManagerUIO getManagerUIO() {
        return this.managerUIO;
    }

    public void setManagerUIO(IDratetroManagerUIO managerUIO) {
        this.managerUIO = managerUIO;
    }

    public ICps getCps() {
        // The manager passes itself as the `ICpsConnector`.
        return ICps.Factory.getInstance(context, this);
    }

    public boolean isBLEEnabled() {
        return isPluginActive(ICps.Plugins.BLUETOOTH_LE_SCANNER);
    }

    public boolean isStepDetectionEnabled() {
        return isPluginActive(ICps.Plugins.STEP_DETECTION);
    }

    @Override
    public void onNewPosition(AProximityEvent proximityEvent) {
        // Proximity events go to the single registered callback and are dropped while none is set.
        if (proximityCallback != null) {
            proximityCallback.onNewPosition(proximityEvent);
        }
    }

    @Override
    public void onProximityCallback(IProximityEvent event, boolean isConnected) {
        if (proximityCallback != null) {
            proximityCallback.onProximityCallback(event, isConnected);
        }
    }

    public void setProximityCallback(IBeaconProximityCallback proximityCallback) {
        this.proximityCallback = proximityCallback;
    }

    public void removeProximityCallback() {
        this.proximityCallback = null;
    }

    @Override
    public BeaconDataWrapper[] getBeaconData() {
        // The data hub is fetched fresh instead of read from the field. The result is null when no
        // current building is known.
        DataHub dataHub = DataHub.getDataHub(context);
        Tag currentTag = getCurrentTag();
        Long currentBuildingID = currentTag != null ? currentTag.getBuildingID() : null;
        if (dataHub == null || currentBuildingID == null) {
            return null;
        }
        BeaconDataWrapper[] beaconData = dataHub.getBeaconData(currentBuildingID);

        // Each beacon with a positive proximity range is registered as a proximity event on the
        // internal controller, and this happens on every call. A beacon with range 0 is skipped.
        for (BeaconDataWrapper d : beaconData) {
            if (d.getProximityRange() > 0) {
                getInternalProximityController().registerProximityEvent(new BeaconProximityEvent(this, d));
            }
        }
        return beaconData;
    }

    @Override
    public WifiDataWrapper[] getHotspotData() {
        // Same lookup as `getBeaconData`, but no proximity events are registered.
        DataHub dataHub = DataHub.getDataHub(context);
        Tag currentTag = getCurrentTag();
        Long currentBuildingID = currentTag != null ? currentTag.getBuildingID() : null;
        if (dataHub == null || currentBuildingID == null) {
            return null;
        }
        return dataHub.getHotspotData(currentBuildingID);
    }

    public ISettingsProvider getSettingsProvider() {
        // Reads the API part of the configuration most recently published through
        // `ConfigurationProvider`.
        return ConfigurationProvider.INSTANCE.getDeprecated().getApi();
    }

    public void quit() {
        // Posts to the activity's UI thread, which kills the process and then calls `System.exit`.
        getLifecycleController().getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
        );
    }

    public IDratetroManager.State getCurrentState() {
        return currentState;
    }

    protected final void setState(IDratetroManager.State state) {
        // Same behavior as `setCurrentState`: the broadcast carries the old and the new state, and
        // nothing is sent when the state is unchanged.
        if (currentState != state) {
            IDratetroManager.State old = currentState;
            currentState = state;
            new Broadcast.StateChanged(old, currentState).send(context);
        }
    }

    public IDratetroManager.AndroidState getCurrentAndroidState() {
        return androidState;
    }

    public void setCurrentAndroidState(IDratetroManager.AndroidState androidState) {
        this.androidState = androidState;
    }

    public synchronized void setFloors(ArrayList<Integer> floors) {
        // When null is passed, the old list is cleared in place first, so any other holder of that
        // list also sees it emptied.
        if (floors == null && this.floors != null) {
            this.floors.clear();
        }
        this.floors = floors;
    }


    public void unsetFloors() {
        if (floors != null) {
            floors.clear();
        }
        floors = null;
    }

    public int getCurrentFloor() {
        return currentFloor;
    }

    public void setCurrentFloor(int currentFloor) {
        log.trace("Setting floor to {}", currentFloor);
        // The floor stored here is the one statistic data are saved with. The lifecycle controller
        // may then fire a floor update event.
        this.currentFloor = currentFloor;
        if (lifecycleController != null) {
            lifecycleController.tryTriggerFloorUpdateEvent();
        }
    }

    public boolean showAmbigiousFloorDialog(AmbigiousFloorDialogCallback dialogCallback, int floor) {
        // Returns false without a UI object; otherwise it returns whatever the UI object reports.
        if (managerUIO != null) {
            return managerUIO.showAmbiguousFloorDialog(dialogCallback, floor);
        }
        return false;
    }

    public final void restoreLastAppState() {
        log.trace("Restoring app state");

        String lastTag = Preferences.APP_STATE_LAST_TAG.getString(context);
        Tag currentTag = getCurrentTag();

        // `updateGuide` ignores null, so only a stored last tag leads to a reload.
        if (lastTag != null || currentTag != null) {
            updateGuide(lastTag);
        }
    }

    public void updateGuide(String tagId) {
        if (tagId != null) {
            // Runs `openTag` on a new thread, so the call returns before the guide starts loading.
            new Thread(() -> openTag(tagId)).start();
        }
    }


    public final void onSaveState(Bundle outState) {
        // Only logs; nothing is written to the bundle.
        log.trace("Saving app state");
    }

    public final void onRestoreState(Bundle outState) {
        if (outState == null) {
            log.info("There was no stored InstanceState to recover");
            return;
        }

        // Restores a destination saved under the key "destinationTag" as a Uri.
        Uri destinationUri = outState.getParcelable("destinationTag");
        if( destinationUri != null) {
            setDestination( new Tag( dataHub, destinationUri ) );
        }
    }

    public void setPosition(LatLong position) {
        // Only logs a warning; the position is not kept anywhere.
        Timber.w("Setting obsolete user location!");
    }

    public MapDataProvider getMapDataProvider() {
        return mapDataProvider;
    }

    public void setMapDataProvider(MapDataProvider mapDataProvider) {
        this.mapDataProvider = mapDataProvider;
    }

    @Override
    public final DataHub getDataHub() {
        return dataHub;
    }

    public String getUUID() {
        return Preferences.STATISTICS_UUID.getString(context);
    }

    public void writeRandomUUID() {
        // Each call overwrites any stored UUID with a new random one.
        Preferences.STATISTICS_UUID.setValue(context, UUID.randomUUID().toString());
    }

    /**
     * Static bridge that lets the static callback class reach the private instance method.
     */
    private static void storeStatistic(DratetroManager manager, LatLong position, double accuracy, double speed) {
        manager.storeStatistic(position, accuracy, speed);
    }

    private void storeStatistic(LatLong position, double accuracy, double speed) {
        // Stores a datum only when the statistics preference is on and a current tag exists. It
        // records the building, `currentFloor`, the position, accuracy, speed and whether BLE is
        // active.
        if (Preferences.STATISTICS_POSITION.getBoolean(context)) {
            Tag currentTag = getCurrentTag();
            if (currentTag != null) {
                dataHub.storeStatisticDatum(currentTag.getBuildingID(), currentFloor, position, accuracy, speed, isBLEEnabled());
            }
        }
    }

    @Override
    public void setCurrentState(State state) {
        if (currentState != state) {
            State old = currentState;
            currentState = state;
            new Broadcast.StateChanged(old, currentState).send(context);
        }
    }

    @Deprecated
    public Integer getRoutingFlavour() {
        // A value set through `setRoutingFlavour` takes precedence over the routing preference.
        if (routingFlavour == null) {
            return Preferences.ACCESSIBILITY_ROUTING.getInteger(context);
        }
        return routingFlavour;
    }

    public void setRoutingFlavour(Integer routingFlavour) {
        // The navigator receives the route engine's active flavour, not the argument directly.
        this.routingFlavour = routingFlavour;
        com.dratetro.routing.Navigator.INSTANCE.setRoutingFlavor(RouteEngine.Companion.getInstance().getActiveRouteFlavour());
    }

    static void resetScannedTags() {
        // Empties the singleton's scanned tags without touching the tags stored in preferences,
        // unlike `removeAllTags`.
        drainScannedTags();
    }

    @Nullable
    public final Uri getAndRemoveCurrentPin() {
        // Returns null instead of removing from an empty collection.
        return scannedPins != null && !scannedPins.isEmpty() ? scannedPins.remove() : null;
    }

    public final void setScannedPin(Uri uriTag) {
        scannedPins.add(uriTag);
    }

    private static void drainScannedTags() {
        // Removes entries until `remove` returns null or throws `NoSuchElementException`; both
        // endings count as finished.
        try {
            Tag tag;
            tag = instance.scannedTags.remove();
            while (tag != null) {
                tag = instance.scannedTags.remove();
            }
        } catch (NoSuchElementException e) {
            // no problem.
        }
    }

    private void setDestinationFromUri(Uri uri) {
        // Acts only on URIs with exactly two path segments and uses the first as the destination
        // tag ID. For example, path "/A12/B7" sets destination "A12", while "/A12" sets none.
        if (uri.getPathSegments().size() == 2) {
            setDestination(new Tag(dataHub, uri.getPathSegments().get(0)));
        }
    }

    private void moveToTagLocation(Tag tag) {
        // Moves the position only when a map data provider exists and reports the position as
        // inside the indoor map bounds.
        if (getMapDataProvider() == null || !getMapDataProvider().isInsideIndoorMapBounds()) {
            return;
        }
        LatLong tagPos = tag.getLocation();
        lifecycleController.forceNewPosition(tagPos, tag.getFloor());
        setPosition(tagPos);
        setCurrentFloor(tag.getFloor());
    }

    private void forcePositionToTag(Tag tag) {
        // Three steps run in order: move to the tag when inside map bounds, set any destination
        // encoded in the URI, then look the tag up by its last path segment. When the lookup
        // succeeds, the CPS position is forced to that location and floor.
        moveToTagLocation(tag);

        setDestinationFromUri(tag.getUri());

        LocationProvider.Companion.getInstance(context)
                .ofTag(tag.getUri().getLastPathSegment())
                .subscribe(new SimpleMaybeObserver<Location>() {
                    @Override
                    public void onSuccess(@NonNull Location location) {
                        getCps().forcePosition(
                                new LatLong(location.getLatitude(), location.getLongitude()),
                                false,
                                location.getFloor()
                        );
                    }
                });
    }
}
