/*
 * Computes scalar features of one sampled signal: order statistics, moments, trapezoid integrals,
 * mean crossings, a truncated FFT amplitude spectrum and a two-level Haar transform. Each instance
 * wraps one series and a sampling rate, and compute maps a FeatureType to a helper. The histogram,
 * spectrum and Haar results are computed on first use and then reused from fields. extractMotion
 * turns one three-axis Frame into per-axis means, per-axis standard deviations and a feature
 * vector of the distance-from-mean signal. extractFeatures takes a list of those FrameData,
 * projects the means to two dimensions and concatenates feature vectors of the two projected
 * series and of a combined spread series.
 */
package com.telrerix.features;

import com.telrerix.analysis.core.math.DimensionReducer;
import com.app.sensor.core.processing.Frame;
import com.app.sensor.core.processing.ValueSource;
import com.app.sensor.core.processing.FrameData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Holds one series and its rate; the three cache fields start null and are filled by the helper
 * that owns each, so repeated compute calls on the same instance do not redo the FFT, histogram or
 * Haar work.
 */
public final class SignalFeatures {

    /**
     * Source of every statistic; getValues is read by each helper and getN supplies the N used in
     * the per-sample divisions.
     */
    private final DescriptiveStatistics series;
    /**
     * In samples per unit time; only the spectral and wavelet energy scales and the
     * bin-to-frequency mapping in dominantFrequency use it.
     */
    private final double samplingRate;

    public SignalFeatures(final double[] x, final double samplingRate) {
        this.series = new DescriptiveStatistics(x);
        this.samplingRate = samplingRate;
    }


    /**
     * Rounds through the decimal string of the double, so 1.25E-5 at 6 places gives 0.000012 under
     * half-even rather than depending on the binary value; negative places are rejected.
     */
    private static double roundTo(double val, final int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(Double.toString(val));
        bd = bd.setScale(places, RoundingMode.HALF_EVEN);
        return bd.doubleValue();
    }

