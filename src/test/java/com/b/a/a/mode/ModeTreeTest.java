package com.b.a.a.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.sensor.core.processing.FrameData;
import com.app.sensor.core.processing.ValueSource;
import com.mobility.sensing.core.feature.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeTreeTest {

    // a feature whose scores are its input
    private static Feature scores(final String... labels) {
        // Returning the input itself lets each test write the scores directly as the feature
        // vector.
        return new Feature() {
            @Override
            public String[] getLabels() {
                return labels;
            }

            @Override
            public double[] evaluate(double[] features) {
                return features;
            }
        };
    }

    /**
     * Means and standard deviations depend only on time; the stats carry the given scores.
     */
    private static FrameData frame(final double time, final double... z) {
        return new FrameData() {
            @Override
            public double getTime() {
                return time;
            }

            @Override
            public double[] getMeans() {
                return new double[]{time, 2 * time, 0};
            }

            @Override
            public double[] getStdDevs() {
                return new double[]{1, 0, 0};
            }

            @Override
            public double[] getStats() {
                return z;
            }
        };
    }

    private static ValueSource values(final double... values) {
        return new ValueSource() {
            @Override
            public double[] getValues() {
                return values;
            }
        };
    }

    /**
     * Serves as the listener, logging ended segments as "mode start-end", and as a child node,
     * logging each accepted input; reset() empties that log, so a count of 0 shows a reset reached
     * it.
     */
    private static class Recorder implements Stage.Listener, ModeNode {
        final List<String> segments = new ArrayList<>();
        final List<double[]> accepted = new ArrayList<>();
        /**
         * label() returns this field; tests change it to see how a parent joins labels.
         */
        String label = "child";

        @Override
        public void onSegmentStart(String mode, double sampleTime) {
        }

        @Override
        public void onSegmentEnd(String mode, double startTime, double endTime) {
            segments.add(mode + " " + startTime + "-" + endTime);
        }

        @Override
        public void onSegmentUpdate(String mode, double sampleTime) {
        }

        @Override
        public void resetRun() {
        }

        @Override
        public void accept(ValueSource input) {
            accepted.add(input.getValues());
        }

        @Override
        public void reset() {
            accepted.clear();
        }

        @Override
        public String label() {
            return label;
        }
    }

    private static List<String> classify(boolean allowUnknown, double[]... inputs) {
        Recorder recorder = new Recorder();
        WindowClassifier classifier = new WindowClassifier(scores("a", "b"), 2, 0.5, new String[]{"a", "b"},
                new Stage[2], allowUnknown);
        classifier.setListener(recorder);
        // Frame i carries time i, so segment bounds in the results are input positions.
        for (int i = 0; i < inputs.length; i++) {
            classifier.accept(frame(i, inputs[i]));
        }
        // flush() ends the open segment, so the last mode shows up in the result.
        classifier.flush();
        return recorder.segments;
    }

    @Test
    public void windowClassifierSwitchesOnlyWhenTheWholeWindowAgrees() {
        double[] a = {0.9, 0.1};
        double[] b = {0.2, 0.8};
        double[] none = {0.1, 0.1};
        // a holds through frame 3 and b starts at its first frame, 4.
        assertEquals(Arrays.asList("a 0.0-3.0", "b 4.0-6.0"), classify(false, a, a, a, a, b, b, b));
        // a lone b does not switch
        assertEquals(Arrays.asList("a 0.0-5.0"), classify(false, a, a, a, b, a, a));
        // nothing reaches the threshold: unknown when allowed, else the current mode goes on
        assertEquals(Arrays.asList("a 0.0-2.0", "null 3.0-4.0"), classify(true, a, a, a, none, none));
        assertEquals(Arrays.asList("a 0.0-4.0"), classify(false, a, a, a, none, none));
    }

    @Test
    public void sampleWindowClassifiesEachStrideAndLabelsItsFramesOnFlush() {
        Recorder classifier = new Recorder();
        Recorder listener = new Recorder();
        SampleWindow window = new SampleWindow(4, 2, classifier);
        WindowClassifier parent = new WindowClassifier(scores("x", "y"), 1, 0.5, new String[]{null, "y"},
                new Stage[]{window, null}, false);
        parent.setListener(listener);
        for (int i = 0; i < 8; i++) {
            // Eight frames in windows of four with a stride of two: windows start at frames 0, 2
            // and 4, so three inputs.
            parent.accept(frame(i, 1, 0));
        }
        assertEquals(3, classifier.accepted.size());
        assertEquals(82, classifier.accepted.get(0).length);
        // A frame scoring y ends the x run; the segment takes the window classifier's label
        // "child", spans 0.0-7.0, and that classifier's inputs are cleared.
        parent.accept(frame(8, 0, 1));
        assertEquals(Arrays.asList("child 0.0-7.0"), listener.segments);
        assertEquals(0, classifier.accepted.size());
    }

    @Test
    public void motorizedDetectorNeedsARunOfMotorizedSamples() {
        Recorder child = new Recorder();
        MotorizedDetector detector = new MotorizedDetector(scores("motorized", "stationary"), 3, 0.75, child);
        double[] motorized = {0.8, 0.2};
        double[] weak = {0.7, 0.3};
        double[] stationary = {0.1, 0.9};
        // The stationary sample and the weak 0.7, below 0.75, break the run, which never reaches
        // three; the child gets four inputs, as many as samples scoring 0.75 or more.
        for (double[] v : new double[][]{motorized, motorized, stationary, motorized, weak, motorized}) {
            detector.accept(values(v));
        }
        assertEquals("stationary", detector.label());
        assertEquals(4, child.accepted.size());

        // Two more strong samples after the last one make a run of three: the label becomes
        // "motorized" and the child's label joined by '/'.
        for (double[] v : new double[][]{motorized, motorized}) {
            detector.accept(values(v));
        }
        assertEquals("motorized/child", detector.label());
        // A null child label leaves "motorized" alone.
        child.label = null;
        assertEquals("motorized", detector.label());

        // more stationary samples than motorized ones outvote the run
        for (int i = 0; i < 7; i++) {
            detector.accept(values(stationary));
        }
        assertEquals("stationary", detector.label());
        // reset() keeps the label at stationary and reaches the child, whose inputs are cleared.
        detector.reset();
        assertEquals("stationary", detector.label());
        assertEquals(0, child.accepted.size());
    }

    @Test
    public void spectralClassifierNeedsItsRatioOfTheVotes() {
        Recorder rail = new Recorder();
        rail.label = "tram";
        SpectralClassifier classifier = new SpectralClassifier(scores("rail", "road"), 0.6, 0.5,
                new ModeNode[]{rail, null}, 0, false);
        classifier.accept(values(0.7, 0.3));
        classifier.accept(values(0.35, 0.65));
        classifier.accept(values(0.55, 0.45)); // below the threshold: not counted
        // Only the counted rail vote reaches the rail child.
        assertEquals(1, rail.accepted.size());
        // One vote each for rail and road, half of two, meets 0.5; rail, the first label, takes
        // the tie.
        assertEquals("rail/tram", classifier.label());

        SpectralClassifier strict = new SpectralClassifier(scores("rail", "road"), 0.6, 0.6, null, 0, false);
        strict.accept(values(0.7, 0.3));
        strict.accept(values(0.35, 0.65));
        // One vote of two is 0.5, short of 0.6: no label.
        assertNull(strict.label());

        SpectralClassifier votes = new SpectralClassifier(scores("rail", "road"), 0.6, 0.5, null, 4, true);
        votes.accept(values(0.9, 0.1));
        votes.accept(values(0.9, 0.1));
        assertEquals("rail", votes.label());
        votes.accept(values(0.2, 0.8));
        votes.reset();
        votes.accept(values(0.9, 0.1));
        // After reset() a single rail vote gives no label where two did before.
        assertNull(votes.label());
    }
}
