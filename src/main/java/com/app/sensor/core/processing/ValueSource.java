/*
 * Supplies an array of double values through a single getter.
 */
package com.app.sensor.core.processing;

public interface ValueSource
{
    double[] getValues();
}