    /**
     * Each case returns one number for this instance's series; the statistic cases read the series
     * directly, while the frequency and wavelet cases go through the cached spectrum or Haar
     * arrays.
     */
    public double compute(final FeatureType x) {
        switch (x) {
            // Statistics
            case STATS_MIN:
                return this.series.getMin();
            case STATS_MAX:
                return this.series.getMax();
            case STATS_RANGE:
                return this.series.getMax() - this.series.getMin();
            case STATS_MEAN:
                return this.series.getMean();
            case STATS_VARIANCE:
                // DescriptiveStatistics reports the bias-corrected variance (divided by N-1),
                // whereas STATS_STD below divides by N, so STD squared is VARIANCE times (N-1)/N.
                return this.series.getVariance();
            case STATS_MEDIAN:
                return this.series.getPercentile(50);
            case STATS_IQR:
                // STATS_IQR and STATS_IQR_75_25 both give the 25th-to-75th percentile spread.
                return quantileRange(this.series.getValues(), 0.25, 0.75);
            case STATS_IQR_90_10:
                return quantileRange(this.series.getValues(), 0.10, 0.90);
            case STATS_IQR_75_25:
                return quantileRange(this.series.getValues(), 0.25, 0.75);
            case STATS_VOLUME:
                // Trapezoid area with a step of one sample, not scaled by the sampling rate.
                return trapezoidIntegral(this.series.getValues());
            case STATS_KURTOSIS:
                return excessKurtosis(this.series.getValues());
            case STATS_SKEWNESS:
                return skewness(this.series.getValues());
            case STATS_STD:
                return standardDeviation(this.series.getValues());
            case STATS_RMS:
                return rootMeanSquare(this.series.getValues());
            case STATS_DENSITY_DISTRIBUTION_0:
                // Each of the ten bins is a density value from the shared histogram, so bin values
                // times bin width sum to one.
                return histogramBin(0);
            case STATS_DENSITY_DISTRIBUTION_1:
                return histogramBin(1);
            case STATS_DENSITY_DISTRIBUTION_2:
                return histogramBin(2);
            case STATS_DENSITY_DISTRIBUTION_3:
                return histogramBin(3);
            case STATS_DENSITY_DISTRIBUTION_4:
                return histogramBin(4);
            case STATS_DENSITY_DISTRIBUTION_5:
                return histogramBin(5);
            case STATS_DENSITY_DISTRIBUTION_6:
                return histogramBin(6);
            case STATS_DENSITY_DISTRIBUTION_7:
                return histogramBin(7);
            case STATS_DENSITY_DISTRIBUTION_8:
                return histogramBin(8);
            case STATS_DENSITY_DISTRIBUTION_9:
                return histogramBin(9);
            // Frequency
            case FREQUENCY_FFT_DC0:
                // Indices 0 to 7 of the one-sided amplitude spectrum; index 0 is the mean level.
                return spectrumAt(0);
            case FREQUENCY_FFT_DC1:
                return spectrumAt(1);
            case FREQUENCY_FFT_DC2:
                return spectrumAt(2);
            case FREQUENCY_FFT_DC3:
                return spectrumAt(3);
            case FREQUENCY_FFT_DC4:
                return spectrumAt(4);
            case FREQUENCY_FFT_DC5:
                return spectrumAt(5);
            case FREQUENCY_FFT_DC6:
                return spectrumAt(6);
            case FREQUENCY_FFT_DC7:
                return spectrumAt(7);
            case FREQUENCY_ENERGY:
                return spectralEnergy();
            case FREQUENCY_MAX_COEFFICIENT_FREQUENCY:
                return dominantFrequency();
            case FREQUENCY_ENTROPY:
                return spectralEntropy();
            // Time
            case TIME_SINGLE_INTEGRAL:
                // Dividing the unit-step trapezoid area by N gives a mean-like level: [1,2,3] has
                // area 4, so the result is 4/3.
                return trapezoidIntegral(this.series.getValues()) / this.series.getN();
            case TIME_DOUBLE_INTEGRAL:
                // The running integral is integrated again: [1,1,1] gives the running integral
                // [0,1,2], area 2, divided by 3.
                return trapezoidIntegral(cumulativeIntegral(this.series.getValues())) / this.series.getN();
            case TIME_AUTO_CORRELATION:
                // Lag-one products x[i]*x[i-1], summed without normalising: [1,2,3] gives 2*1 +
                // 3*2 = 8; an empty series makes copyOfRange throw.
                return dotProduct(
                        Arrays.copyOfRange(this.series.getValues(), 1, (int) this.series.getN()),
                        Arrays.copyOfRange(this.series.getValues(), 0, (int) this.series.getN() - 1));
            case TIME_MEAN_CROSSING:
                return zeroCrossingRate(this.series.getValues());
           // Wavelet
            case FREQUENCY_WAVELET_HAAR_ENERGY :
                return waveletEnergy();
            case FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY:
                return waveletLevel2Energy();
            case FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY_RATIO:
                return waveletLevel2EnergyRatio();
            case FREQUENCY_WAVELET_HAAR_ENTROPY:
                return waveletEntropy();
            default:
                // Any FeatureType without a case here ends in this exception.
                throw new UnsupportedOperationException("Unsupported feature " + x.name());
        }
    }

    /**
     * Sorts a copy and interpolates linearly at position q*(n-1); for [1,2,3,4,5], 0.9 sits at 3.6
     * giving 4.6 and 0.1 sits at 0.4 giving 1.4, so the spread is 3.2.
     */
    private static double quantileRange(final double[] x, final double from, final double to) {
        final double[] tmp = Arrays.copyOf(x, x.length);
        Arrays.sort(tmp);
        double upperIndex = to * (tmp.length - 1);
        // At the last index there is no right neighbour, so the largest value is used directly.
        double upper = upperIndex < (tmp.length - 1) ? tmp[(int)upperIndex] + (upperIndex - (int)upperIndex) * (tmp[(int)upperIndex + 1] - tmp[(int)upperIndex])
                : tmp[tmp.length - 1];
        double lowerIndex = from * (tmp.length - 1);
        double lower = lowerIndex < (tmp.length - 1) ? tmp[(int)lowerIndex] + (lowerIndex - (int)lowerIndex) * (tmp[(int)lowerIndex + 1] - tmp[(int)lowerIndex])
                : tmp[tmp.length - 1];
        return upper - lower;
    }

