/*
 * Reads and writes a fixed set of typed plugin settings in the app's default SharedPreferences,
 * and tells registered listeners after each write. Each PluginSettings constant carries its value
 * type and default. The type decides which typed getter may read the setting and which put call
 * writeSetting uses, and the key is derived from the constant's name. One shared instance is
 * created on the first request and keeps only a weak reference to the Context given then.
 */
package com.dratetro.cps.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratetro.cps.interfaces.IOnPluginSettingsChanged;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class PluginSettingsMananger {
    /**
     * The value kinds a setting may hold; they are checked both when reading and before writing.
     */
    enum PluginSettingTypes{
        BOOLEAN,
        STRING,
        STRINGSET,
        INT,
        LONG,
        FLOAT;
    }

    public enum PluginSettings{
        /**
         * Default values must be boxed as the type's class (Integer 250 here), because the getters
         * cast them directly.
         */
        BT_BEACON_TIMEOUT(PluginSettingTypes.INT,250),
        ULTRASONIC_SERVER(PluginSettingTypes.STRING,"http://ultrasonic-server.example:8383"),
        ULTRASONIC_BEARING_CORRECTION(PluginSettingTypes.INT,0);


        PluginSettingTypes type;
        Object defaultValue;

        PluginSettings(PluginSettingTypes type,Object defaultValue){
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue(){
            return this.defaultValue;
        }

        public String getKey(){
            // For example, BT_BEACON_TIMEOUT maps to the key "CPS_PREF_BT_BEACON_TIMEOUT", so
            // renaming a constant changes its key and values stored under the old key are no
            // longer read.
            return "CPS_PREF_"+(this.name());
        }
    }

    private static PluginSettingsMananger instance;
    /**
     * Held weakly, so the manager does not keep the Context alive; every preference access
     * dereferences it at call time.
     */
    private final WeakReference<Context> ctx;
    private final ArrayList<IOnPluginSettingsChanged> listener;

    private PluginSettingsMananger(Context ctx){
        this.listener = new ArrayList<>();
        this.ctx = new WeakReference<>(ctx);
    }

    public static PluginSettingsMananger getPluginSettingsMananger(Context ctx){
        // Only the first call's Context is stored; later callers get the same instance, and their
        // argument is ignored.
        if(instance == null)
            instance = new PluginSettingsMananger(ctx);
        return instance;
    }

    private void notifyPluginSettingsChangedListener(){
        // Listeners are called synchronously in registration order; they should not add or remove
        // listeners during this loop, because the list is iterated directly.
        for(IOnPluginSettingsChanged c : this.listener){
            c.onPluginSettingsChanged();
        }
    }

    public void addPluginSettingsChangedListener(IOnPluginSettingsChanged listener){
        // There is no duplicate check, so a listener added twice is notified twice and needs two
        // removals.
        this.listener.add(listener);
    }

    protected boolean checkType(PluginSettingTypes type, Object object){
        switch (type){
            case STRING:
                return object instanceof  String;
            case BOOLEAN:
                return object instanceof  Boolean;
            case FLOAT:
                return object instanceof Float;
            case INT:
                return object instanceof  Integer;
            case LONG:
                return object instanceof  Long;
            case STRINGSET:
                // An empty set passes, and any non-String element, including null, rejects the
                // whole set.
                if(object instanceof Set<?>) {
                    for(Object o : ((Set)object))
                        if(!(o instanceof  String))
                            return false;
                    return true;
                }
                return false;
            default:
                break;
        }
        return false;
    }

    public Boolean getBoolean(PluginSettings pluginSettings){
        // Reading with the wrong getter throws instead of converting; for example,
        // getBoolean(BT_BEACON_TIMEOUT) throws because that setting is INT.
        if(pluginSettings.type != PluginSettingTypes.BOOLEAN)
            throw new IllegalArgumentException("Wrong type of setting. Must be Boolean.");
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getBoolean(pluginSettings.getKey(),(Boolean)pluginSettings.getDefaultValue());
    }

    public Float getFloat(PluginSettings pluginSettings){
        if(pluginSettings.type != PluginSettingTypes.FLOAT)
            throw new IllegalArgumentException("Wrong type of for setting. Must be Float.");
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getFloat(pluginSettings.getKey(),(Float)pluginSettings.getDefaultValue());
    }

    public Integer getInt(PluginSettings pluginSettings){
        if(pluginSettings.type != PluginSettingTypes.INT)
            throw new IllegalArgumentException("Wrong type of for setting. Must be Integer.");
        // The enum's default is returned when no value is stored under the key.
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getInt(pluginSettings.getKey(),(Integer)pluginSettings.getDefaultValue());
    }

    public Long getLong(PluginSettings pluginSettings){
        if(pluginSettings.type != PluginSettingTypes.LONG)
            throw new IllegalArgumentException("Wrong type of setting. Must be Long.");
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getLong(pluginSettings.getKey(),(Long)pluginSettings.getDefaultValue());
    }

    public String getString(PluginSettings pluginSettings){
        if(pluginSettings.type != PluginSettingTypes.STRING)
            throw new IllegalArgumentException("Wrong type of setting. Must be String.");
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getString(pluginSettings.getKey(),(String)pluginSettings.getDefaultValue());
    }

    public Set<String> getStringSet(PluginSettings pluginSettings){
        if(pluginSettings.type != PluginSettingTypes.STRINGSET)
            throw new IllegalArgumentException("Wrong type of setting. Must be Set<String>.");
        return PreferenceManager.getDefaultSharedPreferences(this.ctx.get()).getStringSet(pluginSettings.getKey(),(Set<String>)pluginSettings.getDefaultValue());
    }

    public void removePluginSettingsChangedListener(IOnPluginSettingsChanged listener){
        this.listener.remove(listener);
    }

    public void writeSetting(PluginSettings pluginSettings, Object object){
        // Mismatched values are rejected before the preferences are touched; a null object fails
        // every instanceof test and so always throws.
        if(!this.checkType(pluginSettings.type,object))
            throw new IllegalArgumentException("The type of the given object does not match the expected type.");
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this.ctx.get());
        SharedPreferences.Editor editor = defaultPreferences.edit();
        switch (pluginSettings.type){
            case BOOLEAN:
                editor.putBoolean(pluginSettings.getKey(),(Boolean) object);
                break;
            case FLOAT:
                editor.putFloat(pluginSettings.getKey(),(Float) object);
                break;
            case INT:
                editor.putInt(pluginSettings.getKey(),(Integer) object);
                break;
            case LONG:
                editor.putLong(pluginSettings.getKey(),(Long) object);
                break;
            case STRING:
                editor.putString(pluginSettings.getKey(),(String)object);
                break;
            case STRINGSET:
                editor.putStringSet(pluginSettings.getKey(),(Set<String>)object);
                break;
        }
        // apply updates the in-memory preferences at once and saves them to disk in the
        // background, so the listeners notified next already read the new value.
        editor.apply();
        // Listeners are notified on every write, even when the stored value has not changed.
        this.notifyPluginSettingsChangedListener();
    }
}
