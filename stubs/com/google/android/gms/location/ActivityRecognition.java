/* Stand-in for Google Play services (play-services-location), whose client only relays to the Play services app: only the members Tenderloin calls. */
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() { }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
