/*
 * Callbacks for a start, idle time and three mobility states; the mobility callbacks also carry a
 * threshold and a fraction.
 */
package com.app.sensor.core.motion;

public interface MotionListener
{
    void onStart( double time );
    void onIdle( double time, double elapsed );
    void onHighMobile( double time, double threshold, double fraction );
    void onMobile( double time, double threshold, double fraction );
    void onImmobile( double time, double threshold, double fraction );
}
