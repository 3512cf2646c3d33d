/*
 * Drives the device accelerometer for a set of SignalVisitor subscribers, each registered with a
 * requested rate, and runs the sensor at the fastest rate any of them asks for. acceptScaled adds
 * a subscriber and may speed the sensor up, while accept removes one and may slow it down or stop
 * it. Both go through applySamplingPeriod, which records the period in the shared SensorState and
 * either starts a SensorThread or sends the running thread a message to re-register the listener.
 * Each accelerometer event becomes a Sample stamped with wall-clock seconds and is handed to every
 * subscriber.
 */
package fi.belroza.tenderloin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.app.sensor.core.processing.Sample;
import com.telrerix.processing.core.source.SignalSource;
import com.telrerix.processing.core.source.SignalVisitor;
import com.tmd.sdk.core.util.LogUtils;
import com.tmd.sdk.core.util.TimeUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AccelerometerManager implements SignalSource {
    private static final String TAG = AccelerometerManager.class.getSimpleName();
    /**
     * Maps each subscriber to its requested sampling period in microseconds, or -1 for a
     * subscriber that only receives events without asking for a rate. A concurrent map is used
     * because onSensorChanged iterates the keys on the sensor thread while the public methods add
     * and remove entries on the caller's thread.
     */
    private final ConcurrentMap<SignalVisitor, Integer> listeners;
    private final Context context;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    /**
     * Created in startSensor and cleared in stopSensor; the sensor thread registers and
     * unregisters this same instance.
     */
    private SensorEventListener sensorListener;
    private Looper sensorLooper;
    private SensorThread sensorThread;
    /**
     * Holds the current period and the time reference, read by the public methods, the sensor
     * callback and the sensor thread.
     */
    private SensorState samplingState;
    /**
     * True between startSensor and stopSensor; both check it so neither runs twice in a row.
     */
    private boolean running;

    public AccelerometerManager(Context context) {
        this.listeners = new ConcurrentHashMap<>();
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.samplingState = new SensorState();
    }

    // Private methods

    private void applySamplingPeriod(int request) {
        // A negative request means no subscriber wants a rate, so a running thread is told to
        // unregister the sensor. Otherwise an existing thread is told to re-register at the new
        // period. When no thread exists yet, the message is skipped and the new thread reads the
        // period from samplingState instead.
        if (request < 0) {
            if (sensorThread != null) {
                sensorThread.sendStopMessage();
            }
        } else if (sensorThread != null) {
            sensorThread.sendSamplingMessage(request);
        }
        // Stored before startSensor runs so the new thread's onLooperPrepared registers at this
        // period.
        samplingState.samplingPeriod = request;
        if (!running && request >= 0) {
            startSensor();
        } else if (running && request < 0) {
            stopSensor();
        }
    }

    /**
     * A period of -1, the SensorState default, means the sensor has no active rate.
     */
    private boolean hasSamplingPeriod(SensorState samplingState) {
        return samplingState.samplingPeriod >= 0;
    }

    /**
     * A smaller period means a higher rate: with the sensor at 20000 µs, a request of 10000 µs is
     * faster. With no active period, any request counts as faster.
     */
    private boolean isFasterThan(SensorState samplingState, int request) {
        return samplingState.samplingPeriod < 0 || request < samplingState.samplingPeriod;
    }

    /**
     * An equal period is neither faster nor slower, so neither helper is true for it.
     */
    private boolean isSlowerThan(SensorState samplingState, int request) {
        return samplingState.samplingPeriod >= 0 && request > samplingState.samplingPeriod;
    }

    /**
     * Unregisters the listener and quits the sensor thread's looper, which ends that thread; a
     * later startSensor builds a fresh thread and listener. The SensorState timestamps are not
     * reset, so the reference taken from the first sample stays in use.
     */
    private void stopSensor() {
        if (!running) {
            return;
        }
        sensorManager.unregisterListener(sensorListener);
        sensorListener = null;
        sensorLooper.quit();
        sensorLooper = null;
        running = false;
    }

    private void startSensor() {
        if (running) {
            LogUtils.debug(TAG, "Already running");
            return;
        }
        // A new listener is created for each start, and the thread registers it once its looper is
        // ready.
        sensorListener =
                new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        // do nothing
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // The first event fixes how the sensor clock maps to wall-clock time;
                            // baseTimestamp stays -1 until then.
                            if (samplingState.baseTimestamp == -1) {
                                // record the reference sensor timestamp and wall-clock time
                                samplingState.baseTimestamp = event.timestamp;
                                samplingState.startTime = TimeUtils.now();
                            }
                            // SensorEvent timestamps are in nanoseconds, so dividing the offset by
                            // 10^6 gives milliseconds added to startTime, and dividing by 1000.0
                            // gives seconds. Example: an event 2,500,000,000 ns after the first,
                            // with startTime 1,000,000, gives 1,002,500 and a Sample time of
                            // 1002.5.
                            for (SignalVisitor visitor : listeners.keySet()) {
                                // forward the sample with its time in seconds
                                long time = Math.round((event.timestamp - samplingState.baseTimestamp) /
                                        Math.pow(10, 6)) + samplingState.startTime;
                                visitor.visit(new Sample(time / 1000.0,
                                        event.values[0], event.values[1], event.values[2]));
                            }
                        }
                    }
                };
        // getLooper blocks until the new thread has created its looper, so sensorLooper is set
        // before running becomes true.
        sensorThread = new SensorThread();
        sensorThread.start();
        sensorLooper = sensorThread.getLooper();
        running = true;
    }

    // SignalSource part

    @Override
    public void accept(SignalVisitor visitor) {
        // Visitors that were never added leave the rate and the sensor unchanged.
        if (!listeners.containsKey(visitor)) {
            return;
        }
        listeners.remove(visitor);
        // Recomputes the smallest non-negative period among the remaining subscribers, or -1 when
        // none asks for a rate.
        int minimum = -1;
        for (int value : listeners.values()) {
            if (value >= 0 && (minimum < 0 || value < minimum)) {
                minimum = value;
            }
        }
        // Stops the sensor when nobody asks for a rate, and slows it when the removed subscriber
        // was the fastest. Example: with periods 10000 and 20000 and the sensor at 10000, removing
        // the 10000 one gives a minimum of 20000 > 10000, so the sensor moves to 20000.
        if (minimum < 0 || minimum > samplingState.samplingPeriod) {
            applySamplingPeriod(minimum);
        }
    }

    @Override
    public void acceptScaled(SignalVisitor visitor, double frequency) {
        // Converts a frequency in Hz to a period in microseconds, so 50 Hz gives 20000. For 0 Hz
        // the quotient is infinite, Math.round returns Long.MAX_VALUE, and narrowing that to int
        // gives -1, so it ends in the exception below.
        int requestedSamplingPeriod = (int) Math.round(Math.pow(10, 6) / frequency);
        int minimum = -1;
        // Only exactly -1.0 adds a listen-only subscriber, stored as -1. It receives every sample
        // but never changes the rate.
        if (frequency == -1.0) {
            LogUtils.debug(TAG, "Just listening to the events");
            listeners.put(visitor, -1);
            return;
        } else if (requestedSamplingPeriod >= 0) {
            // First rate request: the period is applied and the sensor started, and the subscriber
            // is stored at the end of the method.
            if (!hasSamplingPeriod(samplingState)) {
                LogUtils.debug(TAG, "Initialising the accelerometer with a sampling frequency " +
                        requestedSamplingPeriod);
                applySamplingPeriod(requestedSamplingPeriod);
            } else if (isFasterThan(samplingState, requestedSamplingPeriod)) {
                LogUtils.debug(TAG, "Registering a listener with a sampling frequency " + requestedSamplingPeriod +
                        " lower than the current version " + samplingState.samplingPeriod);
                applySamplingPeriod(requestedSamplingPeriod);
            } else if (isSlowerThan(samplingState, requestedSamplingPeriod)) {
                LogUtils.debug(TAG, "Registering a listener with a sampling frequency " + requestedSamplingPeriod +
                        " greater than the current version " + samplingState.samplingPeriod);
                listeners.put(visitor, requestedSamplingPeriod);
                // Update only if we do not have any matching sampling rate requested
                for (int value : listeners.values()) {
                    if (value >= 0 && (minimum < 0 || value < minimum)) {
                        minimum = value;
                    }
                }
                if (minimum > samplingState.samplingPeriod) {
                    applySamplingPeriod(minimum);
                }
                return;
            } else {
                LogUtils.info(TAG, "We registered a new listener that did not impact the current sampling rate");
                return;
            }
        } else {
            throw new IllegalArgumentException(
                    "Cannot register a listener with a negative sampling frequency, use unregisterListener(AccelerometerEventListener listener) to unregister the sensor");
        }
        // Reached only from the first-request and faster branches; every other branch has already
        // returned or thrown.
        listeners.put(visitor, requestedSamplingPeriod);
    }

    /**
     * samplingPeriod is in microseconds, startTime is the TimeUtils.now() reading, and
     * baseTimestamp is the sensor timestamp in nanoseconds, both taken at the first event. -1
     * marks each field as unset.
     */
    private class SensorState {
        private int samplingPeriod;
        private long startTime;
        private long baseTimestamp;

        private SensorState(int samplingPeriod, long startTime, long baseTimestamp) {
            this.samplingPeriod = samplingPeriod;
            this.startTime = startTime;
            this.baseTimestamp = baseTimestamp;
        }

        private SensorState() {
            this(-1, -1, -1);
        }
    }

    /**
     * Owns the looper that receives both the sensor callbacks and the rate-change messages, so
     * registration changes and sample delivery happen on one thread. Both handlers exist only
     * after onLooperPrepared, and the null checks drop any message sent before then.
     */
    private class SensorThread extends HandlerThread {
        private Handler looperHandler;
        private Handler messageHandler;

        private SensorThread() {
            super("sensorThread");
        }

        private void sendStopMessage() {
            if (this.messageHandler != null) {
                this.messageHandler.sendMessage(Message.obtain(this.messageHandler, 4));
            }
        }

        /**
         * What code 1 carries the period under the key that the handler reads back, while code 4
         * from sendStopMessage carries no data.
         */
        private void sendSamplingMessage(int period) {
            if (this.messageHandler != null) {
                Message m = Message.obtain(this.messageHandler, 1);
                m.getData().putInt("SAMPLING_FREQUENCY", period);
                this.messageHandler.sendMessage(m);
                LogUtils.debug(TAG,
                        "Try to send a message to register the accelerometer with sampling frequency " + period);
            }
        }

        @Override
        protected void onLooperPrepared() {
            this.looperHandler = new Handler(Looper.myLooper());
            Handler.Callback handlerCallback =
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            switch (message.what) {
                                case 1: {
                                    int period = message.getData().getInt("SAMPLING_FREQUENCY", -1);
                                    // The listener is removed first and then registered again at
                                    // the new period, with callbacks delivered on this thread
                                    // through looperHandler.
                                    if (period >= 0) {
                                        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                                        sensorManager.unregisterListener(sensorListener);
                                        boolean status =
                                                sensorManager.registerListener(
                                                        sensorListener, sensor, period, looperHandler);
                                        LogUtils.debug(TAG,
                                                "Got the accelerometer registered at the frequency " + period +
                                                        ", update status = " + status);
                                    } else {
                                        // A negative period is refused and the current
                                        // registration is left untouched.
                                        LogUtils.warn(TAG, "Accelerometer sampling frequency should not be negative");
                                        return false;
                                    }
                                }
                                break;
                                case 4: {
                                    // Code 4 only unregisters from the accelerometer; the thread
                                    // and its looper keep running until stopSensor quits them.
                                    sensorManager.unregisterListener(sensorListener,
                                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                                }
                                break;
                                default: {
                                    LogUtils.warn(TAG, "Message type " + message.what + " not supported");
                                    return false;
                                }
                            }
                            return true;
                        }
                    };
            this.messageHandler = new Handler(Looper.myLooper(), handlerCallback);
            // Initial registration for a freshly started thread, using the period that
            // applySamplingPeriod stored before startSensor ran.
            if (samplingState.samplingPeriod >= 0) {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(sensorListener, accelerometer,
                        samplingState.samplingPeriod, this.looperHandler);
                LogUtils.debug(TAG,
                        "Got the accelerometer registered at the frequency " + samplingState.samplingPeriod);
            }
        }
    }
}
