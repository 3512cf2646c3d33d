package fi.belroza.tenderloin.events;

/**
 * Posted (sticky) when the data has been uploaded to the cloud.
 */
public class UploadEvent {
    private final long timestamp;

    /**
     * @param timestamp time of the upload in epoch milliseconds
     */
    public UploadEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
