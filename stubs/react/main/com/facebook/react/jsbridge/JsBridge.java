// Part of the stand-in for React Native (react-android is not served here; its bridge is native):
// plays the JavaScript side. It creates the packages' native modules and view managers as React
// Native does, calls @ReactMethods by module and method name with JSON arguments, creates views with
// props through @ReactProp setters, sends events to native receivers through the event bridge, and
// reports every promise settlement and every event sent to JavaScript to its listener.
package com.facebook.react.jsbridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsBridge {
    /** Receives what JavaScript would see; may be called from any thread. */
    public interface Listener {
        /** A promise of {@code call} ("Module.method") was resolved with this JSON value. */
        void onResolve(String call, String json);

        /** A promise was rejected with {"code", "message"[, "userInfo"]}; cause may be null. */
        void onReject(String call, String json, Throwable cause);

        /** The native side sent an event to JavaScript; json is its payload ("null" for none). */
        void onEvent(String name, String json);

        /** A call, a render or a package failed: no such module/method/view, bad arguments, or it threw. */
        void onFailure(String call, Throwable error);
    }

    private final ReactApplicationContext context;
    private final Listener listener;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager<?, ?>> viewManagers = new LinkedHashMap<>();
    private final Map<View, ViewManager<?, ?>> views = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Attaches to the context as its JavaScript side, then creates every package's native modules,
     * then their view managers, and initializes the modules. A package that fails is reported and
     * left out.
     */
    public JsBridge(ReactApplicationContext context, List<ReactPackage> packages, Listener listener) {
        this.context = context;
        this.listener = listener;
        context.attachJavaScript((name, data) -> listener.onEvent(name, toJson(data)));
        for (ReactPackage reactPackage : packages) {
            try {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (modules.containsKey(module.getName()))
                        throw new IllegalStateException("Native module " + module.getName() + " registered twice");
                    modules.put(module.getName(), module);
                }
            } catch (RuntimeException e) {
                listener.onFailure(reactPackage.getClass().getName(), e);
            }
        }
        for (ReactPackage reactPackage : packages) {
            try {
                for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context))
                    viewManagers.put(manager.getName(), manager);
            } catch (RuntimeException e) {
                listener.onFailure(reactPackage.getClass().getName(), e);
            }
        }
        for (NativeModule module : modules.values()) module.initialize();
    }

    /** The JavaScript side of the host's React instance (created if there is none yet). */
    public static JsBridge attach(ReactNativeHost host, Listener listener) {
        ReactInstanceManager manager = host.getReactInstanceManager();
        manager.createReactContextInBackground();
        return new JsBridge((ReactApplicationContext) manager.getCurrentReactContext(), manager.getPackages(), listener);
    }

    /** The JavaScript side of a ReactApplication. */
    public static JsBridge attach(Application application, Listener listener) {
        return attach(((ReactApplication) application).getReactNativeHost(), listener);
    }

    public ReactApplicationContext getContext() {
        return context;
    }

    public Set<String> getModuleNames() {
        return modules.keySet();
    }

    public Set<String> getViewManagerNames() {
        return viewManagers.keySet();
    }

    public NativeModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * Calls an @ReactMethod with arguments given as zero or more JSON values separated by blanks,
     * e.g. {@code "1234"} or {@code 49.49 8.46 0}. Returns the call's promise, or null if the method
     * takes none or the call failed.
     */
    public JsPromise call(String module, String method, String arguments) {
        try {
            return call(module, method, parseValues(arguments));
        } catch (JSONException e) {
            listener.onFailure(module + "." + method, e);
            return null;
        }
    }

    /**
     * Calls an @ReactMethod as React Native does: one JSON argument per parameter, converted to the
     * parameter's type; a last Promise parameter is made by the bridge and reported to the listener.
     */
    public JsPromise call(String module, String method, JSONArray arguments) {
        String call = module + "." + method;
        try {
            NativeModule target = modules.get(module);
            if (target == null) throw new IllegalArgumentException("No native module " + module);
            Method reactMethod = findReactMethod(target.getClass(), method);
            if (reactMethod == null) throw new IllegalArgumentException("No @ReactMethod " + call);
            Class<?>[] types = reactMethod.getParameterTypes();
            boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            int expected = withPromise ? types.length - 1 : types.length;
            if (arguments.length() != expected)
                throw new IllegalArgumentException(call + " got " + arguments.length() + " arguments, expected " + expected);
            Object[] values = new Object[types.length];
            for (int i = 0; i < expected; i++) values[i] = convert(arguments.opt(i), types[i], false, call + " argument " + i);
            JsPromise promise = withPromise ? new JsPromise(call, listener) : null;
            if (withPromise) values[expected] = promise;
            reactMethod.setAccessible(true);
            reactMethod.invoke(target, values);
            return promise;
        } catch (InvocationTargetException e) {
            listener.onFailure(call, e.getCause());
        } catch (Exception e) {
            listener.onFailure(call, e);
        }
        return null;
    }

    private static Method findReactMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && !Modifier.isStatic(method.getModifiers()) && !method.isSynthetic()) return method;
        }
        return null;
    }

    /** JavaScript sends an event to the native receivers through the event bridge module. */
    public void sendEvent(String name, String payload) {
        JSONArray arguments = new JSONArray();
        arguments.put(name);
        try {
            Object value = payload == null || payload.trim().isEmpty() ? JSONObject.NULL : new JSONTokener(payload).nextValue();
            arguments.put(value);
        } catch (JSONException e) {
            listener.onFailure("event " + name, e);
            return;
        }
        call("MSREventBridge", "onEvent", arguments);
    }

    /**
     * Creates a view of the named view manager in the current Activity's context (the application's
     * without one), then sets its props (a JSON object, may be empty). Returns null if that failed.
     */
    public View render(String viewManager, String props) {
        String call = "render " + viewManager;
        try {
            ViewManager<?, ?> manager = viewManagers.get(viewManager);
            if (manager == null) throw new IllegalArgumentException("No view manager " + viewManager);
            Activity activity = context.getCurrentActivity();
            Context base = activity != null ? activity : context;
            View view = manager.createView(new ThemedReactContext(context, base));
            views.put(view, manager);
            applyProps(manager, view, props);
            return view;
        } catch (InvocationTargetException e) {
            listener.onFailure(call, e.getCause());
        } catch (Exception e) {
            listener.onFailure(call, e);
        }
        return null;
    }

    /** Sets props of a rendered view; props without a setter are ignored, as in React Native. */
    public void setProps(View view, String props) {
        try {
            ViewManager<?, ?> manager = views.get(view);
            if (manager == null) throw new IllegalArgumentException("View was not rendered by this bridge");
            applyProps(manager, view, props);
        } catch (InvocationTargetException e) {
            listener.onFailure("props", e.getCause());
        } catch (Exception e) {
            listener.onFailure("props", e);
        }
    }

    /** JavaScript unmounts the view: its manager drops it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void unmount(View view) {
        ViewManager manager = views.remove(view);
        if (manager != null) manager.onDropViewInstance(view);
    }

    /**
     * Each prop goes to the manager's @ReactProp setter of that name; with several, to the first
     * whose value type fits.
     */
    private void applyProps(ViewManager<?, ?> manager, View view, String props) throws Exception {
        if (props == null || props.trim().isEmpty()) return;
        JSONObject values = new JSONObject(props);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Object value = values.get(name);
            Exception mismatch = null;
            for (Method setter : manager.getClass().getMethods()) {
                ReactProp prop = setter.getAnnotation(ReactProp.class);
                if (prop == null || !prop.name().equals(name) || setter.getParameterTypes().length != 2) continue;
                Object converted;
                try {
                    converted = convert(value, setter.getParameterTypes()[1], true, "prop " + name);
                } catch (IllegalArgumentException e) {
                    mismatch = e;
                    continue;
                }
                setter.setAccessible(true);
                setter.invoke(manager, view, converted);
                mismatch = null;
                break;
            }
            if (mismatch != null) throw mismatch;
        }
    }

    /**
     * A JSON value as the given parameter type, as React Native converts JavaScript values: numbers
     * to int (truncated), double or float, booleans, strings, objects to ReadableMap, arrays to
     * ReadableArray. Null is allowed for strings, maps and arrays, and for props also for
     * primitives (0 or false).
     */
    private static Object convert(Object value, Class<?> type, boolean prop, String what) {
        boolean isNull = value == null || value == JSONObject.NULL;
        if (type == String.class) {
            if (isNull) return null;
            if (value instanceof String) return value;
        } else if (type == ReadableMap.class) {
            if (isNull) return null;
            if (value instanceof JSONObject) return toMap((JSONObject) value);
        } else if (type == ReadableArray.class) {
            if (isNull) return null;
            if (value instanceof JSONArray) return toArray((JSONArray) value);
        } else if (type == boolean.class || type == Boolean.class) {
            if (isNull && prop) return type == boolean.class ? Boolean.FALSE : null;
            if (value instanceof Boolean) return value;
        } else if (type == int.class || type == Integer.class || type == double.class || type == Double.class
                || type == float.class || type == Float.class) {
            if (isNull && prop) return type.isPrimitive() ? convert(0, type, true, what) : null;
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (type == int.class || type == Integer.class) return (int) number;
                if (type == float.class || type == Float.class) return (float) number;
                return number;
            }
        } else {
            throw new IllegalArgumentException(what + ": unsupported parameter type " + type.getName());
        }
        throw new IllegalArgumentException(what + ": expected " + type.getSimpleName() + ", got "
                + (isNull ? "null" : toJson(value)));
    }

    private static WritableNativeMap toMap(JSONObject object) {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value == null || value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, toArray((JSONArray) value));
            else map.putString(key, value.toString());
        }
        return map;
    }

    private static WritableNativeArray toArray(JSONArray array) {
        WritableNativeArray result = new WritableNativeArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value == null || value == JSONObject.NULL) result.pushNull();
            else if (value instanceof Boolean) result.pushBoolean((Boolean) value);
            else if (value instanceof Number) result.pushDouble(((Number) value).doubleValue());
            else if (value instanceof JSONObject) result.pushMap(toMap((JSONObject) value));
            else if (value instanceof JSONArray) result.pushArray(toArray((JSONArray) value));
            else result.pushString(value.toString());
        }
        return result;
    }

    /** Zero or more JSON values separated by blanks. */
    private static JSONArray parseValues(String text) throws JSONException {
        JSONArray values = new JSONArray();
        if (text == null) return values;
        JSONTokener tokener = new JSONTokener(text);
        while (tokener.nextClean() != 0) {
            tokener.back();
            values.put(tokener.nextValue());
        }
        return values;
    }

    /**
     * A value JavaScript can receive as JSON text: null, booleans, numbers, strings, ReadableMap and
     * ReadableArray (nested). Anything else throws, as React Native does.
     */
    public static String toJson(Object value) {
        Object json = jsonValue(value);
        if (json == JSONObject.NULL) return "null";
        if (json instanceof String) return JSONObject.quote((String) json);
        if (json instanceof Number) {
            try {
                return JSONObject.numberToString((Number) json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json.toString();
    }

    private static Object jsonValue(Object value) {
        if (value == null) return JSONObject.NULL;
        // a number JSON cannot hold (NaN, infinite) is kept as its text
        if (value instanceof Number && Double.isNaN(((Number) value).doubleValue())
                || value instanceof Number && Double.isInfinite(((Number) value).doubleValue())) return String.valueOf(value);
        if (value instanceof Boolean || value instanceof Number || value instanceof String) return value;
        if (value instanceof ReadableMap) return jsonValue(((ReadableMap) value).toHashMap());
        if (value instanceof ReadableArray) return jsonValue(((ReadableArray) value).toArrayList());
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), jsonValue(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(jsonValue(item));
            return array;
        }
        throw new IllegalArgumentException("Cannot convert argument of type " + value.getClass());
    }
}
