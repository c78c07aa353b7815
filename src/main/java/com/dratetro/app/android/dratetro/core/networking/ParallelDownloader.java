package com.dratetro.app.android.dratetro.core.networking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binding is unsupported because onBind returns null.
 */
public class ParallelDownloader extends Service {
    /**
     * Binding to this service is not supported.
     *
     * @param intent The intent used to bind to the service.
     * @return Always null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
