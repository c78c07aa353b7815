/*
 * Shows and updates one download notification; makeDownloadProgress must be called first, because
 * the other methods use the manager and builder it sets, which are null before.
 */
package com.dratetro.cps.networking;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.dratetro.cps.R;

public class DownloadProgress {
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    public void makeDownloadProgress(int jobID, Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("lumora Gebäudedaten Download")
                .setSmallIcon(R.drawable.ic_quicksearch_address, 1)
                .setContentText("Bitte warten. Lade Gebäudedaten herunter...")
                .setTicker("Lade Gebäudedaten herunter...");

        this.notificationManager.notify(jobID, this.notificationBuilder.build());
    }

    public void setProgress(int progress) {
        // Indeterminate mode shows an animated bar, so the progress value is not displayed.
        this.notificationBuilder.setProgress(100, progress, true);
        // Posts under id 0, so it updates the notification from makeDownloadProgress only when
        // that was shown with job id 0.
        this.notificationManager.notify(0, this.notificationBuilder.build());
    }

    public void setFinished(int jobID) {
        this.notificationBuilder.setContentText("Download complete")
                .setProgress(0, 0, false);
        this.notificationBuilder.setTicker("Gebäudedaten download fertig.");
        this.notificationManager.notify(jobID, this.notificationBuilder.build());
    }

    public void remove(int jobID){
        this.notificationManager.cancel(jobID);
    }

}
