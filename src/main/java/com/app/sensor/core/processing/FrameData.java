package com.app.sensor.core.processing;

public interface FrameData
{
    double getTime();
    double[] getX();
    double[] getY();
    double[] getZ();
}
