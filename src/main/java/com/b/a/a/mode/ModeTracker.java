package com.b.a.a.mode;

import com.telrerix.processing.core.source.SignalListener;
import com.app.sensor.core.processing.Frame;
import com.app.sensor.core.processing.FrameData;
import com.telrerix.features.SignalFeatures;
import com.mobility.sensing.core.feature.Feature;
import com.mobility.sensing.core.model.Segment;
import com.tmd.sdk.core.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contains the top node in a transportation mode inference process, and allows receiving of samples,
 * invoking the required listeners.
 */
public class ModeTracker implements Tracker, Stage.Listener
{
	private static final String TAG = ModeTracker.class.getSimpleName();
	private final Stage pipeline;
	private final List<Segment> segments;
	private double lastTime;
	private SignalListener listener;
	private double firstTime;

	/**
	 * Constructor.
	 *
	 * @param pipeline pipeline top node
	 */
	private ModeTracker(Stage pipeline) {
		this.pipeline = pipeline;
		this.segments = new ArrayList<>();
		// The tracker registers as listener of the top stage. Only a stage with no next reports
		// segments, and build() gives the top classifier no next.
		this.pipeline.setListener(this);
		// -1 means no frame yet; firstTime is set from the first processed frame.
		this.lastTime = -1;
		this.firstTime = -1;
	}

	@Override
	public void finish()
	{
		// Flushing first drains buffered samples through the tree, so the final onSegmentEnd
		// arrives before onWindowEnd.
		pipeline.flush();
		LogUtils.debug(TAG,
			String.format(Locale.ENGLISH, "Total processed time: %.1f", lastTime-firstTime)
		);
		if (listener != null) {
			listener.onWindowEnd(lastTime);
		}
	}

	@Override
	public void setListener(SignalListener signalListener) {
		this.listener = signalListener;
	}

	@Override
	public void process(Frame input) {
		FrameData in = SignalFeatures.extractMotion(input);
		// advance time
		assert (in.getTime() > lastTime);
		// Frame times must strictly increase; the assert checks this only when assertions are
		// enabled.
		lastTime = in.getTime();
		pipeline.accept(in);
		if (firstTime < 0) {
			firstTime = lastTime;
		}
	}

	@Override
	public void onSegmentStart(String mode, double sampleTime) {
		// no need to do anything here
	}

	@Override
	public void onSegmentEnd(String mode, double startTime, double endTime) {
		segments.add(new Segment(mode, startTime, endTime));
		if (listener != null) {
			// The listener gets its own Segment and an empty feature list. The call is stamped
			// with the latest frame time, not the segment's end.
			listener.onSampleWithFeature(lastTime, new Segment(mode, startTime, endTime), new ArrayList<>());
		}
	}

	@Override
	public void reset()
	{
		// finish() runs first so that pending segments and the window end are reported before the
		// history is dropped. On a tracker that has seen no frames it reports time -1.
		finish();
		segments.clear();
		lastTime = -1;
		firstTime = -1;
	}

	@Override
	public void onSegmentUpdate(String mode, double sampleTime) {
		// no need to do anything here
	}

	/**
	 * Builds a transportation mode inference engine.
	 */
	public static class Builder {

		private Feature topFeature;
		private Feature midFeature;
		private Feature lowFeature;
		private Feature stationaryFeature;
		private Feature combinedFeature;
		private Feature firstFeature;
		private Feature secondFeature;
		private int topWindow;
		private int midWindow;
		private int lowWindow;
		private int stationaryWindow;
		private double topThreshold;
		private double midThreshold;
		private double lowThreshold;
		private double stationaryThreshold;
		private double combinedThreshold;
		private double firstThreshold;
		private double secondThreshold;
		private double combinedRatio;
		private double firstRatio;
		private double secondRatio;
		/**
		 * Every getInstance() returns the same builder, so settings from an earlier configuration
		 * stay in place until they are overwritten.
		 */
		private static Builder instance;

		private Builder() {}

		/**
		 * Obtains the singleton instance.
		 *
		 * @return singleton instance
		 */
		public static Builder getInstance() {
			if (instance == null) {
				instance = new Builder();
			}
			return instance;
		}

		/**
		 * Sets the combined feature used at the top of the spectral classifier tree
		 * and its parameters.
		 *
		 * @param feature feature
		 * @param threshold minimum value to accept feature detection
		 * @param ratio ratio of samples detected over total
		 * @return builder
		 */
		public Builder setCombinedFeature(Feature feature, double threshold, double ratio) {
			combinedFeature = feature;
			combinedThreshold = threshold;
			combinedRatio = ratio;
			return this;
		}

