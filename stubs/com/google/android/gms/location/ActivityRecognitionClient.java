/* Stand-in for Google Play services (play-services-location), whose client only relays to the Play services app: only the members Tenderloin calls. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

/**
 * Keeps the PendingIntent that results are sent to; the recognition itself is Play services' and
 * is not rebuilt: a result reaches the PendingIntent's service as an ActivityRecognitionResult extra.
 */
public class ActivityRecognitionClient {

    private PendingIntent pendingIntent;

    public Task<Void> requestActivityUpdates(long intervalMillis, PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return Task.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        if (pendingIntent.equals(this.pendingIntent)) {
            this.pendingIntent = null;
        }
        return Task.forResult(null);
    }
}
