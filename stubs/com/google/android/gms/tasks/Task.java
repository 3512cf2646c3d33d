/* Stand-in for Google Play services (play-services-location), whose client only relays to the Play services app: only the members Tenderloin calls. */
package com.google.android.gms.tasks;

/**
 * A request that has already been answered: its listeners are called at once.
 */
public class Task<T> {

    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(Exception failure) {
        return new Task<>(null, failure);
    }

    /**
     * Synchronous here, whereas Play services posts listeners to the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
