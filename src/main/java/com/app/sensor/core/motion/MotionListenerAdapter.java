/*
 * Implements every MotionListener callback as an empty method, so a subclass overrides only the
 * events it needs; being abstract, it must be subclassed before use.
 */
package com.app.sensor.core.motion;

public abstract class MotionListenerAdapter implements MotionListener
{
    @Override
    public void onStart( double time )
    {
    }

    @Override
    public void onIdle( double time, double elapsed )
    {
    }

    @Override
    public void onHighMobile( double time, double threshold, double fraction )
    {
    }

    @Override
    public void onMobile( double time, double threshold, double fraction )
    {
    }

    @Override
    public void onImmobile( double time, double threshold, double fraction )
    {
    }
}
