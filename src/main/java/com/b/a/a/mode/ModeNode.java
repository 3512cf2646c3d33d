package com.b.a.a.mode;

import com.app.sensor.core.processing.ValueSource;

/**
 * Acts as a node in a recursive transportation mode inference model.
 */
interface ModeNode {

    /**
     * Notifies this node that the current run has finished.
     */
    void resetRun();

    /**
     * Passes a data sample to the node, which is classified.
     *
     * @param input data sample
     */
    void accept(ValueSource input);

    /**
     * Resets the internal state of this node.
     */
    void reset();

    /**
     * Obtains the mode label that describes this node (string concatenated)
     * from the observed samples passed since the last call to {@link #reset()}.
     * @return node label
     */
    String label();

}