		/**
		 * Sets the top window size and threshold.
		 *
		 * @param feature feature
		 * @param window window size
		 * @param threshold detection threshold
		 * @return builder
		 */
		public Builder setTopFeature(Feature feature, int window, double threshold) {
			topFeature = feature;
			topWindow = window;
			topThreshold = threshold;
			return this;
		}

		/**
		 * Sets the first terminal feature used in the spectral classifiers
		 * and its parameters.
		 *
		 * @param feature feature
		 * @param threshold minimum value to accept feature detection
		 * @param ratio ratio of samples detected over total
		 * @return builder
		 */
		public Builder setFirstFeature(Feature feature, double threshold, double ratio) {
			firstFeature = feature;
			firstThreshold = threshold;
			firstRatio = ratio;
			return this;
		}

		/**
		 * Sets the mid window size and threshold.
		 *
		 * @param feature feature
		 * @param window window size
		 * @param threshold detection threshold
		 * @return builder
		 */
		public Builder setMidFeature(Feature feature, int window, double threshold) {
			midFeature = feature;
			midWindow = window;
			midThreshold = threshold;
			return this;
		}

		/**
		 * Sets the second terminal feature used in the spectral classifiers
		 * and its parameters.
		 *
		 * @param feature feature
		 * @param threshold minimum value to accept feature detection
		 * @param ratio ratio of samples detected over total
		 * @return builder
		 */
		public Builder setSecondFeature(Feature feature, double threshold, double ratio) {
			secondFeature = feature;
			secondThreshold = threshold;
			secondRatio = ratio;
			return this;
		}

		/**
		 * Sets the low window size and threshold.
		 *
		 * @param feature feature
		 * @param window window size
		 * @param threshold detection threshold
		 * @return builder
		 */
		public Builder setLowFeature(Feature feature, int window, double threshold) {
			lowFeature = feature;
			lowWindow = window;
			lowThreshold = threshold;
			return this;
		}

		/**
		 * Sets the stationary detector window size, threshold, and underlying feature.
		 *
		 * @param feature feature
		 * @param window window
		 * @param threshold threshold
		 * @return builder
		 */
		public Builder setStationaryFeature(Feature feature, int window, double threshold) {
			stationaryFeature = feature;
			stationaryWindow = window;
			stationaryThreshold = threshold;
			return this;
		}

		/**
		 * Builds, configures and returns a transportation mode inference engine.
		 *
		 * @return transportation mode inference engine
		 */
		public ModeTracker build() {
			// All low children are null, so the low classifier emits its own labels directly.
			// lowFeature must be set before build(), or this line throws NullPointerException.
			Stage[] lowChildren = new Stage[lowFeature.getLabels().length];
			WindowClassifier lowWindow = new WindowClassifier(
				lowFeature, this.lowWindow, lowThreshold, lowFeature.getLabels(), lowChildren, true
			);
			// Index 0 emits the mid label unchanged. Index 1 hands samples to the low classifier,
			// whose label is appended after the mid one. midFeature needs at most two labels to
			// stay within this array.
			WindowClassifier midWindow = new WindowClassifier(
				midFeature, this.midWindow, midThreshold, midFeature.getLabels(), new Stage[] { null, lowWindow }, true
			);
			SpectralClassifier spectral2 = new SpectralClassifier(
				secondFeature,
				secondThreshold, secondRatio,
				null,
				0, false
			);
			SpectralClassifier spectral1 = new SpectralClassifier(
				firstFeature,
				firstThreshold, firstRatio,
				null,
				0, false
			);
			SpectralClassifier spectral = new SpectralClassifier(
				combinedFeature,
				combinedThreshold, combinedRatio,
				new ModeNode[] { spectral2, spectral1 },
				0, false
			);
			MotorizedDetector stationary = new MotorizedDetector(
				stationaryFeature,
				stationaryWindow,
				stationaryThreshold,
				spectral
			);
			SampleWindow window = new SampleWindow(
				32,
				24,
				stationary
			);
			// Index 0 sends samples to the sample window with no label added. Index 1 sends them
			// to the mid classifier under "non-motorized", which gives labels such as
			// "non-motorized/<mid>/<low>". topFeature needs at most two labels to stay within this
			// array.
			WindowClassifier top = new WindowClassifier(
				topFeature, topWindow, topThreshold, new String[] { null, "non-motorized" },
				new Stage[] { window, midWindow },
				false
			);
			return new ModeTracker(top);
		}

	}
}