    /**
     * Square root of the mean square; [3,4] gives sqrt(12.5), about 3.54.
     */
    private static double rootMeanSquare(final double[] x) {
        double rms = 0;
        for (final double v : x) {
            rms += Math.pow(v, 2);
        }
        rms = rms / x.length;
        return Math.sqrt(rms);
    }

    /**
     * Population form that divides by N, so [2,4] gives 1.
     */
    private static double standardDeviation(final double[] x) {
        double sd = 0;
        double mean = 0;
        for (final double v : x) {
            mean += v;
        }
        mean = mean / x.length;
        for (final double v : x) {
            sd += Math.pow(Math.abs(v - mean), 2);
        }
        sd = sd / x.length;
        return Math.sqrt(sd);
    }

    /**
     * Third central moment over the second to the power 1.5; a constant series has a zero second
     * moment and returns 0 instead of dividing by zero.
     */
    private static double skewness(final double[] x) {
        double ms2 = centralMoment(x, 2);
        double ms3 = centralMoment(x, 3);
        return ms2 != 0 ? ms3 / Math.pow(ms2, 3.0 / 2.0) : 0;
    }

    /**
     * Fourth moment over the squared second moment minus 3, so a normal shape scores near 0; a
     * constant series returns 0.
     */
    private static double excessKurtosis(final double[] x) {
        final double ms2 = centralMoment(x, 2);
        final double ms4 = centralMoment(x, 4);
        return ms2 != 0 ? ms4 / Math.pow(ms2, 2) - 3 : 0;
    }

    private static double trapezoidIntegral(final double[] x) {
        return integrateFrom(x, 0);
    }

    /**
     * Element 0 stays 0 and each later element adds the trapezoid of one unit step: [1,3,5]
     * becomes [0,2,6].
     */
    private static double[] cumulativeIntegral(final double[] x) {
        final double[] cumulativeIntegral = new double[x.length];
        for (int i = 1; i < x.length; ++i) {
            cumulativeIntegral[i] = cumulativeIntegral[i - 1] + (x[i - 1] + x[i]) / 2d;
        }
        return cumulativeIntegral;
    }

    /**
     * Fewer than two samples from start enclose no area, so the result is 0.
     */
    private static double integrateFrom(final double[] x, final int start) {
        if ((x.length - start) < 2) {
            return 0;
        }
        // End points weigh once and inner points twice before halving: [1,2,3] gives (1+3+2*2)/2 =
        // 4.
        double riemannSum = x[start] + x[x.length - 1];
        for (int i = start + 1; i < x.length - 1; ++i) {
            riemannSum += 2 * x[i];
        }
        return riemannSum / 2d;
    }

    /**
     * Loops over x's length, so y must be at least as long.
     */
    private static double dotProduct(final double[] x, final double[] y) {
        double dp = 0;
        for (int i=0; i< x.length; i++) {
            dp+= x[i] * y[i];
        }
        return dp;
    }

    /**
     * Counts changes of side relative to the mean, divided by the sample count; values equal to
     * the mean count as below it. For [1,3,1,3] the mean is 2, there are three changes, giving
     * 0.75.
     */
    private static double zeroCrossingRate(final double[] x) {
        double mu = 0;
        for (double v : x) {
            mu += v;
        }

        mu = mu / x.length;

        boolean side = (x[0] > mu);
        double crossingCount = 0;

        for (int i = 1; i < x.length; ++i) {
            boolean currentSide = (x[i] > mu);

            if (currentSide != side) {
                ++crossingCount;
                side = currentSide;
            }
        }
        return 1d * crossingCount / x.length;
    }

