package com.b.a.a.mode;

import com.app.sensor.core.processing.FrameData;

interface Stage {

    /**
     * Notifies this stage that no more data will be provided.
     */
    void flush();

    /**
     * Sets a stage listener.
     *
     * @param listener listener
     */
    void setListener(Listener listener);

    /**
     * Registers the next stage in the composite modality
     * inference model.
     *
     * @param next next stage
     */
    void setNext(Stage next);

    /**
     * Passes a new sample to the modality inference model.
     *
     * @param sample new sample
     */
    void accept(FrameData sample);

    /**
     * forwards the sample and label to the next stage. If there are no further stages,
     * creates or extends a segment with the indicated data.
     * @param sample sample
     * @param childLabel child label
     */
    void emit( FrameData sample, String childLabel );

    /**
     * Event interface for {@link Stage} objects.
     */
    interface Listener {

        /**
         * Called when a new mode is detected.
         * @param mode mode
         * @param sampleTime time
         */
        void onSegmentStart(String mode, double sampleTime);

        /**
         * Called when the detected mode changes.
         * @param mode mode
         * @param startTime start time
         * @param endTime end time
         */
        void onSegmentEnd(String mode, double startTime, double endTime);

        /**
         * Called when the current mode is verified with new samples.
         * @param mode mode
         * @param sampleTime time
         */
        void onSegmentUpdate(String mode, double sampleTime);

    }

}
