/* Stand-in for Google Play services (play-services-location), whose client only relays to the Play services app: only the members Tenderloin calls. */
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;
    private final String statusMessage;

    /**
     * @param statusCode zero or less for a success
     */
    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