    /**
     * Ten equal-width bins over [min, max], turned into a density; the result is stored once per
     * instance.
     */
    private double[] histogram() {
        if (histogramCache == null) {
            histogramCache = new double[10];
            Arrays.fill(histogramCache, 0);

            final double min = compute(FeatureType.STATS_MIN);
            final double max = compute(FeatureType.STATS_MAX);

            for (double x : this.series.getValues()) {
                // The maximum maps to index 10, one past the end, and is folded into the last bin.
                final int bin = (int) (10 * (x - min) / (max - min));
                histogramCache[bin == 10 ? 9 : bin] += 1;
            }
            for (int i = 0; i < histogramCache.length; i++) {
                // Dividing by bin width and by N makes the bins a density: 20 samples over [0,10]
                // with 4 in one bin give 4/1/20 = 0.2.
                histogramCache[i] /= (max - min) / 10;
                histogramCache[i] /= series.getN();
            }
        }
        return histogramCache;
    }
    private double[] histogramCache;

    private double histogramBin(final int i) {
        return histogram()[i];
    }

    // One-sided amplitude spectrum, first 8 coefficients
    private double[] spectrum() {
        // Commons Math's FastFourierTransformer accepts only power-of-two lengths, so the series
        // length must be one for any frequency feature.
        if (spectrumCache == null) {
            final int n = this.series.getValues().length;

            final Complex[] dft = (new FastFourierTransformer(DftNormalization.STANDARD))
                    .transform(this.series.getValues(), TransformType.FORWARD);

            double[] normalised = new double[dft.length];
            for (int i=0; i < normalised.length; i++) {
                // Magnitudes are divided by n, so a constant series of value c yields c at index
                // 0.
                normalised[i] = dft[i].abs() / n;
            }

            // Keeps bins 0 to n/2; for real input the upper half mirrors these.
            final double[] halfSpectrum = Arrays.copyOf(normalised, (n / 2) + 1);

            // Interior bins are doubled to fold in their mirrored partners; DC and the n/2 bin
            // have none. With n=8, bins 1 to 3 are doubled and bin 4 is not.
            for (int i = 1; i < halfSpectrum.length - 1; ++i) {
                halfSpectrum[i] *= 2;
            }

            // Only the first eight bins are kept; shorter spectra leave the rest zero, so with n=8
            // indices 5 to 7 are 0.
            spectrumCache = new double[8];
            System.arraycopy(halfSpectrum,0, spectrumCache,0, Math.min(halfSpectrum.length, spectrumCache.length));
        }
        return spectrumCache;
    }
    private double[] spectrumCache;

    private double spectrumAt(int i) {
        return spectrum()[i];
    }

    /**
     * Sum of squared amplitudes of the eight kept bins, each divided by samplingRate times N.
     */
    private double spectralEnergy() {
        double total = samplingRate * series.getN();
        double energy = 0;
        for (int i=0; i< spectrum().length; i++) {
            energy += Math.pow(spectrum()[i], 2) / total;
        }
        return energy;
    }

    /**
     * Shannon entropy, natural log, of the energy shares of bins 1 to 7 with DC left out; the
     * samplingRate*N divisor cancels when shares are normalised by their sum.
     */
    public double spectralEntropy() {
        double sum = 0;
        double[] energyRatio = new double[spectrum().length-1];
        double total = samplingRate * series.getValues().length;
        for (int i=0;i< energyRatio.length; i++) {
            energyRatio[i] = Math.pow(spectrum()[i+1], 2) / total;
            sum+= energyRatio[i];
        }
        double entropy = 0;
        for (int i=0; i< energyRatio.length; i++) {
            energyRatio[i] = energyRatio[i] / sum;
            // Zero shares and an all-zero spectrum contribute 0 instead of log(0) or NaN terms.
            entropy-= (sum < 1e-64 || energyRatio[i] < 1e-64) ? 0 : energyRatio[i] * Math.log(energyRatio[i]);
        }
        return entropy;
    }

