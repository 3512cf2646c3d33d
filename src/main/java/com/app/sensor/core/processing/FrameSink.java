/*
 * One processing stage that receives a frame; FftSmoother forwards to another.
 */
package com.app.sensor.core.processing;

public interface FrameSink
{
    void process( Frame f );
}
