// Stand-in for the forked react-native-event-bridge's net.mischneider.MSREventBridgeModule (the fork
// is not served; its fork-only members getInstance, register, unregister and
// emitEventContextReadonly are in no release). One module per React context: every event emitted
// natively goes to JavaScript (as a device event of the same name) and to every registered native
// receiver; events JavaScript sends (onEvent) go to the registered receivers.
package net.mischneider;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class MSREventBridgeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "MSREventBridge";
    private static final Map<ReactApplicationContext, MSREventBridgeModule> INSTANCES = new WeakHashMap<>();
    /** The module of the most recent React context, for emits from a plain Context. */
    private static volatile MSREventBridgeModule latest;

    private final CopyOnWriteArraySet<MSREventBridgeEventReceiver> receivers = new CopyOnWriteArraySet<>();

    private MSREventBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /** The module of the context's React application, created on first use. */
    public static synchronized MSREventBridgeModule getInstance(ReactContext context) {
        ReactApplicationContext application = context instanceof ThemedReactContext
                ? ((ThemedReactContext) context).getReactApplicationContext() : (ReactApplicationContext) context;
        MSREventBridgeModule module = INSTANCES.get(application);
        if (module == null) {
            module = new MSREventBridgeModule(application);
            INSTANCES.put(application, module);
            latest = module;
        }
        return module;
    }

    /** A React context names its module; any other context (an Activity, a receiver's) the latest. */
    private static MSREventBridgeModule of(Context context) {
        return context instanceof ReactContext ? getInstance((ReactContext) context) : latest;
    }

    @Override
    public String getName() {
        return "MSREventBridge";
    }

    public void register(MSREventBridgeEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregister(MSREventBridgeEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void emitEvent(String name, WritableMap info) {
        getReactApplicationContext().emitDeviceEvent(name, info);
        deliver(name, info);
    }

    public static void emitEventContext(Context context, String name, WritableMap info) {
        emitEventContextReadonly(context, name, info);
    }

    /** Like emitEventContext, for a map that is only read. */
    public static void emitEventContextReadonly(Context context, String name, ReadableMap info) {
        MSREventBridgeModule module = of(context);
        if (module == null) {
            Log.w(TAG, "No React context, dropping event " + name);
            return;
        }
        module.getReactApplicationContext().emitDeviceEvent(name, info);
        module.deliver(name, info);
    }

    /** An event sent by JavaScript. */
    @ReactMethod
    public void onEvent(String name, ReadableMap info) {
        deliver(name, info);
    }

    /**
     * Each receiver runs on the emitter's thread; a receiver that fails is logged and does not stop
     * the emitter or the other receivers, as with a round trip through JavaScript.
     */
    private void deliver(String name, ReadableMap info) {
        for (MSREventBridgeEventReceiver receiver : receivers) {
            try {
                receiver.onEvent(name, info);
            } catch (RuntimeException e) {
                Log.e(TAG, "Receiver " + receiver.getClass().getName() + " failed on event " + name, e);
            }
        }
    }
}