    /**
     * Bin i maps to i*samplingRate/N; with N=16 at 50 samples per unit time, bin 3 is 9.375.
     */
    private double dominantFrequency() {
        int N = series.getValues().length;
        double [] freq = new double[N/2 + 1];
        for (int i=0; i< freq.length; i++) {
            freq[i] = (i * samplingRate) / N;
        }

        double [] coefficients = spectrum();

        // The search starts at bin 1 so the mean level never wins, and a strict comparison keeps
        // the lowest bin on ties.
        int maxIndex = 1;
        for (int i=2; i< coefficients.length; i++) {
            if (coefficients[i] > coefficients[maxIndex]) {
                maxIndex = i;
            }
        }
        return freq[maxIndex];
    }

    /**
     * The Haar steps are orthonormal, so this equals the sum of squared samples over
     * samplingRate*N: [1,3,5,7] gives 84 divided by 4*samplingRate.
     */
    public double waveletEnergy() {
        double[] haar = haarTransform();

        double total = samplingRate * series.getValues().length;
        double energy = 0;
        for (double v : haar) {
            energy += Math.pow(v, 2) / total;
        }
        return energy;
    }

    /**
     * The first quarter of the Haar array holds the level-two approximation; for [1,3,5,7] that is
     * the single value 8, giving 64 divided by 4*samplingRate.
     */
    public double waveletLevel2Energy() {
        double[] haar = haarTransform();

        double total = samplingRate * series.getValues().length;
        double energy = 0;
        for (int i = 0; i < haar.length / 4; i++) {
            energy += Math.pow(haar[i], 2) / total;
        }
        return energy;
    }

    /**
     * Share of energy in the level-two approximation, 64/84 for [1,3,5,7]; a near-zero total
     * returns 0.
     */
    public double waveletLevel2EnergyRatio() {
        double total = waveletEnergy();
        double level2 = waveletLevel2Energy();

        return total < 1e-64 ? 0.0 : level2 / total;
    }

    /**
     * Entropy of per-coefficient energy shares across the whole Haar array, as in spectralEntropy.
     */
    public double waveletEntropy() {
        double[] haar = new double[haarTransform().length];

        double total = samplingRate * series.getValues().length;
        double sum = 0;
        for (int i=0;i< haar.length; i++) {
            // Rounding each energy to six places before normalising makes energies below 5e-7
            // count as zero and drop out of the sum.
            haar[i] = roundTo(Math.pow(haarTransform()[i], 2) / total, 6);
            sum+= haar[i];
        }
        double entropy = 0;
        for (int i=0; i< haar.length; i++) {
            haar[i] = haar[i] / sum;
            entropy-= (sum < 1e-64 || haar[i] < 1e-64) ? 0 : haar[i] * Math.log(haar[i]);
        }
        return entropy;
    }

    // Two-level Haar wavelet transform
    private double [] haarTransform() {
        // Each level writes pair averages into the first half of the active length and pair
        // differences into the second half, both scaled by 1/sqrt(2), giving [level-2
        // approximation, level-2 detail, level-1 detail].
        if (haarCache == null) {
            int n = series.getValues().length;
            double[] h = new double[n];
            System.arraycopy(series.getValues(), 0, h, 0, n);

            double[] transform = new double[n];

            final double sqrtTwo = Math.sqrt(2);
            // Pairs are taken up to 2*len, so an odd final sample is not paired.
            int len = n / 2;
            for (int level = 2; level > 0; level--) {
                for (int i = 0; i < len; i++) {
                    int index = i * 2;
                    transform[i] = (h[index] + h[index + 1]) / sqrtTwo;
                    transform[i + len] = (h[index] - h[index + 1]) / sqrtTwo;
                }

                // Only the approximation half is copied back, so level two transforms it while the
                // level-one detail stays in the upper half of transform; [1,3,5,7] ends as [8, -4,
                // -sqrt2, -sqrt2].
                System.arraycopy(transform, 0, h, 0, len);
                // For n of 2 or 3 a single level leaves one approximation and the second pass is
                // skipped.
                if (len == 1) {
                    break;
                }
                len = len / 2;
            }
            haarCache = transform;
        }
        return haarCache;
    }
    private double[] haarCache;

