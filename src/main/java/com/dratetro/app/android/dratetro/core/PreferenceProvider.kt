/*
 * Gives callers RxJava access to the app's preferences: read one by key, list all of them grouped
 * into titled sections, or write one by key. Each method does its work on the io scheduler and
 * also delivers results there, so observers are called off the main thread. Key lookups go through
 * Preferences.get, and an unknown key reaches the observer as an IllegalArgumentException.
 * PreferencesProvider builds the section list and includes some entries only when
 * DratetroManager's configuration lists the matching feature.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Facade class to abstract our preferences.
 */
@Keep
class PreferenceProvider(private val context: Context) {

    @Keep
    fun loadPreference(observer: SingleObserver<Frontend.Preference>, key: String) {
        Timber.i("Loading preference for $key.")

        // A null result from Preferences.get takes the elvis branch and signals onError; a found
        // preference is wrapped together with the context and delivered once.
        Single.create<Frontend.Preference> {
            Preferences.get(context, key)?.let { preference ->
                it.onSuccess(Frontend.Preference(preference, context))
            } ?: it.onError(IllegalArgumentException("No such preference '$key'"))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    /**
     * Provides all preferences available to this app, grouped by [Frontend.PreferenceSection].
     */
    @Keep
    fun loadPreferences(observer: SingleObserver<List<Frontend.PreferenceSection>>) {
        Timber.i("Loading all preferences.")

        Single.create(PreferencesProvider(context))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    @Keep
    fun writePreferences(observer: CompletableObserver, key: String, value: Any?) {
        Timber.i("Writing $value to $key preference.")

        // The exception thrown for an unknown key inside fromAction is delivered to the observer's
        // onError; a null value is passed to setValue unchanged.
        Completable.fromAction {
            val preference = Preferences.get(context, key)
                ?: throw IllegalArgumentException("No such preference $key")

            preference.setValue(context, value)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    @VisibleForTesting
    class PreferencesProvider(private val context: Context) : SingleOnSubscribe<List<Frontend.PreferenceSection>> {
        override fun subscribe(observer: SingleEmitter<List<Frontend.PreferenceSection>>) {
            val list = mutableListOf<Frontend.PreferenceSection>()
            // mapOf keeps insertion order, so sections appear in the order written here.
            // listOfNotNull drops the null placeholders for disabled features. The "Develop"
            // section is added even when its list ends up empty.
            mapOf(
                context.getString(R.string.preference_section_navigation) to listOf(
                    Preferences.POSITIONING_BLE,
                    Preferences.POSITIONING_GNSS,
                    Preferences.POSITIONING_STEP,
                    Preferences.CONTENT_NOTIFICATION,
                    Preferences.MAP_TILT),

                context.getString(R.string.preference_section_accessibility) to listOfNotNull(
                    if (DratetroManager.getInstance().configuration?.features?.contains(Feature.EASY_LANGUAGE) == true) {
                        Preferences.ACCESSIBILITY_LANGUAGE
                    } else {
                        null
                    },
                    Preferences.ACCESSIBILITY_NOTIFICATIONS,
                    Preferences.ACCESSIBILITY_ROUTING),

                context.getString(R.string.preference_section_data_consumption) to listOf(
                    Preferences.CONTENT_UPDATE_CHECK,
                    Preferences.MAP_OSM,
                    Preferences.CONTENT_AUDIO_STREAM),

                context.getString(R.string.preference_section_data_protection) to listOfNotNull(
                    Preferences.STATISTICS_POSITION,
                    Preferences.STATISTICS_USAGE,
                    Preferences.STATISTICS_UUID,
                    Preferences.STATISTICS_WIFI,
                    if (DratetroManager.getInstance().configuration?.features?.contains(Feature.CRASH_REPORTING) == true) {
                        Preferences.CRASH_REPORTING
                    } else {
                        null
                    }
                ),

                "Develop" to listOfNotNull(
                    if (DratetroManager.getInstance().configuration?.features?.contains(Feature.API_URI_PREFERENCE) == true) {
                        Preferences.APP_STATE_API_URI
                    } else {
                        null
                    })
            ).forEach {
                // Each preference key of a section is wrapped as a Frontend.Preference with the
                // context, giving one PreferenceSection per map entry.
                list.add(Frontend.PreferenceSection(it.key, it.value.map { preference ->
                    Frontend.Preference(preference, context)
                }))
            }

            // Delivers the complete list once; this subscriber has no onError path of its own.
            observer.onSuccess(list)
        }
    }
}
