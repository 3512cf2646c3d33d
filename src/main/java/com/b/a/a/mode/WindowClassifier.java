package com.b.a.a.mode;

import com.app.sensor.core.processing.FrameData;
import com.mobility.sensing.core.feature.Feature;
import com.mobility.sensing.core.model.Pair;
import com.mobility.sensing.core.model.Segment;

import java.util.LinkedList;

/**
 * Classifies a signal using a windowed feature into a recursive transportation mode
 * inference model.
 */
public class WindowClassifier implements Stage
{
	private static final String TAG = WindowClassifier.class.getSimpleName();
	private final LinkedList<Pair<FrameData, double[]>> buffer;
	private final Feature feature;
	private final String[] labels;
	private final int windowSize;
	private final Stage[] children;
	private double threshold;
	private boolean allowUnknown;
	private Listener listener;
	private int currentIndex;
	private Segment currentSegment;
	private Stage next;

	/**
	 * Constructor.
	 *  @param next next stage
	 * @param feature feature
	 * @param windowSize window size
	 * @param threshold threshold
	 * @param labels labels
	 * @param children child nodes
	 * @param allowUnknown whether to allow unknown elements
	 */
	public WindowClassifier(Stage next, Feature feature, int windowSize, double threshold,
							String[] labels, Stage[] children, boolean allowUnknown ) {
		this.feature = feature;
		this.windowSize = windowSize;
		this.threshold = threshold;
		this.labels = labels;
		this.children = children;
		this.currentIndex = -1;
		this.buffer = new LinkedList<>();
		this.allowUnknown = allowUnknown;
		this.currentSegment = null;
		this.next = next;
		this.listener = null;
		// wire up children
		for (Stage child: children) {
			if (child != null) {
				child.setNext(this);
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param feature feature
	 * @param windowSize window size
	 * @param threshold threshold
	 * @param labels labels
	 * @param children child nodes
	 * @param allowUnknown whether to allow unknown elements
	 */
	public WindowClassifier(Feature feature, int windowSize, double threshold,
							String[] labels, Stage[] children, boolean allowUnknown ) {
		this(null, feature, windowSize, threshold, labels, children, allowUnknown);
	}

	/**
	 * Compares two strings, one of which can be null.
	 *
	 * @param a string a
	 * @param b  string b
	 * @return <code>true</code> if both strings are null or if <code>a.equals(b)</code>
	 */
	private static boolean equalsNullable( String a, String b )
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Finds the first dimension whose value reaches the threshold in every buffered vector.
	 *
	 * @return that dimension, -1 if unknown values are allowed and no value reached the
	 * threshold, otherwise the current index
	 */
	private int bestDimension() {
		boolean anyVector = false;

		for (int dim = 0; dim < feature.getLabels().length; ++dim) {
			boolean allVectors = true;

			for (Pair<FrameData, double[]> vec : buffer) {
				// anyVector is not reset between dimensions, so it records whether any value in
				// the window reached the threshold. With threshold 0.5 and a window of [0.6, 0.2]
				// and [0.7, 0.4], dimension 0 is chosen.
				if (vec.getSecond()[dim] >= threshold) {
					anyVector = true;
				} else {
					allVectors = false;
				}
			}
			if (allVectors) {
				return dim;
			}
		}
		if (!anyVector && allowUnknown) {
			return -1;
		}
		// Without a clear winner the current choice is kept. Classification changes only when one
		// dimension holds across the whole window.
		return currentIndex;
	}

	private void flushBuffer() {
		while (!buffer.isEmpty()) {
			Pair<FrameData, double[]> vec = buffer.removeFirst();
			if (currentIndex >= 0 && children[currentIndex] != null) {
				children[currentIndex].accept(vec.getFirst());
			} else {
				this.emit(vec.getFirst(), null);
			}
		}
	}

	@Override
	public void flush()
	{
		// Buffered samples go to the child before the child is flushed, so none are left behind.
		flushBuffer();
		for (Stage child : children) {
			if (child != null) {
				child.flush();
			}
		}
		// currentSegment is set only when next is null, so only the last stage reports the closing
		// segment.
		if (currentSegment != null) {
			if (listener != null) {
				listener.onSegmentEnd(currentSegment.getLabel(), currentSegment.getStart(), currentSegment.getEnd());
			}
		}
		// The next stream starts as unknown.
		currentIndex = -1;
		currentSegment = null;
	}

	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setNext(Stage next)
	{
		this.next = next;
	}

	@Override
	public void accept(FrameData input) {
		double[] result = feature.evaluate(input.getStats());
		buffer.add(new Pair<>(input, result));
		// No decision is made until the window fills. After that, each sample pops the oldest one,
		// keeping the size at windowSize. A change of index empties the buffer, so the next
		// decision waits another full window.
		if (buffer.size() == windowSize) {
			int newIndex = bestDimension();
			if (newIndex != currentIndex) {
				// flush the current child
				if (currentIndex >= 0 && children[currentIndex] != null) {
					// The old child is flushed before currentIndex changes. Its pending samples
					// come back through emit() and so are still labelled with the old index.
					children[currentIndex].flush();
				}
				currentIndex = newIndex;
				flushBuffer();
			} else {
				// pick the first element in the buffer and flush this to the next level
				FrameData front = buffer.removeFirst().getFirst();
				if (currentIndex >= 0 && children[currentIndex] != null) {
					children[currentIndex].accept(front);
				} else {
					this.emit(front, null);
				}

			}
		}
	}

	@Override
	public void emit(FrameData input, String label)
	{
		// With index -1 or a null label entry, the incoming label passes through unchanged and may
		// be null.
		if (currentIndex >= 0 && labels[currentIndex] != null) {
			if (label == null) {
				label = labels[currentIndex];
			} else {
				label = labels[currentIndex] + "/" + label;
			}
		}
		if (this.next == null) {
			// last stage: track segments and notify the listener
			if (currentSegment == null) {
				currentSegment = new Segment(label, input.getTime(), input.getTime());
				if (listener != null) {
					listener.onSegmentStart(label, input.getTime());
				}
			} else if (!equalsNullable(currentSegment.getLabel(), label)) {
				if (listener != null) {
					listener.onSegmentEnd(
						currentSegment.getLabel(),
						currentSegment.getStart(),
						currentSegment.getEnd()
					);
				}
				currentSegment = new Segment(label, input.getTime(), input.getTime());
				if (listener != null) {
					listener.onSegmentStart(label, input.getTime());
				}
			} else {
				currentSegment.setEnd(input.getTime());
				if (listener != null) {
					listener.onSegmentUpdate(label, input.getTime());
				}
			}
		} else {
			next.emit(input, label);
		}
	}

}