    // Central moment of order m, built by repeated squaring of the centred signal
    private static double centralMoment(final double[] x, final int m) {
        // Order 0 is 1 and order 1 is 0 by definition of central moments, so neither needs the
        // data.
        if (m == 0) {
            return 1;
        }
        if (m == 1) {
            return 0;
        }

        // Records the chain of exponents from m down to 1 or 2, halving and dropping odd
        // remainders: m=3 gives [3,1] and m=4 gives [4,2].
        List<Integer> dw = new ArrayList<>();

        int l = m;
        while(true) {
            dw.add(l);
            if (l <= 2) {
                break;
            }
            if (l % 2 != 0) {
                l--;
                l = l / 2;
            } else {
                l = l / 2;
            }
        }

        double[] signal = new double[x.length];
        Arrays.fill(signal, 0);
        double mean = 0;
        for (final double v : x) {
            mean += v;
        }
        mean = mean / x.length;
        for (int i = 0; i < x.length; ++i) {
            signal[i] = x[i] - mean;
        }

        double[] hm = new double[signal.length];
        double sum = 0;

        for (int i=0; i< hm.length; i++) {
            // The smallest exponent starts the power: 1 keeps the centred value and 2 squares it.
            if (dw.get(dw.size()-1) == 1) {
                hm[i] = signal[i];
            } else {
                hm[i] = Math.pow(signal[i], 2);
            }
            sum+=hm[i];
        }

        // Walking the chain back up, each step squares and multiplies in one more centred value
        // when that exponent is odd: for [3,1], s squared times s is s cubed.
        for (int j = dw.size() - 2; j >= 0; j--){
            sum =0;
            for (int i=0; i<hm.length; i++) {
                hm[i] = Math.pow(hm[i], 2);
                if (dw.get(j) % 2 != 0){
                    hm[i] *= signal[i];
                }
                sum+=hm[i];
            }
        }
        // Divides by N, giving the population moment.
        return sum / hm.length;
    }


