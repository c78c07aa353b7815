package com.dratetro.app.android.dratetro.core.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type-safe way of sending LocalBroadcast objects.
 *
 * The goal of this class is to enforce a separation between sender and receiver, so it is no
 * longer necessary to look up what additional data one must attach to this broadcast.
 */
public abstract class Broadcast {
    private static final Logger logger = LoggerFactory.getLogger(Broadcast.class);
    /**
     * Package-visible and mutable: subclasses add their extras after the super constructor has
     * created it.
     */
    final Intent intent;
    public static final String KEY_MAP_FLOOR_CHANGED = "floorChanged";
    public static final String KEY_BUILDING_ID = "BuildingID";
    public static final String KEY_STATE_NEW = "newState";
    /**
     * Taken from the wrapped Intent in the Intent constructor, so it is null if that Intent has no
     * action.
     */
    private final String action;

    private Broadcast(final String action) {
        this.action = action;
        this.intent = new Intent(action);
    }

    private Broadcast(final Intent intent) {
        this.action = intent.getAction();
        this.intent = intent;
    }

    /**
     * Unregisters a receiver.
     *
     * @param context  The {@link Context} used to retrieve the LocalBroadcastManager
     * @param receiver The {@link BroadcastReceiver} to be unregistered. Must be non-null.
     */
    public static void unregisterReceiver(final Context context,
                                          final BroadcastReceiver receiver) {
        // Each check throws NullPointerException on a null argument.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(receiver);

        logger.info("Unregistering receiver '{}'", receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Returns an IntentFilter for this Broadcast.
     *
     * @return IntentFilter for the action and, if set, the data scheme of the intent.
     */
    protected IntentFilter getFilter() {
        // Only the action and the scheme are taken over; extras play no part in matching.
        Preconditions.checkNotNull(intent);
        logger.trace("Constructing IntentFilter for '{}'", this);
        final IntentFilter result = new IntentFilter(action);
        final String scheme = intent.getScheme();
        // A scheme is added only if the intent has one, since a filter with schemes matches only
        // intents whose data carries one of them.
        if (!TextUtils.isEmpty(scheme))
            result.addDataScheme(scheme);
        return result;
    }

    /**
     * Registers an Intent filter that listens for this object.
     *
     * @param context  The {@link Context} used to get the LocalBroadCastManager
     * @param receiver The {@link BroadcastReceiver} to receive the events.
     */
    public final void register(final Context context,
                               final BroadcastReceiver receiver) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(receiver);
        // getFilter() builds a new IntentFilter on each call, once for the check and once for
        // registering.
        Preconditions.checkNotNull(getFilter());

        logger.info("Registering '{}' for broadcast '{}'", receiver, this);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getFilter());
    }

    /**
     * Sends one LocalBroadcast.
     *
     * @param context The {@link Context} to retrieve the LocalBroadcastManager
     */
    public final void send(final Context context) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(intent);

        logger.trace("Broadcasting Intent '{}'", intent);
        // LocalBroadcastManager delivers this only inside this process, to receivers registered
        // through register().
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Event that is sent when the map of a building is available.
     */
    public final static class MapAvailable extends Broadcast {
        public MapAvailable(final long buildingID) {
            super("com.dratetro.Map");
            // Stored as a long extra; readers must fetch it with getLongExtra.
            intent.putExtra(KEY_BUILDING_ID, buildingID);
        }

    }

    public final static class FloorChanged extends Broadcast {
        public FloorChanged() {
            // The action string is the same as the floor extra key. Without an argument no floor
            // extra is attached, which is enough for register() because filters match only on the
            // action.
            super(KEY_MAP_FLOOR_CHANGED);
        }

        public FloorChanged(int newFloor) {
            this();
            intent.putExtra(KEY_MAP_FLOOR_CHANGED, newFloor);
        }

    }

    /**
     * Broadcast that is sent when the state of the manager has changed.
     */
    public static final class StateChanged extends Broadcast {
        public StateChanged(final IDratetroManager.State oldState, final IDratetroManager.State newState) {
            // Both states go in as Serializable extras, since Java enums are Serializable.
            this();
            intent.putExtra("oldState", oldState);
            intent.putExtra(KEY_STATE_NEW, newState);
        }

        public StateChanged() {
            super("com.dratetro.StateChanged");
        }

    }

    public final static class Generic extends Broadcast {
        public Generic(final Intent intent) {
            // Wraps the given Intent as is, keeping its action, data and extras.
            super(intent);
        }

    }

    public final static class DownloadBroadcast extends Broadcast {
        public final static String DEFAULT_ACTION = "com.dratetro.Download";

        public DownloadBroadcast(final String action) {
            super(action);
        }

        public DownloadBroadcast() {
            this(DEFAULT_ACTION);
        }

        public DownloadBroadcast(final Intent intent) {
            super(intent);
        }

        @Override
        protected IntentFilter getFilter() {
            IntentFilter result = super.getFilter();
            // Receivers match only intents whose data has an http or https scheme, or the intent's
            // own scheme; a download intent without data does not reach them.
            result.addDataScheme("http");
            result.addDataScheme("https");
            return result;
        }
    }

    public final static class DBUpdateBroadcast extends Broadcast {
        public DBUpdateBroadcast() {
            super("com.dratetro.DBUpdate");
        }

        public final void send(final Context context,
                               final Long buildingId) {
            // Written into the shared intent just before sending; sending again with the same
            // object overwrites the previous id.
            intent.putExtra(KEY_BUILDING_ID, buildingId);
            super.send(context);
        }
    }

    /**
     * Generic receiver for implementing quick receivers, i.e. simply a function
     * to be called.
     */
    public static class Receiver extends BroadcastReceiver {
        private final Condition condition;
        private final Runnable runnable;

        public Receiver(final Condition condition,
                        final Runnable runnable) {
            this.condition = condition;
            this.runnable = runnable;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both condition and runnable must be non-null; the runnable runs only when the
            // condition accepts the intent.
            if (condition.isMet(intent))
                runnable.run();
        }

        /**
         * Use this for simple checks. In a lambda, this can look something like
         * {@code intent -> true}
         */
        public interface Condition {
            boolean isMet(final Intent intent);
        }
    }
}
