package com.app.sensor.core.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.app.sensor.core.motion.MotionDetector;
import com.app.sensor.core.motion.MotionListenerAdapter;
import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalSource;
import com.telrerix.processing.core.source.SignalVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProcessingTest {

    /**
     * JUnit builds a new instance for every test, so this list starts empty in each.
     */
    private final List<Signal> out = new ArrayList<>();
    private final SignalVisitor collector = new SignalVisitor() {
        @Override
        public void visit(Signal signal) {
            out.add(signal);
        }
    };

    /**
     * Builds a started detector whose listener logs each callback as a string; the source stays
     * empty because samples are pushed with visit().
     */
    private static MotionDetector motionDetector(final List<String> events) {
        SignalSource source = new SignalSource() {
            @Override
            public void accept(SignalVisitor visitor) {
            }

            @Override
            public void acceptScaled(SignalVisitor visitor, double scaleFactor) {
            }
        };
        MotionDetector detector = new MotionDetector(source, 8.0, 0.2, 2.0, 0.7, 4.0);
        detector.addListener(new MotionListenerAdapter() {
            @Override
            public void onStart(double time) {
                events.add("start");
            }

            @Override
            public void onIdle(double time, double elapsed) {
                events.add("idle " + elapsed);
            }

            @Override
            public void onHighMobile(double time, double threshold, double fraction) {
                events.add("high");
            }

            @Override
            public void onMobile(double time, double threshold, double fraction) {
                events.add("mobile");
            }

            @Override
            public void onImmobile(double time, double threshold, double fraction) {
                events.add("immobile");
            }
        });
        detector.start();
        return detector;
    }

    // eight samples a second of a 2 Hz swing of the given amplitude on one axis, from time 'from' on
    private static void feed(MotionDetector detector, double amplitude, double from, double seconds) {
        // seconds * 8 samples, e.g. 80 for ten seconds; sin(pi * i / 2) runs 0, 1, 0, -1, a period
        // of four samples, while z stays at 9.81.
        for (int i = 0; i < seconds * 8; i++) {
            double t = from + i / 8.0;
            detector.visit(new Sample(t, amplitude * Math.sin(Math.PI * i / 2), 0, 9.81));
        }
    }

    @Test
    public void motionDetectorStates() {
        List<String> events = new ArrayList<>();
        // Amplitude 2 goes through mobile to high; 0.8 stops at mobile.
        feed(motionDetector(events), 2.0, 1, 10);
        assertEquals(Arrays.asList("start", "mobile", "high"), events);

        events.clear();
        feed(motionDetector(events), 0.8, 1, 10);
        assertEquals(Arrays.asList("start", "mobile"), events);

        events.clear();
        MotionDetector still = motionDetector(events);
        // 32 still samples from t = 1 to 4.875.
        feed(still, 0, 1, 4);
        assertEquals(Arrays.asList("start", "immobile"), events);
        // a gap resets the state, so immobility is told again
        feed(still, 0, 5.875, 4);
        // The second run starts at 5.875, one second after the last sample at 4.875, hence "idle
        // 1.0".
        assertEquals(Arrays.asList("start", "immobile", "idle 1.0", "immobile"), events);

        // two samples in each eighth of a second, whose means are all alike: still
        events.clear();
        MotionDetector paired = motionDetector(events);
        for (int i = 0; i < 64; i++) {
            // Samples come every 1/16 s; z reads 11.81, 7.81, 7.81, 11.81 and repeats, so each
            // pair averages 9.81 though single samples differ by 4.
            paired.visit(new Sample(1 + i / 16.0, 0, 0, 9.81 + (i / 2 % 2 == 0 ? 2 : -2) * (i % 2 == 0 ? 1 : -1)));
        }
        assertEquals(Arrays.asList("start", "immobile"), events);
    }

    @Test
    public void averagerEmitsTheMeanOfEachInterval() {
        // The expected output groups 10.0 and 10.25 into one half-second interval and 10.5 into
        // the next: 10.125 with (2, 3, 4), then 10.5 with (5, 6, 7).
        Averager averager = new Averager(2.0, collector);
        averager.visit(new Sample(10.0, 1, 2, 3));
        averager.visit(new Sample(10.25, 3, 4, 5));
        averager.visit(new Sample(10.2, 100, 100, 100)); // out of order: dropped
        averager.visit(new Sample(10.5, 5, 6, 7));
        // The sample at 11.0 closes the 10.5 interval but its own stays open, hence two signals.
        averager.visit(new Sample(11.0, 0, 0, 0));
        assertEquals(2, out.size());
        assertEquals(10.125, out.get(0).getTime(), 1e-9);
        assertArrayEquals(new double[]{2, 3, 4}, out.get(0).getValues(), 1e-6);
        assertEquals(10.5, out.get(1).getTime(), 1e-9);
        assertArrayEquals(new double[]{5, 6, 7}, out.get(1).getValues(), 1e-6);
    }

    @Test
    public void interpolatorResamplesLinearly() {
        // The expected points 1.0, 1.25 and 1.5 form a quarter-second grid before 1.6; at 1.25,
        // 0.25 / 0.6 of the way, x is 6 * 0.25 / 0.6 = 2.5.
        Interpolator interpolator = new Interpolator(4.0, collector);
        interpolator.visit(new Sample(1.0, 0, 0, 0));
        interpolator.visit(new Sample(1.6, 6, -6, 12));
        assertEquals(3, out.size());
        assertEquals(1.25, out.get(1).getTime(), 1e-9);
        assertArrayEquals(new double[]{2.5, -2.5, 5}, out.get(1).getValues(), 1e-9);
        assertEquals(1.5, out.get(2).getTime(), 1e-9);
        assertArrayEquals(new double[]{5, -5, 10}, out.get(2).getValues(), 1e-9);
    }

    @Test
    public void frameBuilderHopsOverItsWindow() {
        final List<Frame> frames = new ArrayList<>();
        FrameBuilder builder = new FrameBuilder(4, 2, new FrameSink() {
            @Override
            public void process(Frame f) {
                frames.add(f);
            }
        });
        // Seven samples half a second apart: frames take samples 0-3 and 2-5; a third would need a
        // sample 7.
        for (int i = 0; i < 7; i++) {
            builder.visit(new Sample(i * 0.5, i, 10 * i, 100 * i));
        }
        assertEquals(2, frames.size());
        assertEquals(1.0, frames.get(1).getStart(), 1e-9);
        assertEquals(2.5, frames.get(1).getEnd(), 1e-9);
        assertEquals(0.5, frames.get(1).getStep(), 1e-9);
        // Each row of values is one axis: row 0 holds x, row 2 holds z.
        assertArrayEquals(new double[]{2, 3, 4, 5}, frames.get(1).getValues()[0], 1e-9);
        assertArrayEquals(new double[]{200, 300, 400, 500}, frames.get(1).getValues()[2], 1e-9);
    }

    @Test
    public void fftSmootherDropsTheWeakHighFrequencies() {
        // Axis 0 is a two-cycle sine of amplitude 5 plus a twelve-cycle one of amplitude 0.5 that
        // must vanish entirely; axis 1 is constant and unchecked; axis 2 is zeros and must stay
        // so.
        double[][] values = new double[3][32];
        double[] slow = new double[32];
        for (int i = 0; i < 32; i++) {
            slow[i] = 5 * Math.sin(2 * Math.PI * 2 * i / 32);
            values[0][i] = slow[i] + 0.5 * Math.sin(2 * Math.PI * 12 * i / 32);
            values[1][i] = 1;
        }
        final List<Frame> frames = new ArrayList<>();
        new FftSmoother(0.9, new FrameSink() {
            @Override
            public void process(Frame f) {
                frames.add(f);
            }
        }).process(new Frame(0, 0, 1, values));
        assertEquals(1, frames.size());
        double[] smoothed = frames.get(0).getValues()[0];
        for (int i = 0; i < 32; i++) {
            assertEquals(slow[i], smoothed[i], 1e-9);
        }
        assertArrayEquals(new double[32], frames.get(0).getValues()[2], 1e-9);
    }
}