    /**
     * The list order sets the time order; one frame uses three axis means and three standard
     * deviations.
     */
    public static ValueSource extractFeatures(final List<FrameData> frames) {
        final double[][] data = new double[frames.size()][3];
        final double[] sum = new double[frames.size()];
        final double[] time = new double[frames.size()];

        for (int i = 0; i < frames.size(); i++) {
            for (int j=0; j<3; j++) {
                data[i][j] = frames.get(i).getMeans()[j];
                sum[i] += Math.pow(frames.get(i).getStdDevs()[j], 2);
            }
            // Root of summed squared per-axis standard deviations, so deviations 3 and 4 combine
            // to 5.
            sum[i] = Math.sqrt(sum[i]);
            time[i] = frames.get(i).getTime();
        }

        final FeatureType[] xyzFeatures = new FeatureType[] {
                FeatureType.STATS_MEDIAN,
                FeatureType.STATS_MIN,
                FeatureType.STATS_MAX,
                FeatureType.STATS_VARIANCE,
                FeatureType.STATS_STD,
                FeatureType.STATS_RANGE,
                FeatureType.STATS_IQR_90_10,
                FeatureType.STATS_IQR_75_25,
                FeatureType.STATS_RMS,
                FeatureType.TIME_SINGLE_INTEGRAL,
                FeatureType.TIME_DOUBLE_INTEGRAL,
                FeatureType.TIME_MEAN_CROSSING,
                FeatureType.FREQUENCY_FFT_DC0,
                FeatureType.FREQUENCY_FFT_DC1,
                FeatureType.FREQUENCY_FFT_DC2,
                FeatureType.FREQUENCY_FFT_DC3,
                FeatureType.FREQUENCY_FFT_DC4,
                FeatureType.FREQUENCY_FFT_DC5,
                FeatureType.FREQUENCY_FFT_DC6,
                FeatureType.FREQUENCY_FFT_DC7,
                FeatureType.FREQUENCY_MAX_COEFFICIENT_FREQUENCY,
                FeatureType.FREQUENCY_ENERGY,
                FeatureType.FREQUENCY_ENTROPY,
                FeatureType.FREQUENCY_WAVELET_HAAR_ENERGY,
                FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY,
                FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY_RATIO,
                FeatureType.FREQUENCY_WAVELET_HAAR_ENTROPY,
        };

        final FeatureType[] sumOfSquaresFeatures = new FeatureType[] {
                FeatureType.STATS_MEAN,
                FeatureType.STATS_MEDIAN,
                FeatureType.STATS_MIN,
                FeatureType.STATS_MAX,
                FeatureType.STATS_VARIANCE,
                FeatureType.STATS_STD,
                FeatureType.STATS_RANGE,
                FeatureType.STATS_IQR_90_10,
                FeatureType.STATS_IQR_75_25,
                FeatureType.STATS_RMS,
                FeatureType.TIME_SINGLE_INTEGRAL,
                FeatureType.TIME_DOUBLE_INTEGRAL,
                FeatureType.TIME_MEAN_CROSSING,
                FeatureType.FREQUENCY_FFT_DC0,
                FeatureType.FREQUENCY_FFT_DC1,
                FeatureType.FREQUENCY_FFT_DC2,
                FeatureType.FREQUENCY_FFT_DC3,
                FeatureType.FREQUENCY_FFT_DC4,
                FeatureType.FREQUENCY_FFT_DC5,
                FeatureType.FREQUENCY_FFT_DC6,
                FeatureType.FREQUENCY_FFT_DC7,
                FeatureType.FREQUENCY_MAX_COEFFICIENT_FREQUENCY,
                FeatureType.FREQUENCY_ENERGY,
                FeatureType.FREQUENCY_ENTROPY,
                FeatureType.FREQUENCY_WAVELET_HAAR_ENERGY,
                FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY,
                FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY_RATIO,
                FeatureType.FREQUENCY_WAVELET_HAAR_ENTROPY,
        };

        // The first two columns of each returned row become the x and y series below.
        final double[][] xy = DimensionReducer.reduce(data, 2);
        // Layout: x features fill indices 0 to 26, y features 27 to 53 and spread features 54 to
        // 81, 82 values in all.
        final double[] features = new double[(2*xyzFeatures.length)+sumOfSquaresFeatures.length];

        double[] x = new double[frames.size()];
        double[] y = new double[frames.size()];
        for (int n = 0; n < frames.size(); n++) {
            x[n] = xy[n][0];
            y[n] = xy[n][1];
        }

        // Mean spacing between first and last frame times; with one frame it stays 0 and 1/step is
        // positive infinity under double arithmetic.
        double step = 0;
        if (frames.size() > 1) {
            step = (time[frames.size()-1] - time[0])/(frames.size()-1);
        }
        final SignalFeatures featuresX = new SignalFeatures(x, 1 / step),
                featuresY = new SignalFeatures(y, 1 / step),
                featuresSum = new SignalFeatures(sum, 1 / step);
        for (int i = 0; i < xyzFeatures.length; ++i) {
            features[i] = featuresX.compute(xyzFeatures[i]);
            features[i+xyzFeatures.length] = featuresY.compute(xyzFeatures[i]);
        }
        for (int i = 0; i < sumOfSquaresFeatures.length; ++i) {
            features[i+(2*xyzFeatures.length)] = featuresSum.compute(sumOfSquaresFeatures[i]);
        }

        // The returned source hands out this array itself on every call.
        return new ValueSource() {
            @Override
            public double[] getValues() {
                return features;
            }
        };
    }

