package fi.belroza.tenderloin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.HandlerThread;

import com.app.sensor.core.processing.Sample;
import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TransportModeDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(SensorManager.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    // a walk: 2 Hz steps of 3 m/s²; a run: 3 Hz strides of 8 m/s²
    static float[] sample(boolean run, double t) {
        // With w = 2π, sin(w·f·t) runs at f Hz. A walk's z is 9.81 + 3·sin at 2 Hz; a run's is
        // 9.81 + 8·sin at 3 Hz.
        double w = 2 * Math.PI;
        return run
                ? new float[]{(float) (2.5 * Math.sin(w * 1.5 * t)), (float) (1.5 * Math.sin(w * 3 * t + 1)), (float) (9.81 + 8 * Math.sin(w * 3 * t))}
                : new float[]{(float) Math.sin(w * t), (float) (0.5 * Math.sin(w * 2 * t + 1)), (float) (9.81 + 3 * Math.sin(w * 2 * t))};
    }

    /**
     * The listener is registered on the sensor thread, so this waits up to 5 s.
     */
    private SensorEventListener awaitListener() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(sensorManager).getListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse("the accelerometer was not registered", shadowOf(sensorManager).getListeners().isEmpty());
        return shadowOf(sensorManager).getListeners().get(0);
    }

    private void send(SensorEventListener listener, long nanos, float[] values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(nanos)
                .setValues(values).build());
    }

    @Test
    public void walkThenRunIsRecordedAsAWalk() throws Exception {
        shadowOf(sensorManager).addSensor(accelerometer);
        long before = System.currentTimeMillis();
        ServiceController<TenderloinService> service = Robolectric.buildService(TenderloinService.class).create();
        SensorEventListener listener = awaitListener();
        // 26 Hz for 70 s gives 1820 samples: a walk below 40 s, a run after. i = 26 gives t = 1 s,
        // sent as 1e9 ns.
        for (int i = 0; i < 26 * 70; i++) {
            double t = i / 26.0;
            send(listener, Math.round(t * 1e9), sample(t >= 40, t));
        }
        Cursor cursor = app.getContentResolver().query(TenderloinContentProvider.getTmdModeUri(app), null, null, null, null);
        // The run after 40 s must not add a second row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("non-motorized/pedestrian/walk", cursor.getString(cursor.getColumnIndex("label")));
        long start = cursor.getLong(cursor.getColumnIndex("timestampStart"));
        long end = cursor.getLong(cursor.getColumnIndex("timestampEnd"));
        cursor.close();
        assertTrue(start >= before && start < before + 15000);
        // The stored times are wall-clock: the walk ends about 40 s after the test start, within 5
        // s.
        assertEquals(40000, end - before, 5000);
        // The wake lock is held while the service runs and released on destroy.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Waits up to 5 s for the sensor thread to end before checking that the listener was
        // removed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("sensorThread")) {
                thread.join(5000);
            }
        }
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    /**
     * Reads private fields by reflection, so renaming samplingState or samplingPeriod breaks this
     * test.
     */
    private static int samplingPeriod(AccelerometerManager manager) throws Exception {
        Field state = AccelerometerManager.class.getDeclaredField("samplingState");
        state.setAccessible(true);
        Object samplingState = state.get(manager);
        Field rate = samplingState.getClass().getDeclaredField("samplingPeriod");
        rate.setAccessible(true);
        return rate.getInt(samplingState);
    }

    @Test
    public void accelerometerRunsAtTheFastestRequestedRate() throws Exception {
        shadowOf(sensorManager).addSensor(accelerometer);
        AccelerometerManager manager = new AccelerometerManager(app);
        final List<Signal> slow = new ArrayList<>();
        final List<Signal> passive = new ArrayList<>();
        SignalVisitor slowVisitor = new SignalVisitor() {
            @Override
            public void visit(Signal signal) {
                slow.add(signal);
            }
        };
        SignalVisitor passiveVisitor = new SignalVisitor() {
            @Override
            public void visit(Signal signal) {
                passive.add(signal);
            }

            @Override
            public int hashCode() {
                return 15; // the listeners' last bucket: seen after the others
            }
        };
        SignalVisitor fastVisitor = new SignalVisitor() {
            @Override
            public void visit(Signal signal) {
            }
        };

        manager.acceptScaled(slowVisitor, 8.0);
        // The period is in µs: 8 Hz → 1e6 / 8 = 125000, and 26 Hz → 1e6 / 26 ≈ 38461.5, rounded to
        // 38462.
        assertEquals(125000, samplingPeriod(manager));
        manager.acceptScaled(fastVisitor, 26.0);
        assertEquals(38462, samplingPeriod(manager));
        manager.acceptScaled(slowVisitor, 8.0);
        // Adding a slower listener again keeps the fastest rate.
        assertEquals(38462, samplingPeriod(manager));
        manager.accept(fastVisitor);
        // Removing the fast listener falls back to the slow one's 125000.
        assertEquals(125000, samplingPeriod(manager));
        manager.acceptScaled(passiveVisitor, -1.0);
        assertEquals(125000, samplingPeriod(manager));
        // a listen-only listener keeps no rate of its own
        manager.acceptScaled(fastVisitor, 26.0);
        manager.accept(fastVisitor);
        assertEquals(125000, samplingPeriod(manager));

        Field thread = AccelerometerManager.class.getDeclaredField("sensorThread");
        thread.setAccessible(true);
        // The registration is posted to the sensor thread's looper, so that looper must run first.
        shadowOf(((HandlerThread) thread.get(manager)).getLooper()).idle();
        SensorEventListener listener = awaitListener();
        send(listener, 1000000000L, new float[]{1, 2, 3});
        send(listener, 1500000000L, new float[]{1, 2, 3});
        assertEquals(2, slow.size());
        assertEquals(2, passive.size());
        // Time is in seconds: (1.5e9 − 1e9) ns = 0.5 s. The values pass through unscaled, so z
        // stays 3.0.
        assertEquals(0.5, slow.get(1).getTime() - slow.get(0).getTime(), 1e-9);
        assertEquals(3.0, ((Sample) slow.get(0)).getValues()[2], 1e-9);

        manager.accept(slowVisitor);
        // With only the listen-only listener left, no rate is requested: -1.
        assertEquals(-1, samplingPeriod(manager));
    }
}
