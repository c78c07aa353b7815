package com.dratetro.app.android.dratetro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for upgrade broadcasts. It does nothing.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
    /**
     * Left empty, so every received broadcast is ignored.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