    /**
     * Uses the first three rows of the frame's values as x, y and z, and stamps the result with
     * the frame's end time.
     */
    public static FrameData extractMotion(final Frame frame) {
        final double time = frame.getEnd();

        final SignalFeatures x = new SignalFeatures(frame.getValues()[0], 1 / frame.getStep()),
                y = new SignalFeatures(frame.getValues()[1], 1 / frame.getStep()),
                z = new SignalFeatures(frame.getValues()[2], 1 / frame.getStep());

        final double[] means = new double[3];
        means[0] = x.compute(FeatureType.STATS_MEAN);
        means[1] = y.compute(FeatureType.STATS_MEAN);
        means[2] = z.compute(FeatureType.STATS_MEAN);

        final double[] stdDevs = new double[3];
        stdDevs[0] = x.compute(FeatureType.STATS_STD);
        stdDevs[1] = y.compute(FeatureType.STATS_STD);
        stdDevs[2] = z.compute(FeatureType.STATS_STD);

        // Means must be computed first because the stats vector measures distances from them.
        final double[] stats = statsVector(frame, means);


        return new FrameData() {

            @Override
            public double getTime() {
                return time;
            }

            @Override
            public double[] getMeans() {
                return means;
            }

            @Override
            public double[] getStdDevs() {
                return stdDevs;
            }

            @Override
            public double[] getStats() {
                return stats;
            }
        };
    }
    /**
     * For each sample, the Euclidean distance across all axis rows from the per-axis means; the
     * sample count is taken from row 0.
     */
    private static double[] axisDistances(final Frame frame, final double[] means) {

        if (frame.getValues() == null) {
            return null;
        }

        final double[] distanceFromMean = new double[frame.getValues()[0].length];
        for (int i=0; i<distanceFromMean.length; i++) {
            distanceFromMean[i] = 0;
            for (int j = 0; j < frame.getValues().length; ++j) {
                distanceFromMean[i] += Math.pow(frame.getValues()[j][i] - means[j], 2);
            }
            distanceFromMean[i] = Math.sqrt( distanceFromMean[i]);
        }
        return distanceFromMean;
    }

    /**
     * Builds the 28-value vector, in the order of featureList, from the distance-from-mean signal
     * of one frame.
     */
    private static double[] statsVector(final Frame frame, final double[] means) {

        final SignalFeatures features = new SignalFeatures(axisDistances(frame, means), 1 / frame.getStep());

        final FeatureType[] featureList = new FeatureType[]
                {
                        FeatureType.STATS_MEAN,
                        FeatureType.STATS_MEDIAN,
                        FeatureType.STATS_MIN,
                        FeatureType.STATS_MAX,
                        FeatureType.STATS_VARIANCE,
                        FeatureType.STATS_STD,
                        FeatureType.STATS_RANGE,
                        FeatureType.STATS_IQR_90_10,
                        FeatureType.STATS_IQR_75_25,
                        FeatureType.STATS_RMS,
                        FeatureType.TIME_SINGLE_INTEGRAL,
                        FeatureType.TIME_DOUBLE_INTEGRAL,
                        FeatureType.TIME_MEAN_CROSSING,
                        FeatureType.FREQUENCY_FFT_DC0,
                        FeatureType.FREQUENCY_FFT_DC1,
                        FeatureType.FREQUENCY_FFT_DC2,
                        FeatureType.FREQUENCY_FFT_DC3,
                        FeatureType.FREQUENCY_FFT_DC4,
                        FeatureType.FREQUENCY_FFT_DC5,
                        FeatureType.FREQUENCY_FFT_DC6,
                        FeatureType.FREQUENCY_FFT_DC7,
                        FeatureType.FREQUENCY_MAX_COEFFICIENT_FREQUENCY,
                        FeatureType.FREQUENCY_ENERGY,
                        FeatureType.FREQUENCY_ENTROPY,
                        FeatureType.FREQUENCY_WAVELET_HAAR_ENERGY,
                        FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY,
                        FeatureType.FREQUENCY_WAVELET_HAAR_LEVEL_2_ENERGY_RATIO,
                        FeatureType.FREQUENCY_WAVELET_HAAR_ENTROPY
                };

        final double[] stats = new double[featureList.length];
        for (int i=0; i<featureList.length; i++) {
            stats[i] = features.compute(featureList[i]);
        }
        return stats;
    }
}
