// Stand-in for react-native-push-notification's
// com.dieam.reactnativepushnotification.modules.RNPushNotification (its Android code needs React
// Native's native bridge): only the intent handler list that the app adds to.
package com.dieam.reactnativepushnotification.modules;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class RNPushNotification {
    /** Handlers that turn an opening intent into notification data for JavaScript. */
    public static ArrayList<RNIntentHandler> IntentHandlers = new ArrayList<>();

    public interface RNIntentHandler {
        void onNewIntent(Intent intent);

        Bundle getBundleFromIntent(Intent intent);
    }
}
