package com.telrerix.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.app.sensor.core.processing.Frame;
import com.app.sensor.core.processing.FrameData;
import com.telrerix.analysis.core.math.DimensionReducer;
import com.tmd.sdk.core.model.ClassifierModel;
import com.tmd.sdk.core.model.ModelFormatException;
import com.tmd.sdk.core.model.ModelLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Test
    public void statisticsOfAnAlternatingSignal() {
        SignalFeatures features = new SignalFeatures(new double[]{1, -1, 1, -1, 1, -1, 1, -1}, 1.0);
        assertEquals(0, features.compute(FeatureType.STATS_MEAN), 1e-12);
        assertEquals(2, features.compute(FeatureType.STATS_RANGE), 1e-12);
        assertEquals(1, features.compute(FeatureType.STATS_STD), 1e-12);
        // Variance divides by n - 1, giving 8 / 7, while STATS_STD divides by n and gives 1, so
        // one is not the square of the other.
        assertEquals(8.0 / 7, features.compute(FeatureType.STATS_VARIANCE), 1e-12);
        assertEquals(1, features.compute(FeatureType.STATS_RMS), 1e-12);
        // Seven sign changes among eight samples.
        assertEquals(7.0 / 8, features.compute(FeatureType.TIME_MEAN_CROSSING), 1e-12);
        // Lag-one sum of products: seven neighbour pairs of -1 each.
        assertEquals(-7, features.compute(FeatureType.TIME_AUTO_CORRELATION), 1e-12);
        assertEquals(0, features.compute(FeatureType.FREQUENCY_FFT_DC0), 1e-12);
        assertEquals(1, features.compute(FeatureType.FREQUENCY_FFT_DC4), 1e-12);
        // A period of two samples at the rate 1.0 is 0.5.
        assertEquals(0.5, features.compute(FeatureType.FREQUENCY_MAX_COEFFICIENT_FREQUENCY), 1e-12);
        // Fourth moment 1 over squared variance 1, minus 3.
        assertEquals(-2, features.compute(FeatureType.STATS_KURTOSIS), 1e-12);
        // the running integral of a ramp is 0, 0.5, 2, 4.5
        assertEquals(4.75 / 4, new SignalFeatures(new double[]{0, 1, 2, 3}, 1.0).compute(FeatureType.TIME_DOUBLE_INTEGRAL), 1e-12);
    }

    @Test
    public void frequenciesFollowTheSamplingRate() {
        // a period of two samples taken every half second is 1 Hz, in a frame and across a slice of frames
        double[][] values = {{0, 2, 0, -2, 0, 2, 0, -2}, new double[8], new double[8]};
        assertEquals(1.0, SignalFeatures.extractMotion(new Frame(0, 0, 3.5, values)).getStats()[21], 1e-12);
        List<FrameData> slice = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // The last two arguments step by half a second; odd frames carry zeros only.
            slice.add(SignalFeatures.extractMotion(new Frame(0, i / 2.0 - 3.5, i / 2.0, i % 2 == 0 ? values : new double[3][8])));
        }
        assertEquals(1.0, SignalFeatures.extractFeatures(slice).getValues()[75], 1e-12);
    }

    @Test
    public void motionOfAFrame() {
        FrameData motion = SignalFeatures.extractMotion(new Frame(0, 1, 2.5, new double[][]{
                {3, -3, 3, -3}, {5, 5, 5, 5}, {0, 4, 0, 4}}));
        assertEquals(2.5, motion.getTime(), 1e-12);
        assertArrayEquals(new double[]{0, 5, 2}, motion.getMeans(), 1e-12);
        // Standard deviations divide by n: the swing of 3 gives 3, and 0 and 4 give 2.
        assertArrayEquals(new double[]{3, 0, 2}, motion.getStdDevs(), 1e-12);
        assertEquals(28, motion.getStats().length);
        // sqrt(13) = sqrt(3² + 0² + 2²), the length of the standard deviation vector.
        assertEquals(Math.sqrt(13), motion.getStats()[0], 1e-12);
    }

    @Test
    public void dimensionReducerProjectsOnThePrincipalAxes() {
        // variance along (0, 0.6, 0.8) larger than along (1, 0, 0)
        double[] t = {-3, -1, 1, 3};
        double[] s = {1, -1, -1, 1};
        double[][] rows = new double[4][];
        for (int i = 0; i < 4; i++) {
            rows[i] = new double[]{5 + s[i], 1 + 0.6 * t[i], 2 + 0.8 * t[i]};
        }
        double[][] reduced = DimensionReducer.reduce(rows, 2);
        for (int i = 0; i < 4; i++) {
            // Axis signs are arbitrary, so only magnitudes are compared: centred, the first
            // coordinate is t and the second s.
            assertEquals(Math.abs(t[i]), Math.abs(reduced[i][0]), 1e-9);
            assertEquals(Math.abs(s[i]), Math.abs(reduced[i][1]), 1e-9);
        }

        // rank one: the second column is zeros; a constant signal has no axis at all
        double[][] line = {{0, 0, 0}, {1, 2, 2}, {2, 4, 4}};
        double[][] reducedLine = DimensionReducer.reduce(line, 2);
        // The mean is (1, 2, 2); row 0 lies 3 from it along the line, and row 1 sits on it.
        assertArrayEquals(new double[]{3, 0}, new double[]{Math.abs(reducedLine[0][0]), reducedLine[0][1]}, 1e-9);
        assertArrayEquals(new double[]{0, 0}, reducedLine[1], 1e-9);
        // Identical rows leave nothing to project: zeros.
        assertArrayEquals(new double[]{0, 0}, DimensionReducer.reduce(new double[][]{{1, 2, 3}, {1, 2, 3}}, 2)[1], 1e-12);
    }

    private static ClassifierModel load(String json) throws ModelFormatException, IOException {
        InputStream in = new ByteArrayInputStream(json.getBytes("UTF-8"));
        return ModelLoader.load(in);
    }

    @Test
    public void modelLoaderScoresBySoftmaxAndRefusesMalformedFiles() throws Exception {
        ClassifierModel model = load("{\"labels\": [\"walk\", \"run\"], \"weights\": [[1, 0], [0, 1]], \"bias\": [0, 0]}");
        assertArrayEquals(new String[]{"walk", "run"}, model.getLabels());
        // Identity weights and no bias: exp(ln 3) = 3 and exp(0) = 1 give 3/4 and 1/4.
        assertArrayEquals(new double[]{0.75, 0.25}, model.evaluate(new double[]{Math.log(3), 0}), 1e-12);

        // Unterminated text without bias, one weight row for two labels, a short row, and a
        // non-numeric weight.
        String[] malformed = {
                "{\"labels\": [\"walk\", \"run\"], \"weights\": [[1, 0], [0, 1]]",
                "{\"labels\": [\"walk\", \"run\"], \"weights\": [[1, 0]], \"bias\": [0, 0]}",
                "{\"labels\": [\"walk\", \"run\"], \"weights\": [[1, 0], [1]], \"bias\": [0, 0]}",
                "{\"labels\": [\"walk\"], \"weights\": [[\"x\"]], \"bias\": [0]}",
        };
        for (String json : malformed) {
            try {
                load(json);
                fail("loaded " + json);
            } catch (ModelFormatException expected) {
                // refused
            }
        }
    }
}
